/*
 * Each constant narrows its int to a byte, the width that PKB2REQ gives callstate.
 */
package com.brivaza.packet.data;

/**
 * Answer to a call offer, sent as PKCMDB2 callstate.
 */
public enum ENUMCallState {
     SATE_CALL_OK (1)
    ,STATE_CALL_REJECT (2)
    ,STATE_TIMEOVER (3);
    byte code;
    ENUMCallState(int code){this.code = (byte) code;}
    public byte getCode() { return this.code;}
}
