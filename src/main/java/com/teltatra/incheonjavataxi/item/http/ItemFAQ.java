/*
 * Same shape as ItemASK. The category code selects which FAQ list the FAQ-list request returns.
 */
package com.teltatra.incheonjavataxi.item.http;

/**
 * A FAQ category: its code and display name.
 */
public class ItemFAQ {
    private String categorycode;
    private String contents;

    public String getCategorycode() {
        return categorycode;
    }

    public String getContents() {
        return contents;
    }
}
