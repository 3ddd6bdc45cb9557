/*
 * Same layout as the inquiry page, but with a category list. The counts are Strings and must be
 * parsed by the caller.
 */
package com.teltatra.incheonjavataxi.item.http;

import java.util.List;

/**
 * Reply of the inquiry-category request: {"category":[...], "count":..., "tCount":...}.
 */
public class ItemASKGroup {
    private List<ItemASK> category;
    private String count;
    private String tCount;

    public List<ItemASK> getCategory() {
        return category;
    }

    public String getCount() {
        return count;
    }

    public String gettCount() {
        return tCount;
    }
}
