package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Received 0x13: server car state and driver state.
 */
public class PKCMD13CB extends PKRoot {
	byte carstate;		// 차량 상태
	byte userState;		// 1 정상
	int allocIndex;		// 배차 번호

	public byte getCarstate() {
		return carstate;
	}
	public byte getUserState() {
		return userState;
	}
	public int getAllocIndex() {
		return allocIndex;
	}

	@Override
	public PK[] definePacketOrder() {
		return new PK[0];
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x13;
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
