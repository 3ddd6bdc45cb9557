/*
 * Builds the 0x42 request with only the common PSRoot fields; the answer arrives as PK42CB, and
 * PKCMD42CB holds its values.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0x42: asks for the wait-zone data. PSRoot body only.
 */
public class PKCMD42 extends PSRoot {
	@Override
	public byte setCommandCode() {
		return (byte)0x42;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PK42REQ);
	}
}
