/*
 * Notice list panel. onViewCreated builds an empty adapter and calls doLoadList, which queries the
 * stored rows with code 0xB9, newest first. Each row's body is parsed as PRCMDB8 JSON, and the
 * date and the non-empty place fields are joined into one multi-line entry. The host shows and
 * hides the fragment; each time it becomes visible the rows are read again. The close button only
 * calls back to the host.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.Context;
import android.log.Log;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltatra.incheonjavataxi.R;
import com.brivaza.dao.DAOCalls;
import com.brivaza.dao.DatabaseHelper;
import com.brivaza.packet.PRCMDB8;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import util.Logging;
import util.UTILString;

/**
 * Notice panel shown over the main and the in-call screen. The notices are the stored 0xB9
 * packets (DAOCalls rows), newest first; the close button tells the host to hide the panel.
 */
public class FragmentMsgList extends Fragment implements View.OnClickListener {

    /**
     * Host that hides the panel when its close button is tapped.
     */
    public interface OnMsgListCloseListener {
        void OnMsgListClose(View view);
    }

    /**
     * Null until the host sets it; a close tap is then ignored.
     */
    private OnMsgListCloseListener mOnMsgListCloseListener;
    /**
     * Created in onViewCreated; until then doLoadList returns without doing anything.
     */
    private ArrayAdapter<String> mAdapter;

    public FragmentMsgList() {
    }

    public static FragmentMsgList newInstance() {
        return new FragmentMsgList();
    }

    public void setOnMsgListCloseListener(OnMsgListCloseListener listener) {
        mOnMsgListCloseListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_msg_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonMsgListClose).setOnClickListener(this);
        // Starts empty; doLoadList replaces its contents.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The framework row takes the theme's text colour; the panel has its own.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(getResources().getColor(R.color.screens_msg_text, null));
                return row;
            }
        };
        ListView listView = view.findViewById(R.id.listMsgList);
        // Shown instead of the list while the adapter has no rows, including when the query fails.
        listView.setEmptyView(view.findViewById(R.id.textMsgListEmpty));
        listView.setAdapter(mAdapter);
        doLoadList();
    }

    /**
     * The list is read again each time the panel is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) doLoadList();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonMsgListClose && mOnMsgListCloseListener != null) {
            mOnMsgListCloseListener.OnMsgListClose(v);
        }
    }

    /**
     * Reads the stored notices into the list.
     */
    public void doLoadList() {
        // Called before the view exists or after detach, there is nothing to fill, so it returns.
        if (mAdapter == null || getActivity() == null) return;
        List<String> texts = new ArrayList<>();
        // queryNotices returns an empty list on error, so the loop simply does not run.
        for (DAOCalls item : queryNotices(getActivity())) {
            try {
                // A row whose body fails to parse, or whose fields throw while being read, is
                // logged and left out; the other rows still show.
                PRCMDB8 notice = new Gson().fromJson(item.getCmdBody(), PRCMDB8.class);
                // Example: a notice with only a place and a destination becomes three lines, the
                // formatted date followed by those two fields.
                StringBuilder text = new StringBuilder(UTILString.getStringDateTime(item.getDate()));
                appendLine(text, UTILString.getStringEUCKx67x68x69(notice.getCallplace()));
                appendLine(text, UTILString.getStringEUCKx67x68x69(notice.getPlace()));
                appendLine(text, UTILString.getStringEUCKx67x68x69(notice.getPlaceDetail()));
                appendLine(text, UTILString.getStringEUCKx67x68x69(notice.getDestinationdestination()));
                appendLine(text, UTILString.getStringEUCKx67x68x69(notice.getTargetAddress()));
                texts.add(text.toString());
            } catch (Exception e) {
                Logging.TraceLog(getClass(), "doLoadList Except " + e.getMessage());
            }
        }
        Log.log(getClass(), "doLoadList " + texts.size());
        // Clearing before adding replaces the whole list, so repeated loads never duplicate
        // entries.
        mAdapter.clear();
        mAdapter.addAll(texts);
        mAdapter.notifyDataSetChanged();
    }

    private static void appendLine(StringBuilder text, String line) {
        // An empty field adds nothing, so missing fields leave no blank lines.
        if (!line.isEmpty()) text.append('\n').append(line);
    }

    /**
     * Stored 0xB9 rows, newest first; empty when the table cannot be read.
     */
    static List<DAOCalls> queryNotices(Context context) {
        try {
            // orderBy with false sorts by date descending; the where clause keeps only rows whose
            // code column equals 0xB9.
            return DatabaseHelper.getHelper(context).getDaoCall().queryBuilder()
                    .orderBy("date", false).where().eq("code", (byte) 0xB9).query();
        } catch (Exception e) {
            Logging.TraceLog(FragmentMsgList.class, "queryNotices Except " + e.getMessage());
            // A fresh empty list lets callers iterate without a null check.
            return new ArrayList<>();
        }
    }
}
