/*
 * Builds the 0x77 request that passes a passenger number: the common PSRoot body, then the
 * number's length and bytes, which callers set beforehand. The length is stored separately, and
 * PK77REQ places it right before the string, so it has to equal customercallnumber.length.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0x77: asks the server to connect the passenger by phone.
 */
public class PKCMD77 extends PSRoot {
	short sizeOfcustomercallnumber;		// 승객 번호 길이
	byte[] customercallnumber;		// 승객 번호

	public void setSizeOfcustomercallnumber(short sizeOfcustomercallnumber) {
		this.sizeOfcustomercallnumber = sizeOfcustomercallnumber;
	}
	public byte[] getCustomercallnumber() {
		return customercallnumber;
	}
	public void setCustomercallnumber(byte[] customercallnumber) {
		this.customercallnumber = customercallnumber;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x77;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PK77REQ);
	}
}
