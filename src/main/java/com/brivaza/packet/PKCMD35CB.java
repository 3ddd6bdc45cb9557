package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Received 0x35: reply to the auto-dispatch cancel (51 = accepted).
 */
public class PKCMD35CB extends PKRoot {
	byte errCode;		// 응답 코드

	public byte getErrCode() {
		return errCode;
	}

	@Override
	public PK[] definePacketOrder() {
		return new PK[0];
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x35;
	}

	/**
	 * Received packet: builds it with the reply entry of its command.
	 */
	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		PacketBuilder pb = new PacketBuilder();
		return pb.fromObjectToPacketByteArrayWithSize(this, pb.findEachCmdAtCode(getOrderCode(), true));
	}
}
