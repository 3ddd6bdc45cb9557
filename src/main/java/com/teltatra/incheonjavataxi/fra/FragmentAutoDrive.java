/*
 * Shows an automatically dispatched call, counts down the seconds the driver has to respond, and
 * drives the accept, cancel and navigation steps over packets exchanged with a remote service.
 * newInstance stores the dispatch as a JSON string in the arguments. onCreate reads it back, and
 * onActivityCreated parses it into mAutocmd, fills the passenger address views and starts a
 * one-second timer whose ticks run mTxtCount on the main thread. The CallClient button sends an
 * 0xE2 packet, and an incoming 0xE2 starts an external navigation app toward the passenger.
 * Cancelling, timing out or a server on-drive state goes through CallCancle, which is guarded by
 * isClose, while incoming 0xB3 or 0x35 packets can end in exeCloseFragmentBack returning to
 * FragmentUIMain.
 */
package com.teltatra.incheonjavataxi.fra;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.log.Log;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.teltatra.incheonjavataxi.MainActivity;
import com.teltatra.incheonjavataxi.MyApplication;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.util.UI;
import com.teltatra.incheonjavataxi.util.UTILMap;
import com.brivaza.aidl.service.GPSManager;
import com.brivaza.dao.DAOUser;
import com.brivaza.packet.PKCMD13CB;
import com.brivaza.packet.PKCMD35;
import com.brivaza.packet.PKCMD35CB;
import com.brivaza.packet.PKCMDE2;
import com.brivaza.packet.PRCMDB3;
import com.brivaza.packet.PRCMDB8;
import com.brivaza.packet.data.EnumCarState;
import com.google.gson.Gson;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import util.Logging;
import util.UTILConfig;
import util.UTILString;

/**
 * Packet callbacks (APPOnReceivePacket), the remote sender and the TTS listener come from
 * FragmentRoot or its supertypes; this class adds the countdown, button handling and navigation
 * intents.
 */
public class FragmentAutoDrive extends FragmentRoot implements View.OnClickListener {


    /**
     * Prefixes put in front of the intent action and extra names; they differ from the package
     * names passed to setPackage ("kt.navi" and "com.lguplus.navi").
     */
    private static final String KT_Package = "one.navi.";
    private static final String LG_Package = "com.lguplus.navi.";
    /**
     * Clicks arriving within this many milliseconds of the last accepted click are dropped in
     * onClick.
     */
    private static final long MIN_CLICK_INTERVAL = 2000; // 2초 (millisecond)
    private static final String ACTION_NAVI_EXTERNAL_SERVICE = "action.NAVI_EXTERNAL_SERVICE";
    private static final String ACTION_NAVI_EXTERNAL_EXTRA_KIND = "extra.NAVI_EXTRA_KIND";
    private static final String ACTION_NAVI_EXTERNAL_EXTRA_VALUE = "extra.NAVI_EXTRA_VALUE";
    private static final String ACTION_NAVI_CANCEL = "action.CANCEL_NAVIGATION";

    private static final String ACTION_NAVI_EXIT = "action.EXIT_REQ";//네비종료

    /**
     * Seconds left on the countdown; the negative start value means the timer has not been started
     * yet, so onActivityCreated starts it only while tCnt is still below zero.
     */
    private int tCnt = -39;
    private Handler mHandle;
    private TimerTask timeFist;
    private Timer timer;
    /**
     * Becomes true once CallCancle sends, once the CallClient button is pressed, or when 0xB3
     * arrives; CallCancle sends nothing while it is true, so this fragment sends at most one 0x35
     * cancel.
     */
    private boolean isClose = false;

    final public static String PARAM_CMD = "paramcommand";
    /**
     * JSON of the PRCMDB8 dispatch, parsed again on every onActivityCreated call.
     */
    private String paramCmdStr = "";

    private PRCMDB8 mAutocmd;
    private RelativeLayout auto_layout;
    private TextView
            tvAutoNoti, tvPassengerLocation, tvPassengerDetail;

    public static final String TAG = FragmentAutoDrive.class.getSimpleName();
    private Context mContext;
    private long mLastClickTime;
    /**
     * Set from isNaviInstalled: 0 means no navigation app was found, 2 selects the LG package and
     * prefix, and any other value selects the KT ones.
     */
    private int mTelType = 0; //kt
    /**
     * Four values built in exeBindAlleNavi and sent as the navigation intent's value extra.
     */
    private double[] lgULocation = null;
    /**
     * Becomes 1 after the first doCallMovePosition69 call, so the dispatch announcement is spoken
     * once even if the views are rebuilt.
     */
    private int isTextStep = 0;
    /**
     * Records that the server's 0xB3 cancel arrived, so the 0x35 branch closes without parsing a
     * cancel response.
     */
    private boolean isB3 = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.log(getClass(), "onCreate tCnt " + tCnt);
        mContext = getContext();
        mHandle = new Handler();
        // The stored car state is set to the waiting state as soon as the fragment is created,
        // before any view exists.
        DAOUser.queryUpdateCarState(getActivity(), com.brivaza.packet.data.EnumCarState.CAR_WAIT_LOAD);
        // Without arguments paramCmdStr stays empty and the later JSON parse has nothing to read.
        if (null != getArguments()) {
            paramCmdStr = getArguments().getString(PARAM_CMD);
            Log.log(getClass(), "onCreate paramCmdStr " + paramCmdStr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_autodrive, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //화면회전이 일어났지만 onCreate를 호출할 필요는없다.
        //여기에서 필요한 화면을 구성해 준다....
        Log.log(getClass(), "orientation: " + newConfig.orientation);
        Log.log(getClass(), "orientation tCnt " + tCnt);

        // The layout is rebuilt inside the existing root view instead of recreating the fragment,
        // then onActivityCreated rebinds views and listeners; tCnt is no longer negative, so the
        // timer is not started a second time, and isTextStep keeps the announcement from
        // repeating.
        ViewGroup mFrame = (ViewGroup) getView();
        mFrame.removeAllViewsInLayout();
        mFrame.addView(onCreateView(getActivity().getLayoutInflater(), mFrame, null));
        //여기에서 버튼등을 다시 설정하고 상태를 재개한다....
        onActivityCreated(null);
    }

    /**
     * The dispatch JSON travels in the arguments under PARAM_CMD, so onCreate can read it from the
     * Bundle.
     */
    public static FragmentAutoDrive newInstance(String param) {
        FragmentAutoDrive mFrag = new FragmentAutoDrive();

        Bundle mbundle = new Bundle();
        Log.w(TAG, ("param: " + param));
        mbundle.putString(PARAM_CMD, param);
        mFrag.setArguments(mbundle);
        mFrag.setRetainInstance(false);
        return mFrag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.log(getClass(), "onActivityCreated tCnt " + tCnt);
        // The views are looked up again on each call because onConfigurationChanged replaces the
        // whole view tree.
        auto_layout = (RelativeLayout) getView().findViewById(R.id.auto_layout);
        tvAutoNoti = (TextView) getView().findViewById(R.id.tvAutoNoti);
        tvPassengerLocation = (TextView) getView().findViewById(R.id.tvPassengerLocation);
        tvPassengerDetail = (TextView) getView().findViewById(R.id.tvPassengerDetail);


        UI.bindIdsOnClickEvent(getView(), this, new int[]{
                R.id.btn_CallCancle,
                R.id.btn_CallClient,
        });
        UI.bindTypePaceArray(getView(),
                R.id.btn_CallCancle,
                R.id.btn_CallClient,
                R.id.tvAutoNoti,
                R.id.tvPassengerDetail,
                R.id.tvPassengerLocation);

        try {
            //시간

            if (tCnt < 0) {
                tCnt = MyApplication.cancleSec;
                // The TimerTask runs on the Timer's own thread, so it only posts mTxtCount to
                // mHandle, which onCreate created on the main thread, and the views are touched
                // there.
                timeFist = new TimerTask() {
                    @Override
                    public void run() {
                        mHandle.post(mTxtCount);
                    }
                };
                if (timer == null) {
                    timer = new Timer();
                    // The first tick comes after 100 ms and later ticks come every 1000 ms; the
                    // null check keeps a second Timer from being created.
                    timer.schedule(timeFist, 100, 1000);
                }
            }
            // A parse failure is caught below, which leaves mAutocmd unset and the address views
            // unfilled.
            mAutocmd = new Gson().fromJson(paramCmdStr, PRCMDB8.class);
            doCallMovePosition69(true);
        } catch (Exception e) {
            Log.log(getClass(), "...onCreate err " + e.getMessage());
        }
        RelativeLayout bgAlpha = (RelativeLayout) getView().findViewById(R.id.bg_alpha);

        int step =UTILConfig.getSaveMain_Bright(getContext());
        Log.log(getClass(),"222 step: "+step);
        // Lower saved brightness steps get a darker black overlay: step 0 or below gets alpha bb,
        // step 1 gets 88, step 2 gets 44, and step 3 or above is fully transparent.
        if (step <1) {
            bgAlpha.setBackgroundColor(Color.parseColor("#bb000000"));
        } else if (step < 2) {
            bgAlpha.setBackgroundColor(Color.parseColor("#88000000"));
        }  else if (step < 3) {
            bgAlpha.setBackgroundColor(Color.parseColor("#44000000"));
        } else {
            bgAlpha.setBackgroundColor(Color.parseColor("#00000000"));
        }
    }


    @Override
    public void onClick(View v) {
        // Example: if the last accepted click was at 10,000 ms, a click at 11,500 ms (1,500
        // elapsed) is dropped and one at 12,100 ms is accepted.
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - mLastClickTime;

        // 중복 클릭인 경우
        if (elapsedTime <= MIN_CLICK_INTERVAL) {
            return;
        }
        // Only accepted clicks move the window, so rapid repeated tapping cannot keep extending
        // it.
        mLastClickTime = currentClickTime;
        Log.log(getClass(), "elapsedTime: " + elapsedTime);
        switch (v.getId()) {
            case R.id.btn_CallCancle:
                CallCancle(FraDialogCallCancel.CANCEL_CODE_DRIVER);
                break;
            case R.id.btn_CallClient: {
                // Setting isClose before sending means a later timer expiry or on-drive state no
                // longer sends a cancel for this call.
                isClose = true;
                PKCMDE2 pk = new PKCMDE2();
                // This needs mAutocmd to have been parsed in onActivityCreated.
                pk.setCallIndex(mAutocmd.getAllocindex());
                byte[] dataPacket = pk.composePacketByOder(getContext(), null);
                getRemoteServiceListener().RemoteServiceDirectSend(dataPacket);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // MainActivity.isReport is set here as well as in the 0x35 branch.
        MainActivity.isReport=true;
        if (mHandle != null) {
            mHandle.removeCallbacks(mCloseCount);
            // Passing null clears every pending runnable on this handler, including queued ticks
            // and the delayed mRunnableClose.
            mHandle.removeCallbacksAndMessages(null);
        }
        if (mCloseCount != null) mCloseCount = null;
        try {
            // Cancelling the Timer stops its thread, so no task posts to the handler after
            // destruction.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timeFist != null) {
                timeFist.cancel();
                timeFist = null;
            }
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "Except 84" + e.getMessage());
        }

    }

    //타이머
    private Runnable mTxtCount = new Runnable() {
        @Override
        public void run() {
            // While the fragment has no context the tick retries every 500 ms instead of touching
            // views, and tCnt does not move.
            if (getContext() == null){
                mHandle.postDelayed(mTxtCount, 500);
            }else{
                // Only odd positive counts give the first color, so the background alternates
                // every second.
                if (tCnt % 2 == 1)
                    auto_layout.setBackgroundResource(R.color.bg_frame_wh);
                else
                    auto_layout.setBackgroundResource(R.color.de_font_center);

                String noti = String.format(getString(R.string.text_title_call_auto), tCnt);
                tvAutoNoti.setText(noti);
                tCnt--;
                // Example: starting from 3, the ticks show 3, 2 and 1; after 1 is shown tCnt
                // becomes 0 and the timeout cancel is posted.
                if (tCnt <= 0) {
                    mHandle.post(mCloseCount);
                    // Only the task is cancelled here; the Timer object stays until onDestroy.
                    timeFist.cancel();
                }
            }
        }
    };

    private Runnable mCloseCount = new Runnable() {
        @Override
        public void run() {
            // Cancel code 8 is used for the countdown expiring; CallCancle does nothing if the
            // call was already answered or cancelled.
            CallCancle(8);
        }
    };


    @Override
    public void APPOnReceivePacket(byte cmdOrder, byte[] packetReceive, String jsonString) {
        // Packets arriving after the view is torn down are ignored, because the handlers below
        // touch views and the activity.
        if (getView() == null) {
            return;
        }
        Log.log(getClass(), "AutoDrive : 0x" + String.format("cmdOrder: %02X", cmdOrder));
        Log.log(getClass(), "packetReceive: 0x" + new String(packetReceive));
        Log.log(getClass(), "APPOnReceivePacket [" + cmdOrder + "] jsonString " + jsonString);

        switch (cmdOrder) {
            // The 0xE2 reply starts navigation toward the passenger and then passes the same
            // dispatch JSON to doTAXIRequestAllo.
            case (byte) 0xE2:
                exeBindAlleNavi();
                doTAXIRequestAllo(paramCmdStr);
                break;
            case 0x13://운행상태변경
                DAOUser mDAO = DAOUser.queryActivateUser(getActivity());
                PKCMD13CB mPK13 = new Gson().fromJson(jsonString, PKCMD13CB.class);

                String stateLog = String.format("%s%s",
                        mPK13.getCarstate(),
                        mDAO.getCarState());

                EnumCarState ORG_EnumCarState = EnumCarState.CAR_STATE_DEFAULT;
                EnumCarState SER_EnumCarState = EnumCarState.CAR_STATE_DEFAULT;

                // The local state comes from the active user record and the server state from the
                // packet; both are mapped to enum values by a linear scan and stay
                // CAR_STATE_DEFAULT when no code matches.
                int ORGState = mDAO.getCarState();
                byte SERState = mPK13.getCarstate();

                for (EnumCarState mEnum : EnumCarState.values()) {
                    if (mEnum.getCode() == ORGState) {
                        ORG_EnumCarState = mEnum;
                        break;
                    }
                }
                for (EnumCarState mEnum : EnumCarState.values()) {
                    if (mEnum.getCode() == SERState) {
                        SER_EnumCarState = mEnum;
                        break;
                    }
                }
                Logging.TraceLog(getClass(), "0x13 Auto 내상태 [" + ORG_EnumCarState + "]" +
                        "\t서버상태 [.." + SER_EnumCarState + "]");

                // When the server already reports driving, cancel code 9 is sent, unless isClose
                // is already set.
                if (SER_EnumCarState.getCode() == EnumCarState.CAR_STATE_ONDRIVE.getCode()) {
                    CallCancle(9);
                }
                break;
            // This case has no break, so after its own work it continues into the 0x35 handling,
            // where isB3 now schedules the close.
            case (byte) 0xB3:
                isB3 = true;
                isClose = true;
                try {
                    Log.log(getClass(), "...0xB3  배차취소요청(서버 -> 단말) ");
                    PRCMDB3 prcmdb3 = new Gson().fromJson(jsonString, PRCMDB3.class);
                    // The spoken message, the temporary car state, the toast and the navigation
                    // exit happen only when a cancel message is present; isB3 and isClose are set
                    // either way.
                    if (prcmdb3.getCancelMessage() != null) {
                        String cancelMessage = UTILString.getStringEUCKR(prcmdb3.getCancelMessage());
                        getmListener().OnFragmentTTSSpeak(cancelMessage);
                        DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);//임시차령
                        UI.toast(getActivity(), cancelMessage);
                        exitOneNavi();
                    }
                } catch (Exception e) {
                    Logging.TraceLog(getClass(), "...0xB3 배차취소요청(서버 -> 단말) 오류" + e.getMessage());
                }
            // Reached either directly from a 0x35 reply or by continuing from 0xB3.
            case 0x35://배차취소응답
                Log.log(getClass(), "AutoDrive : " + "0x35");
                MainActivity.isReport = true;
                UTILConfig.bringBackForeGroundPower(getActivity());//포그라운드 전환시도
                // The 500 ms delay posts the close through mHandle, so onDestroy's
                // removeCallbacksAndMessages can still drop it.
                if (isB3) {
                    mHandle.postDelayed(mRunnableClose, 500);
                } else {
                    try {
                        Log.log(getClass(), "...0xB3  배차취소요청(서버 -> 단말) ");
                        PKCMD35 mPK35 = new Gson().fromJson(jsonString, PKCMD35.class);
                        Log.log(getClass(), "AutoDrive : " + "getErrCode: " + mPK35.getErrCode());
                        Log.log(getClass(), "AutoDrive : " + "getOrderCode: " + mPK35.getOrderCode());

                        // The same JSON is parsed as both PKCMD35 and PKCMD35CB; the first parse
                        // only feeds logging, and the PKCMD35CB error code decides what happens
                        // next.
                        PKCMD35CB mPK35CB = new Gson().fromJson(jsonString, PKCMD35CB.class);
                        Log.log(getClass(), "AutoDrive : " + "cmdc getErrCode: " + mPK35CB.getErrCode());
                        Log.log(getClass(), "AutoDrive : " + "cmdc getOrderCode: " + mPK35CB.getOrderCode());
                        UI.toast(getActivity(), "배차 취소 응답: " + mPK35CB.getErrCode());
                        // Error code 51 closes the fragment; any other code reruns
                        // doTAXIRequestAllo with the original dispatch JSON.
                        if (mPK35CB.getErrCode() == 51) {
                            mHandle.postDelayed(mRunnableClose, 500);
                        } else {
                            doTAXIRequestAllo(paramCmdStr);
                        }
                    } catch (Exception e) {
                        Logging.TraceLog(getClass(), "...0xB3 배차취소요청(서버 -> 단말) 오류" + e.getMessage());
                    }
                }
            // The 0x35 case also has no break and ends here, where nothing more is done.
            default:
                break;
        }
    }

    /**
     * Returns 0 when neither app is installed, 1 for package kt.navi and 2 for com.lguplus.navi.
     * If both are installed, whichever the package list returns later wins. A result of 0 also
     * opens a dialog offering a Play Store search.
     */
    private int isNaviInstalled(){
        int telType = 0;//에러
        List<PackageInfo> packages;
        PackageManager pm = getActivity().getPackageManager();
        // The loop below does not stop at the first match, so every installed package is checked.
        packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);

        for (int i = 0; i < packages.size(); i++) {
            String appname = packages.get(i).packageName;
            if(appname.equalsIgnoreCase("kt.navi")){
                Log.w(TAG,"appname: "+appname);
                telType = 1;
            }else if(appname.equalsIgnoreCase("com.lguplus.navi")){
                Log.w(TAG,"appname: "+appname);
                telType = 2;
            }
        }
        if(telType == 0){
            Logging.TraceLog(getClass(),"!!! Navigation Not Install !!!");
            // 설치 여부를 묻는 Alert Dialog
            AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
            dlg.setMessage("원내비를  설치하시겠습니까?")
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent linkintent = new Intent(Intent.ACTION_VIEW);
                            // Runs only if the driver confirms the dialog; startActivity is called
                            // on the fragment, which needs it to still be attached.
                            linkintent.setData(Uri.parse("https://play.google.com/store/search?q=원내비"));
                            startActivity(linkintent);
                        }
                    })
                    .show();
        }else{
            Logging.TraceLog(getClass(),"~~~ Navigation Installed ~~~");
        }
        return telType;
    }

    //이올네비 붙이기
    private void exeBindAlleNavi() {

        // isNaviInstalled also shows the install dialog when it returns 0, and then no intent is
        // sent.
        mTelType = isNaviInstalled();
        Logging.TraceLog(getClass(),"isNaviInstalled(): "+mTelType);
        if(mTelType == 0) return;
        try {
            GPSManager gpsManager = GPSManager.newInstance(getActivity());

            // The dispatch coordinates are converted by UTILMap before going into the intent; the
            // log below labels latitude as xxx and longitude as yyy.
            double passengerLatitude = UTILMap.getCoordBesellToWGS84Double(mAutocmd.getLatitude());
            double passengerLongitude = UTILMap.getCoordBesellToWGS84Double(mAutocmd.getLongitude());
            Log.log(getClass(), "승객위치..xxx " + passengerLatitude + "\t..yyy " + passengerLongitude);
            // Order matters: current longitude and latitude first, then the passenger's longitude
            // (passengerLongitude) and latitude (passengerLatitude).
            lgULocation = new double[]{gpsManager.getLongitude(), gpsManager.getLatitude(), passengerLongitude, passengerLatitude};

            Logging.TraceLog(getClass(), "좌표: xxx: " + passengerLatitude + " yyy: " + passengerLongitude);
            // mTelType and lgULocation are set on the calling thread before execute, and the
            // background task only reads them.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Intent it = new Intent();
                    String naviPackage = "";
                    if(mTelType == 2){
                        naviPackage = LG_Package;
                        it.setPackage("com.lguplus.navi");
                        Logging.TraceLog(getClass(), "LGT Navi Play");
                    }else{
                        naviPackage = KT_Package;
                        it.setPackage("kt.navi");
                        Logging.TraceLog(getClass(), "KT(SKT) Navi Play");
                    }
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets the intent also reach an
                    // app that has never been launched or was force-stopped. The action and extras
                    // are prefixed with "one.navi." for type 1 and "com.lguplus.navi." for type 2.
                    it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    it.setAction(naviPackage + "action.NAVI_EXTERNAL_SERVICE");
                    it.putExtra(naviPackage + "extra.NAVI_EXTRA_KIND", "lonlat");
                    it.putExtra(naviPackage + "extra.NAVI_EXTRA_VALUE", lgULocation);
                    Logging.TraceLog(getClass(), "!!! Navi Play !!!");
                    try {
                        // If no activity accepts the intent, the same intent is sent as a
                        // broadcast instead.
                        mContext.startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        Logging.TraceLog(getClass(), "원내비 호출시 실행이 안될수도 있다고 한다 ㅠ " + e.getMessage());
                        mContext.sendBroadcast(it);
                    } finally {
                        // This sits in finally, so the announcement is spoken after either the
                        // activity start or the broadcast fallback.
                        if (getmListener() != null ) {
                            String noti_text = "내비게이션을 실행합니다.";
                            String speech = String.format("%s ", noti_text);
                            getmListener().OnFragmentTTSSpeak(speech);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {

                }
            }.execute(null, null, null);
        } catch (Exception e) {

            Logging.TraceLog(getClass(), "exeBindAlleNavi exception " + e.getMessage());
        }
    }

    /**
     * This works like exeBindAlleNavi but sends the EXIT_REQ action with no extras, and it can
     * also show the install dialog when neither app is found.
     */
    private void exitOneNavi() {
        mTelType = isNaviInstalled();
        Logging.TraceLog(getClass(),"isNaviInstalled(): "+mTelType);
        if(mTelType == 0) return;
                       new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        Intent it = new Intent();
                        String naviPackage = "";
                        if(mTelType == 2){
                            naviPackage = LG_Package;
                            it.setPackage("com.lguplus.navi");
                            Logging.TraceLog(getClass(), "LGT Navi EXIT");
                        }else{
                            naviPackage = KT_Package;
                            it.setPackage("kt.navi");
                            Logging.TraceLog(getClass(), "KT(SKT) Navi EXIT");
                        }
                        it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        it.setAction(naviPackage + "action.EXIT_REQ");
                        try {
                            mContext.startActivity(it);
                        } catch (ActivityNotFoundException e) {
                            mContext.sendBroadcast(it);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {

                    }
                }.execute(null, null, null);
    }


    // 승객위치, 상세위치 텍스트뷰에 적용
    private void doCallMovePosition69(boolean isTTS) {
        // Example: a call place "A" and a call address "B" give "A\nB" on the location view; an
        // empty call place leaves just "B".
        String placeCustomer = "";
        String placeDetail = "";

        if (mAutocmd.getPassengerCallAddress() != null) {
            placeCustomer = UTILString.getStringEUCKR(mAutocmd.getPassengerCallAddress());
        }
        if (mAutocmd.getCallplace() != null) {
            Log.log(getClass()," UTILString.getStringEUCKx67x68x69(mAutocmd.getCallplace() "+ UTILString.getStringEUCKx67x68x69(mAutocmd.getCallplace()));
            String callPlace = UTILString.getStringEUCKx67x68x69(mAutocmd.getCallplace());
            if (callPlace != null && !TextUtils.isEmpty(callPlace)) {
                placeCustomer = String.format("%s\n%s", callPlace, placeCustomer);
            }
        }
        if (mAutocmd.getPlaceDetail() != null) {
            placeDetail = UTILString.getStringEUCKx67x68x69(mAutocmd.getPlaceDetail());
            Log.log(getClass(),".mAutocmdB7.getCallplace "+placeDetail);
        }
        Log.log(getClass(), "AutoDrive placeCustomer: " + placeCustomer);
        Log.log(getClass(), "AutoDrive placeDetail: " + placeDetail);
        tvPassengerLocation.setText(placeCustomer);
        tvPassengerDetail.setText(placeDetail);


        // The announcement needs isTTS and a first call; the isTextStep flag below blocks later
        // calls, such as the one made after a rotation.
        if (isTTS && isTextStep == 0) {
            try{
            String speek = "자동배차 당첨되었습니다. 고객 위치를 확인 후에 이동해 주시기 바랍니다.";
                getmListener().OnFragmentTTSSpeak(speek);
            }catch (Exception e){
                Log.log(getClass(),".0xB8. 배차당첨.....Err."+e.getMessage());
            }
        }
        isTextStep = 1;
    }

    //배차취소요청 0x35
    private void CallCancle(final int cancelCode) {
        // Every cancel path goes through here, so the isClose guard limits this fragment to a
        // single 0x35 request.
        Log.log(getClass(), "CallCancle: ");
        if (isClose) return;
        isClose = true;
        PKCMD35 mCancle = new PKCMD35();
        // The cancel is keyed by the allocation index from the parsed dispatch, so mAutocmd must
        // be set.
        mCancle.setAllocindex(mAutocmd.getAllocindex());
        mCancle.setCancelcode(cancelCode);
        Log.log(getClass(), "..mAutocmd.getAllocindex() " + mAutocmd.getAllocindex());
        byte[] dataPacket = mCancle.composePacketByOder(getActivity(), null);
        Log.log(getClass(), "data: " + dataPacket );
        getRemoteServiceListener().RemoteServiceDirectSend(dataPacket);

    }

    /**
     * Posted with a 500 ms delay from the 0xB3 and 0x35 handling instead of closing inside the
     * packet callback.
     */
    private Runnable mRunnableClose = new Runnable() {
        @Override
        public void run() {
            exeCloseFragmentBack();
        }
    };

    private void exeCloseFragmentBack() {
        Logging.TraceLog(getClass(), "KAUTO ....exeCloseFragmentBack()...");
        // The car state is set to the temporary state before the fragments change.
        DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Any FragmentUIMain found under its simple class name is removed and the back stack
            // popped before a fresh instance is added.
            Fragment prev = fm.findFragmentByTag(FragmentUIMain.class.getSimpleName());
            Log.log(getClass(), "prev: " + prev);
            if (null != prev) {
                ft.remove(prev);
                // commitAllowingStateLoss lets the transaction commit even after the activity
                // saved its state, such as when the app is in the background, where a plain commit
                // would throw.
                ft.commitAllowingStateLoss();
                fm.popBackStack();
            }
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The container gets a new FragmentUIMain tagged with its full class name.
            fragmentManager.beginTransaction().replace(
                    R.id.container,
                    FragmentUIMain.newInstance(),
                    FragmentUIMain.class.getName()).commitAllowingStateLoss();
            Log.log(getClass(), "..백그라운드로 가서 콜을 받고/혹은 폰락을 걸고 콜을 받고 백그라운드에서 Fragment전환이 허용되지 않기 때문에해당 MainActivity를 새로 띄운다..");
        } catch (Exception e) {
            Log.log(getClass(), "닫기 오류: " + e.getMessage());
            Logging.TraceLog(getClass(), "닫기 오류: " + e.getMessage());
            // If the transaction throws, for example because getActivity() is null, the listener
            // is asked to handle going back instead.
            if (getmListener() != null) getmListener().OnFragmentOnBackPressString();
        }
    }

}
