/*
 * Holds an allocated order from 0xB8 or 0xB9, which both use the shared orderBody(): the index,
 * four int coordinates, the type, then seven length-prefixed texts ending with clientnum.
 * MainActivity parses it from JSON with Gson, only to read allocationType and allocindex.
 * setCommandCode returns 0xB8 for both commands.
 */
package com.brivaza.packet;

/**
 * Received 0xB8 (also read for 0xB9): allocated order. Texts are EUC-KR, each after its length.
 */
public class PRCMDB8 extends PKRoot {
	/**
	 * Gson fills this field by its name, and MainActivity stores the value with the DAOCalls row,
	 * so renaming the field would make that value 0.
	 */
	int allocindex;		// 배차 번호
	int latitude;		// 승차 좌표
	int longitude;		// 승차 좌표
	int destinationlatitude;		// 목적지 좌표
	int destinationlongtitude;		// 목적지 좌표
	/**
	 * MainActivity treats 1 as an auto-dispatch and may open FragmentAutoDrive; a missing or
	 * unparsable value counts as 0 there and opens the trip screen.
	 */
	byte allocationType;		// 배차 종류
	short sizeofpassengerCallAddress;
	byte[] passengerCallAddress;		// 승객 호출 주소
	short sizeofcallplace;
	byte[] callplace;		// 호출 위치
	short sizeofplace;
	byte[] place;		// 승차 위치
	short sizeofplaceDetail;
	byte[] placeDetail;		// 상세 위치
	short sizeofdestinationdestination;
	byte[] destinationdestination;		// 목적지
	short sizeoftargetAddress;
	byte[] targetAddress;		// 목적지 주소
	short sizeofclientnum;
	byte[] clientnum;		// 승객 번호

	public int getAllocindex() {
		return allocindex;
	}
	public int getLatitude() {
		return latitude;
	}
	public int getLongitude() {
		return longitude;
	}
	public int getDestinationlatitude() {
		return destinationlatitude;
	}
	public int getDestinationlongtitude() {
		return destinationlongtitude;
	}
	public byte getAllocationType() {
		return allocationType;
	}
	public byte[] getPassengerCallAddress() {
		return passengerCallAddress;
	}
	public byte[] getCallplace() {
		return callplace;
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
	public byte[] getClientnum() {
		return clientnum;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0xB8;
	}
}
