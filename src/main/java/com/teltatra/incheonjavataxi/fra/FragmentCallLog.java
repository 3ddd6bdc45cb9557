/*
 * Shows the stored call history as a scrolling list and lets the user filter or delete it. reLoad
 * starts a LoadSqlCalls loader. Its callback keeps only call-command rows, parses each JSON body
 * into a PRCMDB8, builds the location text and fills a new AdapterRecycleMsgList. The fields isCnt
 * and time hold the current filter: onActivityCreated and the two filter buttons set them and then
 * call reLoad, which reads them when results arrive. Both delete paths remove rows through an
 * ORMLite delete builder and then call reLoad to redraw.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.res.Configuration;
import android.log.Log;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.adapter.AdapterRecycleMsgList;
import com.teltatra.incheonjavataxi.item.http.ItemMsgData;
import com.teltatra.incheonjavataxi.loader.LoadSqlCalls;
import com.teltatra.incheonjavataxi.util.UI;
import com.brivaza.dao.DAOCalls;
import com.brivaza.dao.DatabaseHelper;
import com.brivaza.packet.PRCMDB8;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.Logging;
import util.UTILString;

public class FragmentCallLog extends FragmentRoot implements View.OnClickListener, AdapterRecycleMsgList.OnEventAdapterMsgListener {

    private ArrayList<Integer> mIndexList = new ArrayList<>();
    /**
     * Formats the cutoff held in time into the string that each row's date is compared against in
     * reLoad.
     */
    private SimpleDateFormat dateTimeFormat;
    /**
     * Oldest date a row may have to be listed: 100 years back in count mode, 7 days back in week
     * mode.
     */
    private Calendar time;
    /**
     * When true, reLoad stops adding rows once MAX_CNT are in the list; when false only the date
     * cutoff applies.
     */
    private boolean isCnt = false;
    private final int MAX_CNT = 30;
    private RecyclerView recList;
    private AdapterRecycleMsgList adapterRecycleMsgList;

    public FragmentCallLog() {
        // Required empty public constructor
    }

    /**
     * Creates a new retained instance of this fragment.
     *
     * @return new instance of FragmentCallLog
     */
    public static FragmentCallLog newInstance() {
        FragmentCallLog fragment = new FragmentCallLog();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void APPOnReceivePacket(byte command, byte[] packetBuffer, String jsonString) {

    }

    @Override
    public void APPOnHandlerEvent(Message msg) {
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Rebuilds the layout in place: the old children are dropped, a fresh layout is inflated
        // into the same root, and onActivityCreated reruns to rebind the views, which also resets
        // the filter to count mode and reloads. Assumes getView() is not null.
        super.onConfigurationChanged(config);

        Log.w("", "orientation: " + config.orientation);
        ViewGroup vg = (ViewGroup) getView();
        vg.removeAllViewsInLayout();
        vg.addView(onCreateView(getActivity().getLayoutInflater(), vg, null));
        onActivityCreated(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cardlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UI.bindTypePaceArray(getView()
                , R.id.textViewTitle
                , R.id.buttonPopClose);
        // All four ids are routed to onClick below.
        UI.bindIdsOnClickEvent(getView(), this, R.id.buttonPopClose
                , R.id.btn_delete
                , R.id.btn_weekday
                , R.id.btn_30cnt);

        UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_title_call_history));
        UI.bindText(getView(), R.id.btn_30cnt, "최근 30개");
        // The list is looked up through the activity rather than this fragment's view, so it must
        // be in the activity's hierarchy by now.
        recList = (RecyclerView) getActivity().findViewById(R.id.cardLog_List);
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recList.setLayoutManager(llm);
        // Pattern for curDate in reLoad; its zero-padded fixed-width fields make string order
        // follow time order.
        dateTimeFormat = new SimpleDateFormat("yyyy:MM:dd-HH:mm:ss");

        // Same start state as the btn_30cnt handler: a cutoff 100 years back is effectively no
        // date limit, so at most MAX_CNT rows are shown.
        isCnt = true;
        time = Calendar.getInstance();
        time.add(Calendar.YEAR, -100);
        reLoad();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Each call builds a new loader, registers the callback under id 0 and forces a load; the
     * callback replaces the adapter, so repeated calls redraw the list from the current database
     * contents and filter fields.
     */
    private void reLoad(){
        LoadSqlCalls load = new LoadSqlCalls(getActivity());
        load.registerListener(0, new Loader.OnLoadCompleteListener<List<DAOCalls>>() {
            @Override
            public void onLoadComplete(Loader<List<DAOCalls>> objectLoader, List<DAOCalls> result) {
                try {
                    // Computed once per load from the filter fields as they are when results
                    // arrive, not when reLoad was called.
                    String curDate = dateTimeFormat.format(time.getTime());
                    List<ItemMsgData> listItems = new ArrayList<>();
                    for (DAOCalls item : result) {
                        ItemMsgData data = new ItemMsgData();
                        Log.log(getClass(), " code " + item.getCode() + "\t" + Integer.toHexString(item.getCode()));
                        Log.log(getClass(), " code 184\t" + Integer.toHexString(184));
                        // only call commands 0xB8 / 0xB9 are listed
                        if (item.getCode() != (byte) 0xb8 && item.getCode() != (byte) 0xb9) {
                            continue;
                        }
                        // A row whose body fails to parse or format is logged and skipped, and the
                        // loop goes on with the next row.
                        try {
                            Log.log(getClass(), "...item.getCmdBody() " + item.getCmdBody());
                            PRCMDB8 pRCMDB8 = new Gson().fromJson(item.getCmdBody(), PRCMDB8.class);
                            // The allocation index becomes the item's index string, which the
                            // long-press handler uses to find the rows to delete.
                            int index = pRCMDB8.getAllocindex();
                            Log.log(getClass(), "index: " + index);
                            String strCall = String.format(" 승객위치:%s %s\t %s"
                                    , UTILString.getStringEUCKx67x68x69(pRCMDB8.getCallplace())
                                    , UTILString.getStringEUCKx67x68x69(pRCMDB8.getPlace())
                                    , UTILString.getStringEUCKx67x68x69(pRCMDB8.getPlaceDetail()));
                            Log.log(getClass(), "index: " + index);
                            // The destination line is added only when a destination is present,
                            // and the address line only when both destination and target address
                            // are present; a call without a destination shows the location line
                            // alone.
                            if (pRCMDB8.getDestinationdestination() != null) {
                                strCall = String.format("%s" +
                                        "\n\n 목적지:%s", strCall, UTILString.getStringEUCKx67x68x69(pRCMDB8.getDestinationdestination()));

                                if (pRCMDB8.getTargetAddress() != null) {
                                    strCall = String.format("%s" +
                                            "\n 목적지주소:%s", strCall, UTILString.getStringEUCKR(pRCMDB8.getTargetAddress()));
                                }
                            }
                            data.setCategory(UTILString.getStringDateTime(item.getDate()));
                            data.setMessage(strCall);
                            data.setIndex(String.valueOf(index));
                            data.setDetailcontents(UTILString.getStringEUCKx67x68x69(pRCMDB8.getCallplace()));

                            Log.log(getClass(), "strDate: " + item.getDate());
                            String strDate = UTILString.getStringDateTime(item.getDate());
                            // compareTo compares character by character, so a result of zero or
                            // more means the row's date string sorts at or after curDate. With
                            // both strings in the same fixed-width layout, a row dated eight days
                            // ago sorts before a week-mode cutoff and is dropped.
                            int compDate = strDate.compareTo(curDate);
                            Log.log(getClass(), "strDate: " + curDate);
                            Log.log(getClass(), "daoDate: " + strDate);
                            Log.log(getClass(), "compDate:  " + compDate);
                            // In count mode the first 30 qualifying rows in loader order are kept
                            // and later ones skipped, although the loop still parses them; in week
                            // mode every row inside the cutoff is kept.
                            if (compDate >= 0 && (!isCnt || listItems.size() < MAX_CNT)) {
                                listItems.add(data);
                                Log.log(getClass(), "111 getAllocindex:  " + pRCMDB8.getAllocindex());
                            }
                        } catch (Exception e) {
                            Log.log(getClass(), "...err " + e.getMessage());
                        }
                    }
                    // A new adapter is created on every load, with this fragment receiving its
                    // click and long-click events.
                    adapterRecycleMsgList = new AdapterRecycleMsgList(listItems, FragmentCallLog.this);
                    recList.setAdapter(adapterRecycleMsgList);
                    Log.log(getClass(), "...." + result);
                    // An empty list hides the list area and shows the no-data text. This includes
                    // a list where every row was filtered out or failed to parse.
                    if (listItems.size() <= 0) {
                        UI.bindViewVisibility(getView(), R.id.LogData_layout, View.GONE);
                        UI.bindViewVisibility(getView(), R.id.textViewNoData, View.VISIBLE);
                    } else {
                        UI.bindViewVisibility(getView(), R.id.LogData_layout, View.VISIBLE);
                        UI.bindViewVisibility(getView(), R.id.textViewNoData, View.GONE);
                    }
                } catch (Exception e) {
                    // On a failure outside the per-row handling the no-data text is shown, but the
                    // list area's visibility is left as it was.
                    Log.log(getClass(), "...err  " + e.getMessage());
                    UI.bindViewVisibility(getView(), R.id.textViewNoData, View.VISIBLE);
                }
            }
        });
        // Starts the load; the callback above runs when it finishes.
        load.forceLoad();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonPopClose:
                Logging.TraceLog(getClass(), "buttonPopClose ");
                getActivity().onBackPressed();
                break;
            case R.id.btn_delete:
                Logging.TraceLog(getClass(), "btn_delete ");
                // The dialog gets two listeners: the first does nothing, and the second deletes
                // every row of the calls table and then reloads the now empty list.
                UI.showAlert(getContext(),
                        null,
                        getString(R.string.text_call_all_delete),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        },
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                try {
                                    // The builder has no where clause, so every row is deleted; on
                                    // a SQLException the stack trace is only printed and the list
                                    // is not reloaded.
                                    DatabaseHelper.getHelper(getContext()).getDaoCall().deleteBuilder().delete();
                                    reLoad();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                reLoad();
                break;
            case R.id.btn_30cnt:
                Logging.TraceLog(getClass(), "btn_30cnt ");
                isCnt = true;
                time = Calendar.getInstance();
                time.add(Calendar.YEAR, -100);
                reLoad();
                break;
            case R.id.btn_weekday:
                Logging.TraceLog(getClass(), "btn_weekday ");
                // Week mode: only rows dated within the last 7 days, with no count cap.
                isCnt = false;
                time = Calendar.getInstance();
                time.add(Calendar.DAY_OF_MONTH, -7);
                reLoad();
                break;
            default:
                break;
        }
    }

    @Override
    public void OnEventAskClickItemListener(View v, ItemMsgData item) {
        Log.log(getClass(), "getIndex:  " + item.getIndex());
    }

    @Override
    public void OnEventAskLongClickItemListener(View v, final ItemMsgData item) {
        Log.log(getClass(), "getIndex:  " + item.getIndex());
        Log.log(getClass(), "getMessage:  " + item.getMessage().length());
        // The prompt starts with at most the first 12 characters of the message, so substring
        // never runs past the end. For example, a 40-character message gives 12 characters and a
        // 5-character one gives all 5.
        int length = (item.getMessage().length() <= 12) ? item.getMessage().length() : 12;
        UI.showAlert(getContext(),
                null,
                item.getMessage().substring(0, length)+getString(R.string.text_call_delete),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                },
                new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // This DAO comes through OpenHelperManager, while the delete-all path
                            // uses DatabaseHelper.getHelper; both act on DAOCalls rows.
                            Dao<DAOCalls, Integer> callsDao = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class).getDao(DAOCalls.class);
                            Log.log(getClass(), "getIndex:  " + item.getIndex());
                            DeleteBuilder<DAOCalls, Integer> deleteBuilder = callsDao.deleteBuilder();
                            // Matches the allocIndex column against the item's index string, so
                            // every stored row with that allocation index is removed together.
                            // This includes rows that the current filter left out of the list.
                            deleteBuilder.where().eq("allocIndex", item.getIndex());
                            deleteBuilder.delete();
                            reLoad();
                        } catch (SQLException e) {
                            // On failure the stack trace is printed and the list is left
                            // unchanged.
                            e.printStackTrace();
                        }
                    }
                });
    }
}
