/*
 * The public no-argument constructor leaves state at 0, so an instance built without a value reads
 * as disconnected.
 */
package com.brivaza.packet.data;

/**
 * Connection state JSON of the socket service: {"state":1} connected, {"state":0} disconnected.
 */
public class ItemSateRoot {
    int state;

    public ItemSateRoot() {
    }

    ItemSateRoot(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
