/*
 * success is text, so compare it with "0" using equals. Any other value, including null, means the
 * request was rejected.
 */
package com.teltatra.incheonjavataxi.item.http;

/**
 * Reply of a write or update request: success is "0" when the server accepted it, message is the
 * server's error text otherwise.
 */
public class ItemHttpRoot {
    private String success;
    private String message;

    public String getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
