/*
 * Builds the 0xE2 packet: the common PSRoot body followed by callIndex, which the caller sets
 * beforehand. The server's reply maps to PRCMD69 through PKE2CB.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0xE2: the driver heads to the passenger.
 */
public class PKCMDE2 extends PSRoot {
	int callIndex;		// 배차 번호

	public void setCallIndex(int callIndex) {
		this.callIndex = callIndex;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0xE2;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PKE2REQ);
	}
}
