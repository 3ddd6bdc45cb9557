package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Received 0x77: callresult 1 = the server places the call.
 */
public class PKCMD77CB extends PKRoot {
	byte callresult;		// 결과

	public byte getCallresult() {
		return callresult;
	}

	@Override
	public PK[] definePacketOrder() {
		return new PK[0];
	}

	@Override
	public byte setCommandCode() {
		return (byte)0x77;
	}

	/**
	 * Received packet: builds it with the reply entry of its command.
	 */
	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		PacketBuilder pb = new PacketBuilder();
		return pb.fromObjectToPacketByteArrayWithSize(this, pb.findEachCmdAtCode(getOrderCode(), true));
	}
}
