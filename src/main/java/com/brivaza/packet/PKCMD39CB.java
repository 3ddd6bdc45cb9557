/*
 * Holds the 0x39 configuration reply; PK39CB lists its body as these four fields in this order: a
 * wait-zone byte, two short report periods and a byte wait interval.
 */
package com.brivaza.packet;

/**
 * Received 0x39: configuration (periods in seconds).
 */
public class PKCMD39CB extends PKRoot {
	byte allocwaitavable;		// 대기지역 사용
	short cicleempCar;		// 빈차 보고 주기
	short ciclerealCar;		// 실차 보고 주기
	byte allocwaitinterval;		// 수락 대기 시간

	public byte getAllocwaitavable() {
		return allocwaitavable;
	}
	public short getCicleempCar() {
		return cicleempCar;
	}
	public short getCiclerealCar() {
		return ciclerealCar;
	}
	public byte getAllocwaitinterval() {
		return allocwaitinterval;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x39;
	}
}
