/*
 * Builds the 0x33 request from the dispatch number and driven distance set beforehand. PSRoot's
 * composePacketByOder runs first, then the PK33REQ encoding of this object is returned.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0x33: passenger picked up.
 */
public class PKCMD33 extends PSRoot {
	int allocindex;		// 배차 번호
	/**
	 * Both fields stay 0 until their setters are called.
	 */
	int drivedistance;		// 주행 거리

	public void setAllocindex(int allocindex) {
		this.allocindex = allocindex;
	}
	public void setDrivedistance(int drivedistance) {
		this.drivedistance = drivedistance;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x33;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PK33REQ);
	}
}
