/*
 * The message is read-only, but the profile has a setter, so a caller can replace the parsed
 * profile on this object.
 */
package com.teltatra.incheonjavataxi.item.http;

/**
 * Reply of the driver-info requests: {"message":..., "profile":{...}}. The raw reply is kept as the
 * user's profile string.
 */
public class ItemHttpDriverInfo {
    private String message;
    private ItemProfile profile;

    public String getMessage() {
        return message;
    }

    public ItemProfile getProfile() {
        return profile;
    }

    public void setProfile(ItemProfile profile) {
        this.profile = profile;
    }
}
