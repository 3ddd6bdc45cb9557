/*
 * A mutable bean whose four String fields stay null until set or filled. Setters let call-history
 * rows be built in code as well as parsed. Three field names also appear in ItemASKData but carry
 * different content here.
 */
package com.teltatra.incheonjavataxi.item.http;

/**
 * One row of the call history: date text (category), order text (message), allocation index and
 * the passenger's call place.
 */
public class ItemMsgData {
    /**
     * Despite its name, this holds the row's date text.
     */
    private String category;
    private String message;
    /**
     * This is the allocation index kept as text, not a row position.
     */
    private String index;
    private String detailcontents;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getDetailcontents() {
        return detailcontents;
    }

    public void setDetailcontents(String detailcontents) {
        this.detailcontents = detailcontents;
    }
}
