/*
 * ArrayAdapter does the inflation and row reuse; getView only adds the centre name of each
 * ItemCenter to its row.
 */
package com.teltatra.incheonjavataxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.ItemCenter;
import com.teltatra.incheonjavataxi.util.UI;

/**
 * Centre picker list of the login screen: one row (row_center) per centre, showing its name.
 */
public class AdapterCenter extends ArrayAdapter<ItemCenter> {

    public AdapterCenter(Context context) {
        super(context, R.layout.row_center, R.id.textRowCenterName);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or recycles row_center and writes the item's toString() into
        // textRowCenterName; the name bound next replaces that text, so items must not be null.
        View row = super.getView(position, convertView, parent);
        UI.bindText(row, R.id.textRowCenterName, getItem(position).getCenterName());
        return row;
    }
}
