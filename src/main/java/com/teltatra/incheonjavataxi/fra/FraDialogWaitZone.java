/*
 * Lets a driver pick a wait zone and queue in it, step by step as server replies arrive. On start
 * it sends PKCMD39 with the driver id and app version. The 0x39 reply is stored in config, and if
 * waiting is available PKCMD42 is sent. The 0x42 reply and the stored 0x39 JSON feed
 * LoadSqlWaitZone, whose result fills the list. The request button sends PKCMD40 with the checked
 * row index and stores that zone in default shared preferences. A 0x40 reply with a positive wait
 * number adds it to the stored zone, sets the car state to CAR_WAIT, sends PKCMD31 and closes; the
 * cancel button sends PKCMD41.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.log.Log;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.loader.content.Loader;

import com.teltatra.incheonjavataxi.MyApplication;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.adapter.AdapterWaitZone;
import com.teltatra.incheonjavataxi.item.ENUICallCmd;
import com.teltatra.incheonjavataxi.item.ItemWaitZone;
import com.teltatra.incheonjavataxi.loader.LoadSqlWaitZone;
import com.teltatra.incheonjavataxi.util.UI;
import com.brivaza.dao.DAOUser;
import com.brivaza.packet.PKCMD31;
import com.brivaza.packet.PKCMD39;
import com.brivaza.packet.PKCMD39CB;
import com.brivaza.packet.PKCMD40;
import com.brivaza.packet.PKCMD40CB;
import com.brivaza.packet.PKCMD41;
import com.brivaza.packet.PKCMD42;
import com.brivaza.packet.PKCMD42CB;
import com.brivaza.packet.data.EnumCarState;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import util.Logging;
import util.UTILConfig;

/**
 * Row clicks do nothing here; the checked row is read only when the request button is pressed.
 */
public class FraDialogWaitZone extends FragmentDRoot implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Read only in onCreate; newInstance sets no arguments, so the default dialog mode stays
     * unless a caller adds them.
     */
    private static final String ARG_SHOW_AS_DIALOG = "ARG_SHOW_AS_DIALOG";

    ListView listviewWait;

    /**
     * Filled only by the loader callback in doLoadList; its row positions are the indexes sent as
     * the wait code and used to pick the zone to store.
     */
    AdapterWaitZone mAdaper;
    /**
     * Active user, read again in setWaitData and doReqeustCallWait; the 0x39 branch sends PKCMD42
     * only when it is non-null.
     */
    DAOUser daoUser;

    /**
     * Sets the no-title style only; no argument bundle is attached here.
     */
    public static FraDialogWaitZone newInstance() {

        FraDialogWaitZone fragment = new FraDialogWaitZone();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            setShowsDialog(args.getBoolean(ARG_SHOW_AS_DIALOG, true));
        }

        // Keeps this instance, including mAdaper and daoUser, when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_waitzone, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Shows the dialog again under the same tag after a configuration change; an
        // IllegalStateException from either call is swallowed.
        try {
            this.dismiss();
            show(getFragmentManager(), this.getTag());
        } catch (IllegalStateException ignore) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setWaitData reads getView(), so it runs here, once the view exists.
        setWaitData();
    }

    /**
     * Binds the views and the list, shows the no-data text until rows arrive, then starts the
     * exchange by sending PKCMD39; any exception, including a failed send, is only logged and the
     * dialog stays open with an empty list.
     */
    private void setWaitData() {
        mAdaper = new AdapterWaitZone(getActivity());
        UI.bindTypePaceArray(getView(), R.id.textViewTitle);
        UI.bindIdsOnClickEvent(getView(), this, R.id.buttonPopClose);

        UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_title_wait_zone));

        UI.bindTypePaceArray(getView(), R.id.textViewZoneCount, R.id.textViewZoneName);

        listviewWait = (ListView) getView().findViewById(R.id.listviewWait);
        listviewWait.setAdapter(mAdaper);
        // Single choice mode is what lets getCheckedItemPosition in onClick return the tapped row,
        // or a negative value when none is checked.
        listviewWait.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listviewWait.setOnItemClickListener(this);
        listviewWait.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                listviewWait.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        UI.bindOnClickEvent(getView(), R.id.buttonWaitCallCancel, this);
        UI.bindOnClickEvent(getView(), R.id.buttonWaitCallReq, this);

        UI.bindOnClickEvent(getView(), R.id.buttonPopClose, this);
        UI.bindViewVisibility(getView(), R.id.textViewNoData, View.VISIBLE);
        UI.bindTypePaceArray(getView(), R.id.textViewNoData, R.id.textViewTitleWaitPop);

        try {
            daoUser = DAOUser.queryActivateUser(getActivity());
            if (daoUser != null) {
                PKCMD39 cmd = new PKCMD39();
                cmd.setDriverId(daoUser.getDriverId());

                // APP Version
                var strAppVersion = "";
                // Joins the app version name and the SDK level with an underscore.
                strAppVersion = MyApplication.getAppVersionName(getContext()) + "_" + Build.VERSION.SDK_INT;
                var hashArgs = new HashMap<String, Object>();
                hashArgs.put("APP_VER", strAppVersion);

                // composePacketByOder builds the bytes from the command and the extra map; only
                // PKCMD39 gets a map, the other commands in this class pass null.
                byte[] param = cmd.composePacketByOder(getActivity(), hashArgs);
                getRemoteServiceListener().RemoteServiceDirectSend(param);
                Logging.TraceLog(getClass(), "[send39] DriverID = " + daoUser.getDriverId());
            }

        } catch (Exception e) {
            Log.log(getClass(), "..err " + e.getMessage());
            Log.log(getClass(), "daoUser= " + daoUser);
        }
    }

    /**
     * Called from the 0x42 branch with the 0x42 reply JSON and the stored 0x39 JSON; the no-data
     * text is hidden while the load runs.
     */
    private void doLoadList(String staticCode, String staticName) {
        Log.log(getClass(), "....do load대기존 리스트 요청하기..디비에서 가져오가ㅣ...");

        UI.bindViewVisibility(getView(), R.id.textViewNoData, View.GONE);
        LoadSqlWaitZone loadSqlWaitZone = new LoadSqlWaitZone(getActivity(), staticCode, staticName);
        // The listener id is fixed at 0; results come back through this callback after forceLoad.
        loadSqlWaitZone.registerListener(0, new Loader.OnLoadCompleteListener<List<ItemWaitZone>>() {

            @Override
            public void onLoadComplete(Loader<List<ItemWaitZone>> loader, List<ItemWaitZone> listWaitZone) {
                // A non-empty result replaces all rows and selects the first; a null or empty one
                // shows the no-data text and a toast but leaves earlier rows in the adapter.
                if (listWaitZone != null && listWaitZone.size() > 0) {
                    mAdaper.clear();
                    for (ItemWaitZone zone : listWaitZone) {
                        Log.log(getClass(), " key " + zone.getName() + "\tcount " + zone.getCount());
                        mAdaper.add(zone);
                    }
                    listviewWait.setSelection(0);
                    mAdaper.notifyDataSetChanged();

                } else {
                    UI.bindViewVisibility(getView(), R.id.textViewNoData, View.VISIBLE);
                    UI.showToast(getActivity(), getString(R.string.text_waitzone_no_data));
                }
            }
        });

        loadSqlWaitZone.forceLoad();
    }

    /**
     * Handles replies 0x39, 0x42 and 0x40, which arrive as 39, then 42, then 40 after a request;
     * any other command is ignored.
     */
    @Override
    public void APPOnReceivePacket(byte command, byte[] packetBuffer, String jsonString) {
        switch (command) {
            case 0x39:
                try {
                    // A parse or send error in this branch is logged and ends the branch.
                    PKCMD39CB cmd39cb = new Gson().fromJson(jsonString, PKCMD39CB.class);
                    Logging.TraceLog(getClass(), "[recv39] jsonString = " + jsonString);

                    // ONCONFIG 설정에 저장하고 **
                    UTILConfig.ONConfSaveDataJsonStringByClassName(getActivity(), PKCMD39CB.class, jsonString);

                    // 기본 비가용시 기사 디비가 비었다 대기존이 없습니다. 토스트 **
                    if (cmd39cb.getAllocwaitavable() == 0) {
                        UI.showToast(getActivity(), getString(R.string.text_waitzone_no_data));
                        return;
                    }

                    // 정상이면 디비 가져오기 보냅니다 **
                    if (daoUser != null) {
                        // Asks for the zone data; its reply arrives as 0x42.
                        PKCMD42 cmd42 = new PKCMD42();
                        cmd42.setDriverId(daoUser.getDriverId());
                        byte[] sendParam = cmd42.composePacketByOder(getActivity(), null);
                        getRemoteServiceListener().RemoteServiceDirectSend(sendParam);
                        Logging.TraceLog(getClass(), "[send42] DriverID = " + daoUser.getDriverId());
                    }

                } catch (Exception e) {
                    Logging.TraceLog(this.getClass(), "Except " + e.getMessage());
                }
                break;


            case 0x40: {

                Log.log(getClass(), "  대기요청 결과      전문 " + jsonString);
                try {
                    PKCMD40CB cmd40cb = new Gson().fromJson(jsonString, PKCMD40CB.class);
                    // A positive wait number means the request was accepted; zero or less shows
                    // the out-of-area toast and keeps the dialog open.
                    if (cmd40cb.getAllicwaitnumber() > 0) {
                        // 대기요청 성공시 **
                        ItemWaitZone zone = OnGetSelectedWaitZone(getActivity());
                        // Relies on the zone stored by doReqeustCallWait before PKCMD40 was sent.
                        // The wait number is added and the zone stored again; without a stored
                        // zone the accepted wait still goes on below.
                        if (zone != null) {
                            zone.setAllocWaitNumber(cmd40cb.getAllicwaitnumber());
                            OnSaveWaitZoneInfo(getActivity(), zone);
                        }
                        // This local shadows the field; it holds the user returned after the state
                        // update, which the send31 log prints.
                        DAOUser daoUser = DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_WAIT);

                        // 콜 가능 정보를 서버로 보냅니다 **
                        PKCMD31 cmd31 = new PKCMD31();

                        MyApplication app = (MyApplication) getActivity().getApplicationContext();
                        byte[] sendParam = cmd31.composePacketByOder(getActivity(), null);
                        getRemoteServiceListener().RemoteServiceDirectSend(sendParam);
                        Logging.TraceLog(this.getClass(), "[send31] user = " + daoUser);

                        UI.showToast(getActivity(), "", "대기콜 성공했습니다 [" + cmd40cb.getAllicwaitnumber() + "]", Toast.LENGTH_LONG);
                        // Closing only on success lets the driver choose another zone after a
                        // refusal.
                        dismiss();

                    } else {
                        // 대기요청 불가 상태입니다 **
                        UI.showToast(getActivity(), "", "현재 기사님의 위치가 해당 지역을 벗어나 있습니다.\n해당 지역으로 이동하여 다시 신청 하여 주시기 바랍니다", Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                }

            }
            break;


            case 0x42: {
                try {
                    PKCMD42CB cmd42CB = new Gson().fromJson(jsonString, PKCMD42CB.class);
                    Log.log(getClass(), "0x42 jsonString" + jsonString);
                    Log.log(getClass(), "cmd.getSizeofallocNumber()" + cmd42CB.getSizeofallocNumber());
                    Log.log(getClass(), "cmd.getAllocNumber()" + Arrays.toString(cmd42CB.getAllocNumber()));

                    // Reads back the 0x39 reply saved by the first branch, so 0x39 must be handled
                    // before 0x42 for this to be the current value.
                    String stored39Json = UTILConfig.ONConfGetDataJsonStringByClassName(getActivity(), PKCMD39CB.class);
                    // The whole 0x42 JSON goes in as the code argument and the stored 0x39 JSON as
                    // the name argument.
                    doLoadList(jsonString, stored39Json);

                } catch (Exception e) {
                    Log.log(getClass(), "err " + e.getMessage());
                }
            }
            break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.buttonWaitCallCancel:
                doReqeustCallWaitCancel();
                break;

            case R.id.buttonWaitCallReq:
                // When nothing is checked the position is negative, and doReqeustCallWait stops
                // with a toast.
                doReqeustCallWait(listviewWait.getCheckedItemPosition());
                break;

            case R.id.buttonPopClose:
                dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Requires a checked row and a center code other than 99, then sends PKCMD40 and stores that
     * row's zone so the 0x40 reply can add its wait number.
     */
    private void doReqeustCallWait(int position) {
        if (position < 0) {
            UI.showToast(getActivity(), getString(R.string.text_title_wait_zone_need_select));
            return;
        }

        // 대기 서비스 레벨 이용 권한 체크 하기 **
        try {
            // A null user skips the center check, and an exception here is only logged; in both
            // cases the request still goes out.
            daoUser = DAOUser.queryActivateUser(getActivity());
            if (daoUser != null) {
                // trim() lets a padded code such as " 99" still match.
                String center = daoUser.getCenterCode().trim();
                if (center.equalsIgnoreCase("99")) {
                    UI.showToast(getActivity(), getString(R.string.text_waitzone_not_service_user));
                    return;
                }
            }
        } catch (Exception e) {
            Logging.TraceLog(this.getClass(), "Except " + e.getMessage());
        }


        Log.log(getClass(), "...대기요청 index" + position);
        try {

            PKCMD40 cmd40 = new PKCMD40();
            // The row index itself is the wait code, so row 2 is sent as 2, narrowed to one byte.
            cmd40.setAllocwiatcode((byte) (position));

            byte[] sendParam = cmd40.composePacketByOder(getActivity(), null);
            getRemoteServiceListener().RemoteServiceDirectSend(sendParam);
            Logging.TraceLog(this.getClass(), "[send40]  ");

            // Stored after the send in the same try, so if the send throws no zone is stored.
            ItemWaitZone zone = mAdaper.getItem(position);
            if (zone != null) {
                OnSaveWaitZoneInfo(getActivity(), zone);
            }

        } catch (Exception e) {
            Log.log(getClass(), "...대기요청 오류 " + e.getMessage());
        }
    }

    /**
     * Reads back the zone kept under the key ItemWaitZone in default preferences; a parse error
     * gives null.
     */
    public static ItemWaitZone OnGetSelectedWaitZone(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonData = prefs.getString("ItemWaitZone", "");
        try {
            return new Gson().fromJson(jsonData, ItemWaitZone.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the single ItemWaitZone entry, so only the latest zone is kept; if serialising
     * throws, an empty string is stored.
     */
    public static void OnSaveWaitZoneInfo(Context context, ItemWaitZone zone) {
        String json = "";
        try {
            json = new Gson().toJson(zone);
        } catch (Exception e) {
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("ItemWaitZone", json);
        // commit writes to storage before returning.
        editor.commit();
    }

    /**
     * Sends PKCMD41 with no arguments and leaves the dialog open; APPOnReceivePacket has no 0x41
     * case.
     */
    private void doReqeustCallWaitCancel() {

        Log.log(getClass(), "...대기취소");
        try {

            PKCMD41 cmd41 = new PKCMD41();
            byte[] sendParam = cmd41.composePacketByOder(getActivity(), null);
            getRemoteServiceListener().RemoteServiceDirectSend(sendParam);
            Logging.TraceLog(this.getClass(), "[send41]");

        } catch (Exception e) {
            Log.log(getClass(), "...대기요청 오류 " + e.getMessage());
        }
    }

    /**
     * No follow-up action is asked for when this dialog closes.
     */
    @Override
    public ENUICallCmd getDialogDissmissActionCmd() {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }
}
