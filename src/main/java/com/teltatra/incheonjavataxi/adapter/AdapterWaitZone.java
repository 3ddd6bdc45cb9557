/*
 * ArrayAdapter does the inflation and row reuse; getView fills in both the zone name and its
 * waiting-car count, while the checked state stays with the ListView.
 */
package com.teltatra.incheonjavataxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.ItemWaitZone;
import com.teltatra.incheonjavataxi.util.UI;

/**
 * Wait-zone list of the single-choice ListView: one row (row_wait_zone) per zone with its name and
 * the number of cars waiting there. The ListView marks the checked row (activated state).
 */
public class AdapterWaitZone extends ArrayAdapter<ItemWaitZone> {

    public AdapterWaitZone(Context context) {
        super(context, R.layout.row_wait_zone, R.id.textViewZoneName);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ItemWaitZone zone = getItem(position);
        UI.bindText(row, R.id.textViewZoneName, zone.getName());
        // The int count is turned into text first, for example 3 gives "3".
        UI.bindText(row, R.id.textViewZoneCount, String.valueOf(zone.getCount()));
        return row;
    }
}
