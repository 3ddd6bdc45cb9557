/*
 * The list is null, not empty, when the reply did not fill it.
 */
package com.teltatra.incheonjavataxi.item.http;

import java.util.List;

/**
 * Reply of the FAQ-list request for one category: {"list":[...]}.
 */
public class ItemFAQDataGroup {
    private List<ItemFAQData> list;

    public List<ItemFAQData> getList() {
        return list;
    }
}
