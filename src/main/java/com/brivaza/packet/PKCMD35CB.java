/*
 * PK35CB names errCode as its only body field and maps 0x35 replies to this class.
 */
package com.brivaza.packet;

/**
 * Received 0x35: reply to the auto-dispatch cancel (51 = accepted).
 */
public class PKCMD35CB extends PKRoot {
	byte errCode;		// 응답 코드

	public byte getErrCode() {
		return errCode;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x35;
	}
}
