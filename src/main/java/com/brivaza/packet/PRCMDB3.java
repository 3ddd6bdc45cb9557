/*
 * Holds the 0xB3 cancel notice; PKB3CB puts the short length directly before the message bytes.
 */
package com.brivaza.packet;

/**
 * Received 0xB3: the server cancels the allocation.
 */
public class PRCMDB3 extends PKRoot {
	short sizeofcancelMessage;		// 길이
	byte[] cancelMessage;		// 취소 메시지 (EUC-KR)

	public byte[] getCancelMessage() {
		return cancelMessage;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0xB3;
	}
}
