/*
 * Builds the 0x31 request: PSRoot's composePacketByOder runs first, then this object is encoded
 * with the PK31REQ layout and those bytes are returned.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0x31: car-state report. PSRoot body only; the reported state is carstate.
 */
public class PKCMD31 extends PSRoot {
	@Override
	public byte setCommandCode() {
		return (byte)0x31;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PK31REQ);
	}
}
