/*
 * getCenterlist returns the stored list itself, which is null unless filled. Each element is an
 * ItemCenter.
 */
package com.teltatra.incheonjavataxi.item.http;

import com.teltatra.incheonjavataxi.item.ItemCenter;

import java.util.List;

/**
 * Reply of the centre-list request: {"centerlist":[centre, ...]}.
 */
public class ItemHttpCenters {
    private List<ItemCenter> centerlist;

    public List<ItemCenter> getCenterlist() {
        return centerlist;
    }
}
