/*
 * Base of all packet classes. The constructor asks the subclass for its command byte and stores it
 * in orderCode. At that moment the subclass's field initializers have not run yet (PKCMD44's
 * centercd is still null, for example), so setCommandCode has to return a constant and must not
 * read instance fields.
 */
package com.brivaza.packet;

import android.content.Context;

import com.brivaza.aidl.IRemoteService;

import java.util.HashMap;

/**
 * Root of every packet class. The header fields dataLen (whole packet length) and orderCode
 * (command byte, offset 4) are serialized with every subclass.
 */
public abstract class PKRoot {
	short dataLen;		// 전체 패킷 길이
	byte orderCode;		// 명령 코드

	public PKRoot() {
		orderCode = setCommandCode();
	}

	public short getDataLen() {
		return dataLen;
	}
	public void setDataLen(short dataLen) {
		this.dataLen = dataLen;
	}
	public byte getOrderCode() {
		return orderCode;
	}
	public void setOrderCode(byte orderCode) {
		this.orderCode = orderCode;
	}

	/**
	 * Field order of the class; received packets take theirs from PKService.
	 */
	public PK[] definePacketOrder() {
		return new PK[0];
	}

	/**
	 * The command byte of the class; the constructor stores it in orderCode.
	 */
	public abstract byte setCommandCode();

	/**
	 * Builds the packet to send; only the sent classes (PSRoot) make one.
	 */
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData) {
		// Every sender shown calls super first and then returns the builder's array; this default
		// returns an empty array, not null.
		return new byte[0];
	}

	/**
	 * Called for every received packet; nothing to do by default.
	 */
	public String executeCallBack(Context cxt, IRemoteService rs, HashMap<String, Object> param) {
		return null;
	}
}
