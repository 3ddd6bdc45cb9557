package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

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
	public PK[] definePacketOrder() {
		return new PK[0];
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x42;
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
