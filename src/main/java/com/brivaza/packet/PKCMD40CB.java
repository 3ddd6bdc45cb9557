/*
 * Holds the 0x40 reply; PK40CB defines its body as the single int allicwaitnumber.
 */
package com.brivaza.packet;

/**
 * Received 0x40: wait accepted when allicwaitnumber > 0 (queue number).
 */
public class PKCMD40CB extends PKRoot {
	int allicwaitnumber;		// 대기 순번

	public int getAllicwaitnumber() {
		return allicwaitnumber;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x40;
	}
}
