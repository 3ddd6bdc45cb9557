/*
 * Feeds a read-only RecyclerView from a copy of the given FAQ entries, taken once at construction,
 * with no way to add rows later. Each card shows the question and the answer, each after a label
 * taken from string resources, and cards take no clicks.
 */
package com.teltatra.incheonjavataxi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.http.ItemFAQData;

import java.util.ArrayList;
import java.util.List;

/**
 * FAQ entries of one category as cards (card_faq): the question, then its answer.
 */
public class AdapterRecycleFAQList extends RecyclerView.Adapter<AdapterRecycleFAQList.FAQViewHolder> {

    private final List<ItemFAQData> mList;

    public AdapterRecycleFAQList(List<ItemFAQData> list) {
        mList = new ArrayList<>(list);
    }

    @Override
    public FAQViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_faq, parent, false);
        return new FAQViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FAQViewHolder holder, int position) {
        ItemFAQData item = mList.get(position);
        // Each line is label, one space, then text; for example, a label L and the question X give
        // "L X", and a null question shows as "null" through string concatenation.
        holder.textQuestion.setText(holder.itemView.getResources().getString(R.string.adapter_faq_question)
                + " " + item.getQuestion());
        holder.textAnswer.setText(holder.itemView.getResources().getString(R.string.adapter_faq_answer)
                + " " + item.getAnswer());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Finds the two TextViews once per inflated card for reuse across binds.
     */
    public static class FAQViewHolder extends RecyclerView.ViewHolder {
        final TextView textQuestion;
        final TextView textAnswer;

        FAQViewHolder(View v) {
            super(v);
            textQuestion = (TextView) v.findViewById(R.id.textFaqQuestion);
            textAnswer = (TextView) v.findViewById(R.id.textFaqAnswer);
        }
    }
}
