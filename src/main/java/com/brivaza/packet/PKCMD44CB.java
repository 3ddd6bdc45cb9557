/*
 * Holds the login reply with command 0x11. PK11CB gives the body order: the int result, the
 * message after its short length, three agreement bytes, then a short cancel time.
 */
package com.brivaza.packet;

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
	/**
	 * This is the last field of PK11CB and comes after the three agreement bytes.
	 */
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
	public byte setCommandCode() {
		return (byte)0x11;
	}
}
