/*
 * Holds one entry of the wait-zone list. LoadSqlWaitZone builds each one from a "name,count" entry
 * using the two-argument constructor.
 */
package com.teltatra.incheonjavataxi.item;

/**
 * One wait zone: its name, the number of cars waiting there and, once a wait request is accepted,
 * the queue number the server gave. Stored as JSON under the preference key "ItemWaitZone".
 */
public class ItemWaitZone {
    private String name;
    private int count;
    /**
     * This stays 0 until setAllocWaitNumber is called, and this class offers no getter for it.
     */
    private int allocWaitNumber;

    /**
     * This constructor leaves name null and both numbers at 0.
     */
    public ItemWaitZone() {
    }

    public ItemWaitZone(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setAllocWaitNumber(int allocWaitNumber) {
        this.allocWaitNumber = allocWaitNumber;
    }
}
