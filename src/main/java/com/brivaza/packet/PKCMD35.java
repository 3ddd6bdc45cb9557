/*
 * Builds the 0x35 cancel request from allocindex and cancelcode, which stay 0 until set.
 * composePacketByOder runs PSRoot's version and then returns the PK35REQ encoding.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0x35: cancels an auto-dispatch (cancelcode 5 driver, 8 time-out, 9 driving).
 * Also read back from the 0x35 reply JSON, which carries errCode.
 */
public class PKCMD35 extends PSRoot {
	int allocindex;		// 배차 번호
	/**
	 * Only the codes 5, 8 and 9 are listed for it; the setter accepts any int without checking.
	 */
	int cancelcode;		// 취소 코드 (1 byte)
	int errCode;		// 응답 코드 (not sent)

	public void setAllocindex(int allocindex) {
		this.allocindex = allocindex;
	}
	public void setCancelcode(int cancelcode) {
		this.cancelcode = cancelcode;
	}
	public int getErrCode() {
		return errCode;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x35;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PK35REQ);
	}
}
