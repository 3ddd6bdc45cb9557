/*
 * Feeds the call history RecyclerView from a private copy of the given list, taken once, with no
 * way to add rows later. Each card is bound from one ItemMsgData. Both a tap and a long tap hand
 * that item to the OnEventAdapterMsgListener, which must be non-null because neither call checks
 * it.
 */
package com.teltatra.incheonjavataxi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.http.ItemMsgData;

import java.util.ArrayList;
import java.util.List;

/**
 * Call history as cards (card_call_log): date (category), call place (detailcontents) and the
 * order text (message). Tap and long tap on a card go to the listener.
 */
public class AdapterRecycleMsgList extends RecyclerView.Adapter<AdapterRecycleMsgList.MsgViewHolder> {

    /** Card events, implemented by the call history screen. */
    public interface OnEventAdapterMsgListener {
        void OnEventAskClickItemListener(View v, ItemMsgData item);

        void OnEventAskLongClickItemListener(View v, ItemMsgData item);
    }

    private final List<ItemMsgData> mList;
    private final OnEventAdapterMsgListener mListener;

    public AdapterRecycleMsgList(List<ItemMsgData> list, OnEventAdapterMsgListener listener) {
        mList = new ArrayList<>(list);
        mListener = listener;
    }

    @Override
    public MsgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_call_log, parent, false);
        return new MsgViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MsgViewHolder holder, int position) {
        final ItemMsgData item = mList.get(position);
        // The card's date line shows the item's category value, not a separate date field.
        holder.textDate.setText(item.getCategory());
        holder.textDetail.setText(item.getDetailcontents());
        holder.textMessage.setText(item.getMessage());

        // Both listeners are set again on each bind, so a recycled card reports the item it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnEventAskClickItemListener(v, item);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.OnEventAskLongClickItemListener(v, item);
                // Returning true marks the long press as handled, so the tap listener is not also
                // fired when the finger lifts.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Finds the card's three TextViews once per inflated card for reuse across binds.
     */
    public static class MsgViewHolder extends RecyclerView.ViewHolder {
        final TextView textDate;
        final TextView textDetail;
        final TextView textMessage;

        MsgViewHolder(View v) {
            super(v);
            textDate = (TextView) v.findViewById(R.id.textCallLogDate);
            textDetail = (TextView) v.findViewById(R.id.textCallLogDetail);
            textMessage = (TextView) v.findViewById(R.id.textCallLogMessage);
        }
    }
}
