/*
 * An inquiry category with no setters, so both fields stay null unless filled from the category
 * reply.
 */
package com.teltatra.incheonjavataxi.item.http;

/**
 * An inquiry category: its code and display name.
 */
public class ItemASK {
    private String categorycode;
    private String contents;

    public String getCategorycode() {
        return categorycode;
    }

    public String getContents() {
        return contents;
    }
}
