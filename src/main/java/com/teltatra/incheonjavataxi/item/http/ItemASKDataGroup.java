/*
 * page, count and tCount arrive as Strings. Callers must parse them and handle null or non-numeric
 * text themselves.
 */
package com.teltatra.incheonjavataxi.item.http;

import java.util.List;

/**
 * One page of the inquiry list: {"list":[...], "page":..., "count":..., "tCount":...}.
 */
public class ItemASKDataGroup {
    private List<ItemASKData> list;
    private String page;
    private String count;
    private String tCount;

    public List<ItemASKData> getList() {
        return list;
    }

    public String getPage() {
        return page;
    }

    public String getCount() {
        return count;
    }

    public String gettCount() {
        return tCount;
    }
}
