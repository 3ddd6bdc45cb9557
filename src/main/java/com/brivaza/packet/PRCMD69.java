/*
 * Used for the received packets whose body PKService leaves empty.
 */
package com.brivaza.packet;

/**
 * Received packet whose body is not read; only the header (orderCode) is used.
 */
public class PRCMD69 extends PKRoot {
	@Override
	public byte setCommandCode() {
		return (byte)0x69;
	}
}
