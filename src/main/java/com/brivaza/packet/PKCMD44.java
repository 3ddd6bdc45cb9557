/*
 * Builds the login request with command 0x11. PK11REQ lays it out as the common PSRoot body, then
 * the push key length and key, the user id, the password and the two-byte centre code. Callers
 * fill these through the setters, because composePacketByOder reads nothing from paramData for
 * them.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends the login (command 0x11).
 * The driver id stays 0: PSRoot sets it from the last active user, so it is reset after super.
 */
public class PKCMD44 extends PSRoot {
	short sizeofgcm;		// 푸시키 길이
	byte[] gcmkey;		// 푸시키
	int userid;		// 아이디
	int userpasswd;		// 비밀번호
	/**
	 * Starts as two zero bytes, which matches the fixed length 2 that PK11REQ gives centercd.
	 */
	byte[] centercd = {0,0};		// 센터 코드 (2 byte)

	/**
	 * sizeofgcm is not derived from gcmkey here, so the caller keeps the two consistent, since
	 * PK11REQ places the length directly before the key.
	 */
	public void setSizeofgcm(short sizeofgcm) {
		this.sizeofgcm = sizeofgcm;
	}
	public byte[] getGcmkey() {
		return gcmkey;
	}
	public void setGcmkey(byte[] gcmkey) {
		this.gcmkey = gcmkey;
	}
	public void setUserid(int userid) {
		this.userid = userid;
	}
	public void setUserpasswd(int userpasswd) {
		this.userpasswd = userpasswd;
	}
	public void setCentercd(byte[] centercd) {
		this.centercd = centercd;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x11;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		setDriverId(0);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PK11REQ);
	}
}
