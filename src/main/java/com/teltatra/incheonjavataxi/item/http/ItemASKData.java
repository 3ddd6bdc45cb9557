/*
 * A read-only inquiry row. categorycode is the inquiry type, matching ItemASK.getCategorycode,
 * while category is the answered flag. All fields stay null unless filled.
 */
package com.teltatra.incheonjavataxi.item.http;

/**
 * One inquiry the driver wrote: id (index), category code, text, a title and date for the list
 * row, and category "1" once it is answered.
 */
public class ItemASKData {
    /**
     * This is the server's identifier as text, not a position in the list.
     */
    private String index;
    private String categorycode;
    private String detailcontents;
    private String category;
    private String title;
    private String regdate;

    public String getIndex() {
        return index;
    }

    public String getCategorycode() {
        return categorycode;
    }

    public String getDetailcontents() {
        return detailcontents;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getRegdate() {
        return regdate;
    }
}
