/*
 * Table of every packet layout, keyed by command byte and direction, with each entry naming the
 * class that holds the values and a label. Each layout is the shared head() plus one body item:
 * psBody() for sent packets, a listed body for received ones, or orderBody(), which 0xB8 and 0xB9
 * share. Sender classes hand their REQ entry to PacketBuilder. The name given to each PK matches a
 * field name of the class in cls one for one, so renaming a field means renaming its entry here. A
 * command can appear twice with the same byte, so an entry is found by cmd and isCb together.
 */
package com.brivaza.packet;

/**
 * Packet definitions, one per command and direction. REQ = sent by the app, CB = received.
 * Every entry is [header, body]; the header is dataLen (4 bytes) and orderCode, so the command
 * sits at byte 4. A String field always comes right after the Short/Integer holding its length.
 */
public enum PKService {
	/**
	 * Command 0x11 is carried by PKCMD44 and PKCMD44CB. Received 0x31, 0x33, 0x34, 0x61, 0x67,
	 * 0x70, 0xB0, 0xB1 and 0xE2 all map to PRCMD69 with an empty body, so only their header is
	 * taken. 0xB8 and 0xB9 share PRCMDB8 and orderBody(). Some commands exist in one direction
	 * only: 0x41 and 0x42 have no sent-and-received pair beyond what is listed, and 0x61, 0x67,
	 * 0x70, 0xB0, 0xB1, 0xB3, 0xB7, 0xB8 and 0xB9 are received only.
	 */
	PK11REQ((byte)0x11, false, PKCMD44.class, "로그인 요청", head(), psBody(
			new PK("sizeofgcm", Short.class),
			new PK("gcmkey", String.class),
			new PK("userid", Integer.class),
			new PK("userpasswd", Integer.class),
			new PK("centercd", Byte[].class, 2)))
	,PK11CB((byte)0x11, true, PKCMD44CB.class, "로그인 응답", head(), new PKACKItem(
			new PK("result", Integer.class),
			new PK("sizeofmessage", Short.class),
			new PK("message", String.class),
			new PK("isAggreeLocationUse", Byte.class),
			new PK("isAggreePrivateInfoUse", Byte.class),
			new PK("isAggreeService", Byte.class),
			new PK("isCancleSec", Short.class)))
	,PK13REQ((byte)0x13, false, PKCMD13.class, "상태 요청", head(), psBody())
	,PK13CB((byte)0x13, true, PKCMD13CB.class, "상태 응답", head(), new PKACKItem(
			new PK("carstate", Byte.class),
			new PK("userState", Byte.class),
			new PK("allocIndex", Integer.class)))
	,PK31REQ((byte)0x31, false, PKCMD31.class, "차량상태 보고", head(), psBody())
	,PK31CB((byte)0x31, true, PRCMD69.class, "차량상태 보고 응답", head(), new PKACKItem())
	,PK33REQ((byte)0x33, false, PKCMD33.class, "승차 보고", head(), psBody(
			new PK("allocindex", Integer.class),
			new PK("drivedistance", Integer.class)))
	,PK33CB((byte)0x33, true, PRCMD69.class, "승차 보고 응답", head(), new PKACKItem())
	,PK34REQ((byte)0x34, false, PKCMD34.class, "하차 보고", head(), psBody(
			new PK("allocindex", Integer.class),
			new PK("drivedistance", Integer.class),
			new PK("drivecharge", Integer.class)))
	,PK34CB((byte)0x34, true, PRCMD69.class, "하차 보고 응답", head(), new PKACKItem())
	,PK35REQ((byte)0x35, false, PKCMD35.class, "자동배차 취소", head(), psBody(
			new PK("allocindex", Integer.class),
			new PK("cancelcode", Byte.class)))
	,PK35CB((byte)0x35, true, PKCMD35CB.class, "자동배차 취소 응답", head(), new PKACKItem(
			new PK("errCode", Byte.class)))
	,PK39REQ((byte)0x39, false, PKCMD39.class, "환경설정 요청", head(), psBody(
			new PK("sizeofappver", Short.class),
			new PK("appver", String.class)))
	,PK39CB((byte)0x39, true, PKCMD39CB.class, "환경설정 응답", head(), new PKACKItem(
			new PK("allocwaitavable", Byte.class),
			new PK("cicleempCar", Short.class),
			new PK("ciclerealCar", Short.class),
			new PK("allocwaitinterval", Byte.class)))
	,PK40REQ((byte)0x40, false, PKCMD40.class, "대기 요청", head(), psBody(
			new PK("allocwiatcode", Byte.class)))
	,PK40CB((byte)0x40, true, PKCMD40CB.class, "대기 응답", head(), new PKACKItem(
			new PK("allicwaitnumber", Integer.class)))
	,PK41REQ((byte)0x41, false, PKCMD41.class, "대기 취소", head(), psBody())
	,PK42REQ((byte)0x42, false, PKCMD42.class, "대기지역 정보 요청", head(), psBody())
	,PK42CB((byte)0x42, true, PKCMD42CB.class, "대기지역 정보 응답", head(), new PKACKItem(
			new PK("sizeofallocNumber", Short.class),
			new PK("allocNumber", String.class)))
	,PK61CB((byte)0x61, true, PRCMD69.class, "0x61 수신", head(), new PKACKItem())
	,PK67CB((byte)0x67, true, PRCMD69.class, "0x67 수신", head(), new PKACKItem())
	,PK70CB((byte)0x70, true, PRCMD69.class, "배차 실패", head(), new PKACKItem())
	,PK77REQ((byte)0x77, false, PKCMD77.class, "승객 전화연결 요청", head(), psBody(
			new PK("sizeOfcustomercallnumber", Short.class),
			new PK("customercallnumber", String.class)))
	,PK77CB((byte)0x77, true, PKCMD77CB.class, "승객 전화연결 응답", head(), new PKACKItem(
			new PK("callresult", Byte.class)))
	,PKB0CB((byte)0xB0, true, PRCMD69.class, "배차 실패", head(), new PKACKItem())
	,PKB1CB((byte)0xB1, true, PRCMD69.class, "0xB1 수신", head(), new PKACKItem())
	,PKB2REQ((byte)0xB2, false, PKCMDB2.class, "콜 수락/거절", head(), psBody(
			new PK("allocindex", Integer.class),
			new PK("callstate", Byte.class)))
	,PKB3CB((byte)0xB3, true, PRCMDB3.class, "배차 취소", head(), new PKACKItem(
			new PK("sizeofcancelMessage", Short.class),
			new PK("cancelMessage", String.class)))
	,PKB7CB((byte)0xB7, true, PRCMDB7.class, "콜 제안", head(), new PKACKItem(
			new PK("allocindex", Integer.class),
			new PK("allocationType", Byte.class),
			new PK("distanceWithPassenger", Short.class),
			new PK("sizeofclientnum", Short.class),
			new PK("clientnum", String.class),
			new PK("sizeofplace", Short.class),
			new PK("place", String.class),
			new PK("sizeofplaceDetail", Short.class),
			new PK("placeDetail", String.class),
			new PK("sizeofdestinationdestination", Short.class),
			new PK("destinationdestination", String.class),
			new PK("sizeoftargetAddress", Short.class),
			new PK("targetAddress", String.class)))
	,PKB8CB((byte)0xB8, true, PRCMDB8.class, "배차 성공", head(), orderBody())
	,PKB9CB((byte)0xB9, true, PRCMDB8.class, "0xB9 배차", head(), orderBody())
	,PKE2REQ((byte)0xE2, false, PKCMDE2.class, "승객에게 이동", head(), psBody(
			new PK("callIndex", Integer.class)))
	,PKE2CB((byte)0xE2, true, PRCMD69.class, "승객에게 이동 응답", head(), new PKACKItem());

	/**
	 * Not unique on its own: the REQ and CB entries of one command hold the same byte and differ
	 * only in isCb.
	 */
	byte cmd;
	boolean isCb;
	/**
	 * The class that holds the named fields; in every entry shown it is a subclass of PKRoot.
	 */
	Class<?> cls;
	/**
	 * Label text only; nothing shown reads it apart from getUse.
	 */
	String use;
	/**
	 * Always two items, header first, since every constant passes head() and then exactly one body
	 * item.
	 */
	PKACKItem[] pkarray;

	PKService(byte cmd, boolean isCb, Class<?> cls, String use, PKACKItem... pkarray) {
		this.cmd = cmd;
		this.isCb = isCb;
		this.cls = cls;
		this.use = use;
		this.pkarray = pkarray;
	}

	// 헤더: 전체 길이(4) + 명령 코드(1)
	private static PKACKItem head() {
		// A new item is built on every call, so no two entries share one instance. dataLen (4
		// bytes) plus orderCode (1 byte) makes a 5-byte header, so the command byte sits at offset
		// 4 and the body starts at offset 5.
		return new PKACKItem(
				new PK("dataLen", Integer.class),
				new PK("orderCode", Byte.class));
	}

	// PSRoot 공통 바디 + 클래스 고유 필드
	private static PKACKItem psBody(PK... own) {
		// These seven fields come first in every sent layout, so a sender's own fields always
		// follow carstate. For PK40REQ, for example, the result has eight entries: driverId
		// through carstate, then allocwiatcode.
		PK[] common = {
				new PK("driverId", Integer.class),
				new PK("sizeofcdma", Short.class),
				new PK("cdmanumber", String.class),
				new PK("gpscnt", Byte.class),
				new PK("gpsformat", GPSFormat.class),
				new PK("reporttime", Byte[].class, 6),
				new PK("carstate", Byte.class)};
		// The merged array is sized common plus own. With no own fields (0x13, 0x31, 0x41, 0x42),
		// it holds just the seven common entries.
		PK[] all = new PK[common.length + own.length];
		System.arraycopy(common, 0, all, 0, common.length);
		// own is copied after the common block in the order given, and the layout keeps that
		// order.
		System.arraycopy(own, 0, all, common.length, own.length);
		return new PKACKItem(all);
	}

	// 0xB8 / 0xB9 배차 정보
	private static PKACKItem orderBody() {
		// Shared by PKB8CB and PKB9CB, both read into PRCMDB8. Compared with PKB7CB, it adds four
		// coordinates, the caller address and the call place, and it puts clientnum last instead
		// of first.
		return new PKACKItem(
				new PK("allocindex", Integer.class),
				new PK("latitude", Integer.class),
				new PK("longitude", Integer.class),
				new PK("destinationlatitude", Integer.class),
				new PK("destinationlongtitude", Integer.class),
				new PK("allocationType", Byte.class),
				new PK("sizeofpassengerCallAddress", Short.class),
				new PK("passengerCallAddress", String.class),
				new PK("sizeofcallplace", Short.class),
				new PK("callplace", String.class),
				new PK("sizeofplace", Short.class),
				new PK("place", String.class),
				new PK("sizeofplaceDetail", Short.class),
				new PK("placeDetail", String.class),
				new PK("sizeofdestinationdestination", Short.class),
				new PK("destinationdestination", String.class),
				new PK("sizeoftargetAddress", Short.class),
				new PK("targetAddress", String.class),
				new PK("sizeofclientnum", Short.class),
				new PK("clientnum", String.class));
	}

	public byte getCmd() {
		return cmd;
	}
	public boolean isCb() {
		return isCb;
	}
	public Class<?> getCls() {
		return cls;
	}
	public String getUse() {
		return use;
	}
	/**
	 * Returns the enum's own array, not a copy, so a change to it changes the layout for every
	 * later packet of that command.
	 */
	public PKACKItem[] getPkarray() {
		return pkarray;
	}
}
