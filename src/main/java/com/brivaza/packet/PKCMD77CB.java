/*
 * Holds the one-byte callresult, which PK77CB defines as the whole 0x77 reply body.
 */
package com.brivaza.packet;

/**
 * Received 0x77: callresult 1 = the server places the call.
 */
public class PKCMD77CB extends PKRoot {
	byte callresult;		// 결과

	public byte getCallresult() {
		return callresult;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x77;
	}
}
