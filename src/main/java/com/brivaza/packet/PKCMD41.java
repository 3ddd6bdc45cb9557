/*
 * Builds the 0x41 request from the common PSRoot fields only, because PK41REQ adds no fields of
 * its own; PKService has no received layout for 0x41.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0x41: cancels waiting. PSRoot body only.
 */
public class PKCMD41 extends PSRoot {
	@Override
	public byte setCommandCode() {
		return (byte)0x41;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PK41REQ);
	}
}
