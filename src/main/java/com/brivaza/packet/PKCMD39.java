/*
 * Builds the 0x39 request: the common PSRoot body from the superclass call, then the app version
 * and its byte length, in the order PK39REQ lists them.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0x39: config request with the app version (map key "APP_VER").
 */
public class PKCMD39 extends PSRoot {
	short sizeofappver;		// 앱 버전 길이
	String appver;		// 앱 버전

	@Override
	public byte setCommandCode() {
		return (byte)0x39;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		// 앱 버전
		if (paramData != null && paramData.get("APP_VER") != null) {
			appver = String.valueOf(paramData.get("APP_VER"));
			// getBytes() uses the platform default charset, so this counts bytes, not characters,
			// and a multibyte version string gives a larger length.
			sizeofappver = (short) appver.getBytes().length;
		}
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PK39REQ);
	}
}
