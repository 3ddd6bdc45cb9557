/*
 * Builds the 0xB2 answer to a call offer: the common PSRoot body, then allocindex and callstate in
 * PKB2REQ order. Callers set both before composing, and callstate takes an ENUMCallState code.
 */
package com.brivaza.packet;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends 0xB2: answer to a call offer (ENUMCallState code).
 */
public class PKCMDB2 extends PSRoot {
	int allocindex;		// 배차 번호
	byte callstate;		// 수락/거절

	public void setAllocindex(int allocindex) {
		this.allocindex = allocindex;
	}
	public void setCallstate(byte callstate) {
		this.callstate = callstate;
	}

	@Override
	public byte setCommandCode() {
		return (byte)0xB2;
	}

	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		super.composePacketByOder(context, paramData);
		return new PacketBuilder().fromObjectToPacketByteArrayWithSize(this, PKService.PKB2REQ);
	}
}
