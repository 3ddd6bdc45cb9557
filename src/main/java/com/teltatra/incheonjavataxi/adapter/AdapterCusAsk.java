/*
 * ArrayAdapter does the inflation and row reuse; getView only adds each ItemASK's contents text to
 * its row.
 */
package com.teltatra.incheonjavataxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.http.ItemASK;
import com.teltatra.incheonjavataxi.util.UI;

/**
 * Inquiry category picker list: one row (row_cus_ask) per category, showing its name.
 */
public class AdapterCusAsk extends ArrayAdapter<ItemASK> {

    public AdapterCusAsk(Context context) {
        super(context, R.layout.row_cus_ask, R.id.textRowCusAsk);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView fills textRowCusAsk with the item's toString() first; getContents() then
        // replaces it, so a null item would throw here.
        View row = super.getView(position, convertView, parent);
        UI.bindText(row, R.id.textRowCusAsk, getItem(position).getContents());
        return row;
    }
}
