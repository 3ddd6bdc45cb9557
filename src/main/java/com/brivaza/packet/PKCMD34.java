/*
 * Builds the 0x34 request, so set the dispatch number, distance and fare first.
 * composePacketByOder runs PSRoot's version and then returns the PK34REQ encoding of this object.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0x34: passenger dropped off.
 */
public class PKCMD34 extends PSRoot {
	int allocindex;		// 배차 번호
	int drivedistance;		// 주행 거리
	/**
	 * Like the other two fields, this stays 0 until its setter is called.
	 */
	int drivecharge;		// 요금

	public void setAllocindex(int allocindex) {
		this.allocindex = allocindex;
	}
	public void setDrivedistance(int drivedistance) {
		this.drivedistance = drivedistance;
	}
	public void setDrivecharge(int drivecharge) {
		this.drivecharge = drivecharge;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x34;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PK34REQ);
	}
}
