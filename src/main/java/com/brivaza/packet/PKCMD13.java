/*
 * Builds the 0x13 request: composePacketByOder runs PSRoot's version on the context and
 * parameters, then encodes this object with the PK13REQ layout.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0x13: asks the server for the driver's state. PSRoot body only.
 */
public class PKCMD13 extends PSRoot {
	@Override
	public byte setCommandCode() {
		return (byte)0x13;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PK13REQ);
	}
}
