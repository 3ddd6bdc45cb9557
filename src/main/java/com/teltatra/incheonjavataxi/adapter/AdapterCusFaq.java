/*
 * ArrayAdapter does the inflation and row reuse; getView only adds each ItemFAQ's contents text to
 * its row.
 */
package com.teltatra.incheonjavataxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.http.ItemFAQ;
import com.teltatra.incheonjavataxi.util.UI;

/**
 * FAQ category picker list: one row (row_cus_faq) per category, showing its name.
 */
public class AdapterCusFaq extends ArrayAdapter<ItemFAQ> {

    public AdapterCusFaq(Context context) {
        super(context, R.layout.row_cus_faq, R.id.textRowCusFaq);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView fills textRowCusFaq with the item's toString() first; getContents() then
        // replaces it, so a null item would throw here.
        View row = super.getView(position, convertView, parent);
        UI.bindText(row, R.id.textRowCusFaq, getItem(position).getContents());
        return row;
    }
}
