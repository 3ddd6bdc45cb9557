/*
 * Describes one wire field by name, type and fixed length; the two-argument constructor sets size
 * 0 for fields without a fixed length.
 */
package com.brivaza.packet;

/**
 * One field of a packet definition: the JSON/Java field name, its wire type and, for Byte[],
 * its fixed length.
 */
public class PK {
	String field;
	Class<?> type;
	int size;

	public PK(String field, Class<?> type) {
		this(field, type, 0);
	}
	public PK(String field, Class<?> type, int size) {
		this.field = field;
		this.type = type;
		this.size = size;
	}

	public String getField() {
		return field;
	}
	public Class<?> getType() {
		return type;
	}
	public int getSize() {
		return size;
	}
}
