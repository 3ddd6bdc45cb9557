/*
 * Holds the 0x42 reply: PK42CB puts the short sizeofallocNumber directly before the allocNumber
 * bytes it measures.
 */
package com.brivaza.packet;

/**
 * Received 0x42: wait-zone data.
 */
public class PKCMD42CB extends PKRoot {
	short sizeofallocNumber;		// 길이
	byte[] allocNumber;		// 대기지역 정보

	public short getSizeofallocNumber() {
		return sizeofallocNumber;
	}
	public byte[] getAllocNumber() {
		return allocNumber;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x42;
	}
}
