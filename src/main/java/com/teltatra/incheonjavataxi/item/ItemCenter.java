/*
 * A plain bean with no logic or validation. Every field starts as null or false until it is set or
 * filled from the stored or received JSON. Only code, name, host, phone number and callondrive
 * have setters.
 */
package com.teltatra.incheonjavataxi.item;

import java.util.List;

/**
 * A dispatch centre from the centre list: code, name, socket host, phone number and the packages
 * of apps that must be removed before login. Stored as JSON under the preference key "ItemCenter".
 */
public class ItemCenter {
    private String code;
    private String centerName;
    private String centerIP;
    private String centerTEL;
    /**
     * This stays false unless set.
     */
    private boolean callondrive;
    /**
     * getApplist returns this list itself, not a copy, and the list is null when it was never
     * filled.
     */
    private List<String> applist;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCenterName() {
        return centerName;
    }

    public void setCenterName(String centerName) {
        this.centerName = centerName;
    }

    public String getCenterIP() {
        return centerIP;
    }

    public void setCenterIP(String centerIP) {
        this.centerIP = centerIP;
    }

    public String getCenterTEL() {
        return centerTEL;
    }

    public void setCenterTEL(String centerTEL) {
        this.centerTEL = centerTEL;
    }

    public void setCallondrive(boolean callondrive) {
        this.callondrive = callondrive;
    }

    public List<String> getApplist() {
        return applist;
    }
}
