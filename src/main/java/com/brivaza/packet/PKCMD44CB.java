package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Received 0x11: login reply; result > 0 is the driver id.
 */
public class PKCMD44CB extends PKRoot {
	int result;		// 결과 (드라이버 아이디)
	short sizeofmessage;		// 메시지 길이
	byte[] message;		// 메시지 (EUC-KR)
	byte isAggreeLocationUse;		// 위치정보 동의
	byte isAggreePrivateInfoUse;		// 개인정보 동의
	byte isAggreeService;		// 서비스 동의
	short isCancleSec;		// 자동배차 취소 시간

	public int getResult() {
		return result;
	}
	public byte[] getMessage() {
		return message;
	}
	public byte getIsAggreeLocationUse() {
		return isAggreeLocationUse;
	}
	public byte getIsAggreePrivateInfoUse() {
		return isAggreePrivateInfoUse;
	}
	public byte getIsAggreeService() {
		return isAggreeService;
	}
	public short getIsCancleSec() {
		return isCancleSec;
	}

	@Override
	public PK[] definePacketOrder() {
		return new PK[0];
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x11;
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
