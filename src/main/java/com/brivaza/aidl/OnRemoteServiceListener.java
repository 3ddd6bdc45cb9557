package com.brivaza.aidl;

/**
 * Implemented by ActivityRoot; fragments reach the bound AIDLService through it.
 */
public interface OnRemoteServiceListener {

    /** Hands one complete packet to the service for the socket; false when it could not be handed on. */
    boolean RemoteServiceDirectSend(byte[] data);

    /** The bound service binder, or null while unbound. */
    IRemoteService RemoteServiceGetInter();
}
