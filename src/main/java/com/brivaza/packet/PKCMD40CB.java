package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Received 0x40: wait accepted when allicwaitnumber > 0 (queue number).
 */
public class PKCMD40CB extends PKRoot {
	int allicwaitnumber;		// 대기 순번

	public int getAllicwaitnumber() {
		return allicwaitnumber;
	}

	@Override
	public PK[] definePacketOrder() {
		return new PK[0];
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x40;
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
