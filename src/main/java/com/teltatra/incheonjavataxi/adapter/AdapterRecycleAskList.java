/*
 * Feeds the inquiry board's RecyclerView from its own copy of the list passed in, which grows only
 * through addData as later pages arrive. Each card is bound from one ItemASKData: the category
 * decides both the state text and its colour, and an empty title removes the title line. Taps hand
 * the bound item to the OnEventAdapterASKListener given at construction, which the screen uses to
 * open that inquiry.
 */
package com.teltatra.incheonjavataxi.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.http.ItemASKData;

import java.util.ArrayList;
import java.util.List;

/**
 * The driver's inquiries as cards (card_ask): date, answer state, title and the start of the
 * text. Pages are appended with addData; a tap on a card goes to the listener.
 */
public class AdapterRecycleAskList extends RecyclerView.Adapter<AdapterRecycleAskList.AskViewHolder> {

    /** Card events, implemented by the inquiry board screen. */
    public interface OnEventAdapterASKListener {
        void OnEventAskClickItemListener(View v, ItemASKData item);
    }

    /**
     * A private copy, so later changes to the caller's list do not reach the adapter; rows are
     * added only through addData.
     */
    private final List<ItemASKData> mList;
    /**
     * Must be non-null, because every card tap calls it without a check.
     */
    private final OnEventAdapterASKListener mListener;

    public AdapterRecycleAskList(List<ItemASKData> list, OnEventAdapterASKListener listener) {
        mList = new ArrayList<>(list);
        mListener = listener;
    }

    /** Appends a further page; the caller then calls notifyDataSetChanged. */
    public void addData(List<ItemASKData> list) {
        mList.addAll(list);
    }

    @Override
    public AskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_ask, parent, false);
        return new AskViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AskViewHolder holder, int position) {
        final ItemASKData item = mList.get(position);
        // category "1" = answered
        boolean answered = TextUtils.equals("1", item.getCategory());

        holder.textDate.setText(item.getRegdate());
        holder.textState.setText(answered ? R.string.adapter_ask_answered : R.string.adapter_ask_waiting);
        holder.textState.setTextColor(holder.itemView.getResources().getColor(
                answered ? R.color.adapter_ask_answered : R.color.adapter_ask_waiting));
        holder.textTitle.setText(item.getTitle());
        // Visibility is set both ways on every bind because holders are reused: a card that hid an
        // empty title must show the next item's non-empty one.
        holder.textTitle.setVisibility(TextUtils.isEmpty(item.getTitle()) ? View.GONE : View.VISIBLE);
        holder.textContents.setText(item.getDetailcontents());

        // The listener is set again on each bind, so a recycled card reports the item it shows
        // now, not the one it was created for.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnEventAskClickItemListener(v, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Finds the card's four TextViews once per inflated card, so binding does not search the view
     * tree again.
     */
    public static class AskViewHolder extends RecyclerView.ViewHolder {
        final TextView textDate;
        final TextView textState;
        final TextView textTitle;
        final TextView textContents;

        AskViewHolder(View v) {
            super(v);
            textDate = (TextView) v.findViewById(R.id.textAskDate);
            textState = (TextView) v.findViewById(R.id.textAskState);
            textTitle = (TextView) v.findViewById(R.id.textAskTitle);
            textContents = (TextView) v.findViewById(R.id.textAskContents);
        }
    }
}
