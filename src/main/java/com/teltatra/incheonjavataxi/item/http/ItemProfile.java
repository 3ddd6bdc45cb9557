/*
 * Holds two groups of fields: profile data from the reply, and edit-screen fields. In a profile
 * parsed from the reply, the edit fields stay null and maxEditLength stays 0. When the object is
 * used as the edit-screen argument, the caller sets title, update, type and maxEditLength. Every
 * profile field except driverName has a setter.
 */
package com.teltatra.incheonjavataxi.item.http;

/**
 * Driver profile from the driver-info reply (name, car type, car number, greeting, picture path).
 * The profile screen also uses it as the argument of the edit screen: then title, update, type
 * and maxEditLength say which field is edited, its current value and its length limit.
 */
public class ItemProfile {
    /**
     * driverName has only a getter, so it changes only when the object is filled from a reply.
     */
    private String driverName;
    private String driverType;
    private String driverNumber;
    private String driverGreeting;
    private String picture;

    /**
     * These four fields belong to the edit-screen group and are unset in a plain profile.
     */
    private String title;
    private String update;
    private String type;
    private int maxEditLength;

    public String getDriverName() {
        return driverName;
    }

    public String getDriverType() {
        return driverType;
    }

    public void setDriverType(String driverType) {
        this.driverType = driverType;
    }

    public String getDriverNumber() {
        return driverNumber;
    }

    public void setDriverNumber(String driverNumber) {
        this.driverNumber = driverNumber;
    }

    public String getDriverGreeting() {
        return driverGreeting;
    }

    public void setDriverGreeting(String driverGreeting) {
        this.driverGreeting = driverGreeting;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    /**
     * "cartype", "carnumber" or "cargreet".
     */
    public String getType() {
        return type;
    }

    /**
     * The value is stored as given, without checking it against the three allowed names.
     */
    public void setType(String type) {
        this.type = type;
    }

    public int getMaxEditLength() {
        return maxEditLength;
    }

    /**
     * There is no range check, so 0 or a negative value is stored unchanged.
     */
    public void setMaxEditLength(int maxEditLength) {
        this.maxEditLength = maxEditLength;
    }
}
