/*
 * Holds a 0xB7 call offer as PKB7CB lays it out: the index, the type and the distance, then five
 * texts, each a short length followed by that many bytes.
 */
package com.brivaza.packet;

/**
 * Received 0xB7: call offer. Texts are EUC-KR, each after its length.
 */
public class PRCMDB7 extends PKRoot {
	int allocindex;		// 배차 번호
	byte allocationType;		// 배차 종류
	short distanceWithPassenger;		// 승객과의 거리 (m)
	/**
	 * The field order here follows PKB7CB. clientnum comes first among the texts here, while in
	 * PRCMDB8 it is last.
	 */
	short sizeofclientnum;
	byte[] clientnum;		// 승객 번호
	short sizeofplace;
	byte[] place;		// 승차 위치
	short sizeofplaceDetail;
	byte[] placeDetail;		// 상세 위치
	short sizeofdestinationdestination;
	byte[] destinationdestination;		// 목적지
	short sizeoftargetAddress;
	byte[] targetAddress;		// 목적지 주소

	public int getAllocindex() {
		return allocindex;
	}
	public byte getAllocationType() {
		return allocationType;
	}
	public short getDistanceWithPassenger() {
		return distanceWithPassenger;
	}
	public byte[] getClientnum() {
		return clientnum;
	}
	public byte[] getPlace() {
		return place;
	}
	public byte[] getPlaceDetail() {
		return placeDetail;
	}
	public byte[] getDestinationdestination() {
		return destinationdestination;
	}
	public byte[] getTargetAddress() {
		return targetAddress;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0xB7;
	}
}
