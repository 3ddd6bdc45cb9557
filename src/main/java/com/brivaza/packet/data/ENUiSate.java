/*
 * Each constant builds one ItemSateRoot through the package-private constructor, so every caller
 * shares that instance; CONNECT holds 1 and DISCONNECT holds 0.
 */
package com.brivaza.packet.data;

/**
 * Connection states of the socket service. getSateRoot().getState() is the value the service
 * sends as {"state":n}.
 */
public enum ENUiSate {
     UISATE_CONNECT (1)
    ,UISATE_DISCONNECT (0);
    ItemSateRoot sateRoot;
    ENUiSate(int state){this.sateRoot = new ItemSateRoot(state);}
    public ItemSateRoot getSateRoot() { return this.sateRoot;}
}
