package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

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
	public PK[] definePacketOrder() {
		return new PK[0];
	}

	@Override
	public byte setCommandCode() {
		return (byte)0xB3;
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
