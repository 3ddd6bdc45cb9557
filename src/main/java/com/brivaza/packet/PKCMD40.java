/*
 * Builds the 0x40 wait request: the common PSRoot body followed by the one byte allocwiatcode.
 * composePacketByOder does not read paramData for it, so callers set it through the setter first,
 * or 0 is sent.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0x40: asks to wait in a wait zone.
 */
public class PKCMD40 extends PSRoot {
	byte allocwiatcode;		// 대기지역 코드

	public void setAllocwiatcode(byte allocwiatcode) {
		this.allocwiatcode = allocwiatcode;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x40;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PK40REQ);
	}
}
