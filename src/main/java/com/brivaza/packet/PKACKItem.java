/*
 * Wraps the field list in wire order; the varargs array is stored without a copy.
 */
package com.brivaza.packet;

/**
 * One segment of a packet (header or body): its fields in wire order.
 */
public class PKACKItem {
	PK[] packet;

	public PKACKItem(PK... fields) {
		this.packet = fields;
	}

	public PK[] getPacket() {
		return packet;
	}
}
