/*
 * Holds the decoded 0x13 reply; its three fields are only read here, through the getters, and
 * default to 0.
 */
package com.brivaza.packet;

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
	public byte setCommandCode() {
		return (byte)0x13;
	}
}
