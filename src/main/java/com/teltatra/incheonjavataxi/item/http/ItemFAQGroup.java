/*
 * The category list is null, not empty, when the reply did not fill it.
 */
package com.teltatra.incheonjavataxi.item.http;

import java.util.List;

/**
 * Reply of the FAQ-category request: {"category":[...]}.
 */
public class ItemFAQGroup {
    private List<ItemFAQ> category;

    public List<ItemFAQ> getCategory() {
        return category;
    }
}
