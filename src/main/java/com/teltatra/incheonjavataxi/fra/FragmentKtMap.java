/*
 * Runs the screen a taxi driver sees once a call has been allocated. It starts from the allocation
 * JSON passed in the arguments, shows the pickup place, and sends the driver's pickup and drop-off
 * reports as packets through the remote service listener. It reacts to server packets that sync
 * the car state, confirm boarding or drop-off, cancel the call, report a call failure or answer a
 * phone-call request. MyApplication.mCallStep carries the phase and decides which layout
 * onActivityCreated builds: 0 is waiting for the passenger, 2 is driving and 3 is dropped off.
 * Every path that ends the call posts mRunnableClose, which swaps this fragment for the main
 * screen.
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
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.teltatra.incheonjavataxi.ActivityRoot;
import com.teltatra.incheonjavataxi.MyApplication;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.inter.EVTOnDialogListener;
import com.teltatra.incheonjavataxi.item.ENRecogGroup;
import com.teltatra.incheonjavataxi.item.ENRecogNation;
import com.teltatra.incheonjavataxi.item.ENUICallCmd;
import com.teltatra.incheonjavataxi.util.UI;
import com.teltatra.incheonjavataxi.util.UTILMap;
import com.brivaza.aidl.service.GPSManager;
import com.brivaza.dao.DAOUser;
import com.brivaza.packet.PKCMD13CB;
import com.brivaza.packet.PKCMD31;
import com.brivaza.packet.PKCMD33;
import com.brivaza.packet.PKCMD34;
import com.brivaza.packet.PKCMD77;
import com.brivaza.packet.PKCMD77CB;
import com.brivaza.packet.PKCMDE2;
import com.brivaza.packet.PRCMD69;
import com.brivaza.packet.PRCMDB3;
import com.brivaza.packet.PRCMDB8;
import com.brivaza.packet.data.ENUiSate;
import com.brivaza.packet.data.EnumCarState;
import com.brivaza.packet.data.ItemSateRoot;
import com.google.gson.Gson;

import java.util.List;
import java.util.Stack;
import java.util.Timer;

import util.Logging;
import util.UTILConfig;
import util.UTILString;

/**
 * Serves as its own click listener, as the listener for the dialogs it opens and for the child
 * message list, so all dialog results and view clicks arrive back in this class.
 */
public class FragmentKtMap extends FragmentRoot implements View.OnClickListener, EVTOnDialogListener, FraDialogConfirm.FraDialogEventListener, FragmentMsgList.OnMsgListCloseListener {

    public static final String TAG = "FragmentKtMap";
    /**
     * Bundle key under which newInstance stores the allocation JSON and onCreate reads it back.
     */
    public static final String PARAM_CMD = "paramcommand";

    private FraDialogLoadingMSG fraDialogLoadingMSG;
    /**
     * Set to 0xB8 in onCreate when the argument JSON carries that order code.
     */
    private byte mCmdOrder = 0;
    private LinearLayout linearLayout;
    /**
     * JSON of the current allocation. It starts as the fragment argument, is replaced whenever a
     * 0xB8 packet arrives, and is handed to the cancel, failure and rating dialogs.
     */
    private String paramCmdStr = "";
    private Context mContext;

    /**
     * Parsed allocation that supplies the allocation index, client number and coordinates. It
     * stays null until onCreate parses a 0xB8 argument or a 0xB8 packet arrives. Most readers
     * dereference it inside a try block, so a null here usually ends up as a logged exception.
     */
    private PRCMDB8 orderSuccess = null;
    private Timer mTimer = null;
    /**
     * Uptime in milliseconds of the last click that onClick accepted, used for its 2000 ms
     * debounce.
     */
    private long mLastClickTime;

    private static final long MIN_CLICK_INTERVAL = 2000;
    /**
     * Message code that mHANDLER turns into a close of the screen.
     */
    private static final int EVT_CLOSE = 0xff01;

    /**
     * Navigation app found by isNaviInstalled: 0 for none, 1 or 2 for one of the two packages it
     * looks for. The launch and exit tasks pick the package and action prefix from it.
     */
    private int mTelType = 0;//콜옵션 내비

    private final int STATE_CALL_ACCEPT = 0;
    private final int STATE_CALL_ONDRIVE = 1;
    private final int STATE_CALL_ONDRIVE_NODESTION = 2;
    /**
     * Flipper page last requested through exeMoveFlipPosition: 0 while waiting for the passenger,
     * 1 while driving.
     */
    private int STATE_STEP = 0;

    /**
     * Codes handled in APPOnHandlerEvent. EVT_STEP2_WAIT_REPUTATION is sent after a drop-off to
     * open the rating dialog and close the screen.
     */
    private final int EVT_STEP2_WAIT_ALLCATION = 0xff00;
    private final int EVT_STEP2_WAIT_ALLCATION_SUCCESS = 0xff01;
    private final int EVT_STEP2_WAIT_REPUTATION = 0xff02;
    private final int EVT_STEP_TIMEOUT_CLOSE = 0xff03;

    /**
     * Empty public constructor, which the fragment framework needs to recreate the fragment;
     * arguments come only through newInstance.
     */
    public FragmentKtMap() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework, or onConfigurationChanged, adds the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_ktmap, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the screen in place instead of letting the activity recreate it. The old child
        // views are dropped, a fresh layout is inflated into the same root, and
        // onActivityCreated(null) rebinds clicks and text for the current mCallStep. Because the
        // bundle is null, the hidden message list fragment is also replaced with a new one.
        super.onConfigurationChanged(newConfig);

        Log.w(TAG, "orientation: " + newConfig.orientation);
        ViewGroup view = (ViewGroup) getView();
        view.removeAllViewsInLayout();
        view.addView(onCreateView(getActivity().getLayoutInflater(), view, null));

        onActivityCreated(null);
    }

    /**
     * Builds the fragment with the allocation JSON as its only argument. Instance retention is
     * off, so a recreated fragment reads the JSON again from its arguments.
     */
    public static FragmentKtMap newInstance(String cmd) {
        FragmentKtMap newInstance = new FragmentKtMap();
        Bundle b = new Bundle();
        Log.w(TAG, "param: " + cmd);
        b.putString(PARAM_CMD, cmd);

        newInstance.setArguments(b);
        newInstance.setRetainInstance(false);

        return newInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each new instance starts a fresh call: the step goes back to 0 (waiting for the
        // passenger), the announcement flag is cleared and the stored car state is set to
        // waiting-to-load.
        super.onCreate(savedInstanceState);
        mContext = getContext();
        MyApplication.mCallStep = 0;
        isTextStep = 0;

        DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_WAIT_LOAD);

        // A null or unparsable argument leaves paramCmdStr as it is and orderSuccess null, because
        // the exception is caught and logged.
        if (getArguments() != null) {
            paramCmdStr = getArguments().getString(PARAM_CMD);

            Log.log(getClass(), "onCreate paramCmdStr " + paramCmdStr);

            try {
                // The JSON is first read as PRCMD69 only to get its order code. The full PRCMDB8
                // parse happens only when that code is 0xB8. For a null string Gson returns null,
                // and the following call fails into the catch.
                PRCMD69 prcmd69 = new Gson().fromJson(paramCmdStr, PRCMD69.class);
                if (prcmd69.getOrderCode() == (byte) 0xB8) {
                    Log.log(getClass(), "...0xB8 새로 들어왔습니다..");
                    mCmdOrder = (byte) 0xB8;
                    orderSuccess = new Gson().fromJson(paramCmdStr, PRCMDB8.class);
                }
            } catch (Exception e) {
                Log.log(getClass(), "...onCreate err " + e.getMessage());
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only on a first build (or the rebuild from onConfigurationChanged) is the message list
        // attached to its container and then hidden in a second transaction. It stays invisible
        // until exeDhowMsgList shows it. State-loss commits let this run even after the activity
        // has saved its state.
        if (savedInstanceState == null) {
            FragmentMsgList fragment = FragmentMsgList.newInstance();
            fragment.setOnMsgListCloseListener(this);
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_msg_gongi_kt, fragment).commitAllowingStateLoss();
            getChildFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        }

        // Step 0 builds the waiting-for-passenger page. onCreate always resets the step to 0, so
        // the step-2 branch below is reached only when onConfigurationChanged rebuilds the view
        // after doReportLoadPassenger has set the step to 2.
        if (MyApplication.mCallStep == 0) {// 콜단계 값이 0일때
            UI.bindOnClickEvent(getView(), R.id.sectionButtonLoad, this);
            UI.bindOnClickEvent(getView(), R.id.sectionButtonUnLoad, this);
            UI.bindOnClickEvent(getView(), R.id.layoutClientNavi, this);

            UI.bindIdsOnClickEvent(getView(), this, R.id.buttonPassengerCall, R.id.textPassengerCall, R.id.ivPassengerCall, R.id.buttonCallCancel,
                    R.id.ll_Sms,
                    R.id.guideNoDestinationViewMap, R.id.ll_ivPassenger, R.id.ivPassenger, R.id.textPassenger, R.id.textViewToPAllocSuccMsgButtonClose);

            // Applies the typeface to the listed views; some ids appear twice in the list.
            UI.bindTypePaceArray(getView(),
                    R.id.sectionButtonLoad, R.id.textViewDestinationAdd, R.id.textViewTopDestiNationInfo,
                    R.id.textViewTopAddress, R.id.textViewTopUserDistance, R.id.sectionButtonUnLoad, R.id.buttonCallCancel,
                    R.id.tvSMS, R.id.ll_Sms,
                    R.id.textViewToPAllocSuccMsg, R.id.textPassengerCall, R.id.textDisplayCallTop,
                    R.id.textViewLoadWaitPassengerLocation, R.id.textDisplayA3,
                    R.id.guideNoDestinationViewMapText,
                    R.id.textViewLoadWaitCustomerDetail2, R.id.textClientNavi, R.id.sectionButtonUnLoad,
                    R.id.textClientPickup, R.id.textPassenger,
                    R.id.tvSMS);

            // Page 0 of the top flipper shows the pickup details.
            exeMoveFlipPosition(0);
            //0xB8
            doCallMovePosition69(paramCmdStr, true);
            // Tells the server the car is waiting to load and saves the allocation index if one is
            // known.
            doReportWaitDrive();

            UI.bindViewVisibility(getView(), R.id.sectionButtonLoad, View.VISIBLE);
            UI.bindViewVisibility(getView(), R.id.sectionButtonUnLoad, View.VISIBLE);

            isCanSideMenuOpen();
        } else if (MyApplication.mCallStep == 2) {
            Log.w(TAG, "paramCmdStr: " + paramCmdStr);
            UI.bindTypePaceArray(getView(),
                    R.id.sectionButtonLoad, R.id.textViewDestinationAdd, R.id.textViewTopDestiNationInfo,
                    R.id.textViewTopAddress, R.id.textViewTopUserDistance, R.id.sectionButtonUnLoad, R.id.buttonCallCancel,
                    R.id.buttonPassengerCall, R.id.textViewToPAllocSuccMsg, R.id.textPassengerCall, R.id.textDisplayCallTop,
                    R.id.textViewLoadWaitPassengerLocation, R.id.textDisplayA3,
                    R.id.guideNoDestinationViewMapText,
                    R.id.textViewLoadWaitCustomerDetail2, R.id.textClientNavi, R.id.sectionButtonUnLoad,
                    R.id.textClientPickup, R.id.textPassenger
            );

            UI.bindIdsOnClickEvent(getView(), this, R.id.sectionButtonUnLoad, R.id.layoutClientNavi, R.id.textPassengerCall,
                    R.id.textClientNavi);

            exeMoveFlipPosition(1);
            doMoveMapDestinationPositionCar(paramCmdStr);
        }

        // Dims the screen with a black overlay whose alpha falls as the saved brightness step
        // rises. For example, a step of 0 or below gives #bb000000 (darkest), a step of 1 gives
        // #88000000, a step of 2 gives #44000000, and 3 or more gives fully transparent.
        RelativeLayout bg_alpha = getView().findViewById(R.id.bg_alpha);
        int step = UTILConfig.getSaveMain_Bright(getContext());
        Log.log(getClass(), "222 step: " + step);
        if (step < 1) {
            bg_alpha.setBackgroundColor(Color.parseColor("#bb000000"));
        } else if (step < 2) {
            bg_alpha.setBackgroundColor(Color.parseColor("#88000000"));
        } else if (step < 3) {
            bg_alpha.setBackgroundColor(Color.parseColor("#44000000"));
        } else {
            bg_alpha.setBackgroundColor(Color.parseColor("#00000000"));
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the timer if one was set; errors are only logged so the handler cleanup below
        // still runs.
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Exception ex) {
            Logging.TraceLog(getClass(), "Except 84" + ex.getMessage());
        }
        try {
            // Drops every pending message and callback on mHANDLER, including a delayed
            // mRunnableClose, so no close or fragment swap runs after the fragment is gone.
            if (mHANDLER != null) {

                if (mHANDLER != null) {
                    mHANDLER.removeCallbacks(mRunnableClose);
                    mHANDLER.removeCallbacksAndMessages(null);
                }
                if (mRunnableClose != null) {
                    mRunnableClose = null;
                }
            }
        } catch (Exception ex) {
            Logging.TraceLog(getClass(), "Except 85" + ex.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.log(getClass(), "onResume()");
    }

    /**
     * Reconciles the car state the server reports in a 0x13 packet with the one stored locally.
     * Both codes are mapped to EnumCarState values, and the local state, navigation and call phase
     * are then adjusted so the two sides agree.
     */
    private void doReportCheckUNload(byte orderCode, byte[] ipassData, String jsonString) {
        DAOUser user = DAOUser.queryActivateUser(getActivity());

        // The combined string of server state and local state is logged only when it differs from
        // the last one logged, so repeated identical packets do not flood the trace.
        PKCMD13CB pkcmd13 = new Gson().fromJson(jsonString, PKCMD13CB.class);
        String status = String.format("%s%s", pkcmd13.getCarstate(), user.getCarState());

        if (!status.equals(tmpStatus)) {
            tmpStatus = String.format("%s%s", pkcmd13.getCarstate(), user.getCarState());
            Logging.TraceLog(getClass(), "0x13...[" + jsonString + "]");
        }
        // A code that matches no enum value stays CAR_STATE_DEFAULT. For the server state, that
        // makes the method return without changing anything.
        EnumCarState carStateKT = EnumCarState.CAR_STATE_DEFAULT;
        EnumCarState carStateServer = EnumCarState.CAR_STATE_DEFAULT;
        for (EnumCarState state : EnumCarState.values()) {
            if (state.getCode() == user.getCarState()) {
                carStateKT = state;
                break;
            }
        }
        for (EnumCarState state : EnumCarState.values()) {
            if (state.getCode() == pkcmd13.getCarstate()) {
                carStateServer = state;
                break;
            }
        }
        Logging.TraceLog(getClass(), "0x13 kt 내상태 [" + carStateKT + "] 	서버상태 [.." + carStateServer + "]");

        if (carStateServer.getCode() == EnumCarState.CAR_STATE_DEFAULT.getCode()) {
            return;

        } else if (carStateServer.getCode() == EnumCarState.CAR_WAIT_LOAD.getCode()) {//대기 중
            if (carStateKT.getCode() == EnumCarState.CAR_STATE_ONDRIVE.getCode()) {//주행 중 일경우
                DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);
            } else {
                DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_WAIT_LOAD);
            }

        } else if (carStateServer.getCode() == EnumCarState.CAR_STATE_TMPCAR.getCode()) {//임시차고지
            if (carStateKT.getCode() == EnumCarState.CAR_STATE_ONDRIVE.getCode() || MyApplication.mCallStep == 2) {
                exitOneNavi();
                getmHandler().sendEmptyMessage(EVT_STEP2_WAIT_REPUTATION);
            }

        } else if (carStateServer.getCode() == EnumCarState.CAR_STATE_ONDRIVE.getCode()) {// 주행 중
            Log.log(getClass(), "...서버는 승차인데 ");
            if (carStateKT.getCode() == EnumCarState.CAR_WAIT_LOAD.getCode() || MyApplication.mCallStep == 0) {//kt가 승차대기 일경우 보내준다.
                Log.log(getClass(), " 나는  승차대기일 경우 승차다.");
                exitOneNavi();
                doReportLoadPassenger(false);
            }
        }
    }

    /**
     * Entry point for every server packet routed to this fragment. Each case works on the order
     * code byte and, where needed, the JSON body. Packets that arrive while the fragment has no
     * view are ignored entirely.
     */
    @Override
    public void APPOnReceivePacket(byte orderCode, byte[] ipassData, final String jsonString) {
        // 0x13 and 0x31 are logged without their JSON body; every other code is logged with it.
        if (orderCode == 0x13 || orderCode == 0x31) {
            Log.w(getClass(), "APPOnReceivePacket [" + orderCode + "] ");

        } else {
            Log.w(getClass(), "APPOnReceivePacket [" + orderCode + "] jsonString " + jsonString);
        }
        if (getView() == null) return;

        switch (orderCode) {

            // After reconciling states, the SMS row is shown or hidden from isSMS. That flag
            // becomes true only when an act 3 push was handled in showDialogPush.
            case 0x13:
                doReportCheckUNload(orderCode, ipassData, jsonString);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSMS) {
                            UI.bindViewVisibility(getView(), R.id.ll_Sms, View.VISIBLE);
                        } else {
                            UI.bindViewVisibility(getView(), R.id.ll_Sms, View.GONE);
                        }
                    }
                });
                break;

            // 0xB0 and 0x70 both open the call-failure dialog. Any dialog already shown under the
            // same tag is removed first, so at most one is open, and its dismissal later closes
            // this screen through EVTOnDismiss.
            case (byte) 0xB0:
            case 0x70:
                // 콜 실패 다이얼로그 표시
                try {
                    UTILConfig.bringBackForeGroundPower(getActivity());
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Fragment prev = fragmentManager.findFragmentByTag("FragmentCallFail");
                    if (prev != null) {
                        transaction.remove(prev);
                    }
                    FragmentCallFail fragCallFail = FragmentCallFail.newInstance(paramCmdStr);
                    fragCallFail.show(transaction, "FragmentCallFail");
                    fragCallFail.setEvtOnDialogListener(FragmentKtMap.this);
                } catch (Exception e) {
                    Logging.TraceLog(getClass(), "Except 73" + e.getMessage());
                }
                break;

            // A new allocation replaces the current one. It is saved as the last allocation,
            // parsed, and the client number is decoded and stored.
            case (byte) 0xB8:
                paramCmdStr = jsonString;
                UTILConfig.LastCallAllocationDataSave(getActivity(), paramCmdStr);

                orderSuccess = new Gson().fromJson(jsonString, PRCMDB8.class);

                CallerNumber = UTILString.getStringEUCKx67x68x69(orderSuccess.getClientnum());
                Logging.TraceLog(getClass(), "111 고객 전화 번호 : " + CallerNumber);
                break;

            // Server confirmation of the boarding request sent by doSendPassengerPickUp. The true
            // flag makes doReportLoadPassenger also send the driving report.
            case 0x33:// 승차
                Log.log(getClass(), "승차보고 주행 서버응답..(서버 -> 단말) ");
                doReportLoadPassenger(true);
                break;

            case (byte) 0xB9:
                Log.log(getClass(), "...0xB9");
                break;

            // Server confirmation of the drop-off request from doReportUnLoad. The car goes to the
            // temporary garage state and the rating step is sent to the handler.
            case 0x34:// 하차
                Log.log(getClass(), " 하차보고 주행 서버응답..(서버 -> 단말) ");
                UTILConfig.bringBackForeGroundPower(getActivity());
                DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);
                Log.log(getClass(), "..하차보고 들어왔어요");
                getmHandler().sendEmptyMessage(EVT_STEP2_WAIT_REPUTATION);

                break;

            // A cancel packet acts only when it carries a message. The message is spoken, shown,
            // the state becomes temporary garage, navigation is closed and the screen closes after
            // 1000 ms. A cancel packet without a message changes nothing.
            case (byte) 0xB3:// 알림 화면띄우기의 성격, 실제로는 콜취소
                try {
                    UTILConfig.bringBackForeGroundPower(getActivity());

                    Log.log(getClass(), "...0xB3  배차취소요청(서버 -> 단말) ");

                    PRCMDB3 prcmdbB3 = new Gson().fromJson(jsonString, PRCMDB3.class);

                    String cancelMessage = null;
                    if (prcmdbB3.getCancelMessage() != null) {

                        cancelMessage = UTILString.getStringEUCKR(prcmdbB3.getCancelMessage());
                        getmListener().OnFragmentTTSSpeak(cancelMessage);
                        DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);

                        UI.toast(getActivity(), cancelMessage);
                        exitOneNavi();
                        mHANDLER.postDelayed(mRunnableClose, 1000);
                    }
                } catch (Exception e) {
                    Log.log(getClass(), "...0xB3 배차취소요청(서버 -> 단말) 오류" + e.getMessage());
                }
                break;

            // Logged only; no state changes for 0x67 or 0xB7.
            case 0x67:
            case (byte) 0xB7:
                Log.e(TAG, "!!!!! B7 요기다!!!!! 899");
                Log.log(getClass(), " ENRecogGroup.CALL_CONFIRM 배차지령 수락저부..");
                break;

            // Reply to the phone request sent by exePassengerCall. A callresult of 1 means the
            // callback system will ring the driver, so nothing is dialled. Any other value dials
            // the client directly after 1 s.
            case 0x77:// 콜 전화통화 요청
                try {
                    if (fraDialogLoadingMSG != null) {
                        fraDialogLoadingMSG.dismissAllowingStateLoss();
                        fraDialogLoadingMSG = null;
                    }
                    PKCMD77CB cb = new Gson().fromJson(jsonString, PKCMD77CB.class);
                    Logging.TraceLog(getClass(), "콜백 사용 여부 체크 : " + String.valueOf(cb.getCallresult()));
                    // The number may still be empty if no 0xB8 packet has been handled since
                    // creation, so it is decoded from the allocation on demand.
                    if (CallerNumber.isEmpty()) {
                        CallerNumber = UTILString.getStringEUCKx67x68x69(orderSuccess.getClientnum());
                    }
                    Logging.TraceLog(getClass(), "고객 전화 번호 : " + CallerNumber);

                    if (cb.getCallresult() == 1) {
                        UI.showToast(getActivity(), "알림", "콜백 시스템 사용 중입니다. 승객과 통화 하시려면 우선 전화를 받으세요.", Toast.LENGTH_SHORT);
                        Log.log(getClass(), "....전화걸기 성공입니다...");

                        return;
                    }

                    // Only the last four characters of the number are shown in the toast; a
                    // ten-character number shows its final four. A number shorter than four
                    // characters makes substring throw, which lands in the catch and its fallback
                    // dial.
                    String tmpNumber = CallerNumber.substring(CallerNumber.length() - 4, CallerNumber.length());
                    UI.showToast(getActivity(), "알림", "일반전화로 연결합니다.: " + tmpNumber, Toast.LENGTH_SHORT);
                    getmHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + CallerNumber)));
                        }
                    }, 1000);

                } catch (Exception ex) {
                    Logging.TraceLog(getClass(), "Except 72" + ex.getMessage());
                    // Fallback after any error above: after 1 s it dials the decoded number with
                    // dashes removed, and dials nothing if the number is still empty.
                    getmHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (CallerNumber.isEmpty()) {
                                CallerNumber = UTILString.getStringEUCKx67x68x69(orderSuccess.getClientnum());
                            }
                            if (!CallerNumber.isEmpty()) {
                                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + CallerNumber.replace("-", ""))));
                            }
                        }
                    }, 1000);

                }
                break;
        }
    }

    /**
     * Handles a push message. The "act" extra chooses the action and "clientMsg" becomes the SMS
     * body. A missing or non-numeric act throws NumberFormatException, leaves act at 0 and matches
     * no case.
     */
    public void showDialogPush(Bundle extras) {
        Log.log(getClass(), "bundle: " + extras);

        boolean isCallPush = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("CheckCallPush", true);
        int act = 0;
        try {
            act = Integer.parseInt(extras.getString("act"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        smsMsg = extras.getString("clientMsg");
        Log.log(getClass(), "act: " + act);
        Log.log(getClass(), "smsMsg: " + smsMsg);
        switch (act) {
            // Act 2 asks for a call to the passenger. If the CheckCallPush preference is true (the
            // default when unset), it dials at once; otherwise it shows an alert whose second
            // button dials.
            case 2:
                if (isCallPush) {
                    if (CallerNumber.isEmpty()) {
                        CallerNumber = UTILString.getStringEUCKx67x68x69(orderSuccess.getClientnum());
                    }
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + CallerNumber));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    UI.showAlert(getContext(), "알림", "\n 고객과 통화하세요. \n", "취소", "고객 통화", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (CallerNumber.isEmpty()) {
                                CallerNumber = UTILString.getStringEUCKx67x68x69(orderSuccess.getClientnum());
                            }
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + CallerNumber));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                }
                break;
            // Act 3 shows the SMS row, sets isSMS so later 0x13 packets keep the row visible, and
            // offers to open an SMS composer with the push message as body.
            case 3:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UI.bindViewVisibility(getView(), R.id.ll_Sms, View.VISIBLE);
                        isSMS = true;
                        UI.showAlert(getContext(), "알림", "\n고객에게 당첨 문자를 보내주세요.\n", "취소", "문자 전송", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (CallerNumber.isEmpty()) {
                                    CallerNumber = UTILString.getStringEUCKx67x68x69(orderSuccess.getClientnum());
                                }
                                Uri uri = Uri.parse("sms:" + CallerNumber);
                                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                it.putExtra("sms_body", smsMsg);
                                startActivity(it);
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Shows the hidden message list child and asks it to reload. The close listener is set again
     * in case the child was recreated.
     */
    public void exeDhowMsgList() {
        try {
            exeFindFragmentMsgListChild(true);
            FragmentMsgList frag = (FragmentMsgList) getChildFragmentManager().findFragmentById(R.id.fragment_msg_gongi_kt);
            Log.log(getClass(), "fragment: " + frag);
            if (frag != null) {
                frag.setOnMsgListCloseListener(this);
                frag.doLoadList();
            }
        } catch (Exception ex) {
            Logging.TraceLog(getClass(), "Except 42" + ex.getMessage());
        }
    }

    /**
     * Shows the message list when isBack is true and hides it otherwise. Showing uses a slide
     * animation that depends on orientation; hiding always uses the portrait pair. The method
     * returns null in every case.
     */
    private Fragment exeFindFragmentMsgListChild(boolean isBack) {

        if (getChildFragmentManager().getFragments() == null) {
            return null;
        }
        try {
            FragmentMsgList frag = (FragmentMsgList) getChildFragmentManager().findFragmentById(R.id.fragment_msg_gongi_kt);
            Log.log(getClass(), "fragmentMsgList: " + frag);
            if (frag != null) {
                if (isBack) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.dropdown, R.anim.raseup).show(frag).commitAllowingStateLoss();
                    } else {
                        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.leftoff, R.anim.lefton).show(frag).commitAllowingStateLoss();
                    }

                } else {
                    getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.dropdown, R.anim.raseup).hide(frag).commitAllowingStateLoss();
                }
            }
        } catch (Exception ex) {
            Logging.TraceLog(getClass(), "Except 56" + ex.getMessage());
        }
        return null;
    }

    /**
     * 이 화면의 UI를 구성하는 Flip의 현재 위치 설정
     */
    private void exeMoveFlipPosition(int position) {
        // The step is stored before the view check, so STATE_STEP follows the request even when no
        // view exists yet.
        STATE_STEP = position;
        if (getView() == null) {
            return;
        }
        ViewFlipper actionLayoutFlipTop2 = getView().findViewById(R.id.actionLayoutFlipTop2);
        if (actionLayoutFlipTop2 != null) {
            actionLayoutFlipTop2.setDisplayedChild(position);

            // Page 0 only logs the announcement flag while it is still 0.
            if (position == 0) {
                try {
                    if (isTextStep == 0) {
                        Log.i(TAG, "isTextStep: " + isTextStep);
                    }
                } catch (Exception e) {
                    Logging.TraceLog(getClass(), "Except 74" + e.getMessage());
                }
            }
        }
    }

    // 목적지 정보를 화면에 표시한다.
    private void doMoveMapDestinationPositionCar(String jsonString) {
        // Fills the driving page with the destination from an allocation JSON and decides what the
        // navigation button does. A null or bad JSON throws inside the try and is only logged.
        try {
            PRCMDB8 prcmdb8 = new Gson().fromJson(jsonString, PRCMDB8.class);
            Log.log(getClass(), " 목적지가 있으면 화면전환을 해준다. " + jsonString);
            UI.bindViewVisibility(getView(), R.id.layoutSetSecond, View.GONE);

            ViewFlipper actionLayoutFlipTop2 = getView().findViewById(R.id.actionLayoutFlipTop2);
            actionLayoutFlipTop2.forceLayout();

            String targetAddress = "목적지: ";
            // The label depends on which fields exist. With an address and a destination name it
            // reads "address, name"; with only one of them it is that value alone. With neither,
            // the view keeps its old text and only the log shows the default prefix.
            if (prcmdb8.getTargetAddress() != null && prcmdb8.getDestinationdestination() != null) {
                targetAddress = String.format("%s, %s", UTILString.getStringEUCKR(prcmdb8.getTargetAddress()), UTILString.getStringEUCKx67x68x69(prcmdb8.getDestinationdestination()));
                Log.log(getClass(), ".PRCMDB7.getTargetAddress " + targetAddress);
                UI.bindButtonText(getView(), R.id.guideNoDestinationViewMapText, String.format("%s ", targetAddress));
            } else if (prcmdb8.getDestinationdestination() != null) {
                targetAddress = UTILString.getStringEUCKx67x68x69(prcmdb8.getDestinationdestination());
                Log.w(TAG, "targetName: " + targetAddress);
                Log.log(getClass(), ".PRCMDB7.targetName " + targetAddress);
                UI.bindButtonText(getView(), R.id.guideNoDestinationViewMapText, String.format("%s ", targetAddress));
            } else if (prcmdb8.getTargetAddress() != null) {
                targetAddress = UTILString.getStringEUCKR(prcmdb8.getTargetAddress());
                Log.log(getClass(), ".PRCMDB7.getTargetAddress " + targetAddress);
                UI.bindButtonText(getView(), R.id.guideNoDestinationViewMapText, String.format("%s ", targetAddress));
            }
            Logging.TraceLog(getClass(), "target: " + targetAddress);
            Logging.TraceLog(getClass(), "longtitude: " + prcmdb8.getDestinationlongtitude());
            Log.log(getClass(), "latitude: " + prcmdb8.getDestinationlatitude());

            // Both coordinates must be positive for turn-by-turn guidance. Otherwise isDestination
            // is false, the button offers a plain map, and onClick opens the navigation app
            // without a target.
            if (prcmdb8.getDestinationlongtitude() > 0 && prcmdb8.getDestinationlatitude() > 0) {
                isDestination = true;
                UI.bindButtonText(getView(), R.id.textClientNavi, String.format("목적지 길안내"));
            } else {
                isDestination = false;
                UI.bindButtonText(getView(), R.id.textClientNavi, String.format("지도 보기 "));
            }
        } catch (Exception ex) {
            Logging.TraceLog(getClass(), "Except 75" + ex.getMessage());
        }
    }

    /**
     * Fills the waiting page with the pickup place from an allocation JSON. When both the call
     * place and the address exist, the call place goes on the first line and the address on the
     * second. A null JSON makes the first getter throw, and unlike the other helpers this one has
     * no catch.
     */
    private void doCallMovePosition69(String jsonString, boolean isNew) { //접수 상태
        PRCMDB8 prcmdb = new Gson().fromJson(jsonString, PRCMDB8.class);
        Log.log(getClass(), "..0xB8 input " + jsonString);
        String placeCustomer = "";
        String detailCustomer = "";

        if (prcmdb.getPassengerCallAddress() != null) {
            placeCustomer = UTILString.getStringEUCKR(prcmdb.getPassengerCallAddress());
        }

        if (prcmdb.getCallplace() != null) {
            Log.log(getClass(), " UTILString.getStringEUCKx67x68x69(prcmd.getCallplace() " + UTILString.getStringEUCKx67x68x69(prcmdb.getCallplace()));
            String tmpCallPlaceCode = UTILString.getStringEUCKx67x68x69(prcmdb.getCallplace());
            if (tmpCallPlaceCode != null && !TextUtils.isEmpty(tmpCallPlaceCode)) {
                placeCustomer = String.format("%s\n%s", tmpCallPlaceCode, placeCustomer);
            }
        }


        if (prcmdb.getPlaceDetail() != null) {
            detailCustomer = UTILString.getStringEUCKx67x68x69(prcmdb.getPlaceDetail());
            Log.log(getClass(), ".PRCMDB7.getCallplace " + detailCustomer);
        }
        Logging.TraceLog(getClass(), "placeCustomer: " + placeCustomer);
        UI.bindButtonText(getView(), R.id.textViewLoadWaitPassengerLocation, placeCustomer);
        UI.bindButtonText(getView(), R.id.textViewLoadWaitCustomerDetail2, detailCustomer);

        UI.bindViewVisibility(getView(), R.id.layoutPhoneSmsPush, View.VISIBLE);

        UI.bindViewVisibility(getView(), R.id.textViewToPAllocSuccMsgLayout, View.GONE);

        Logging.TraceLog(getClass(), "prcmd.getAllocationType(): " + prcmdb.getAllocationType());

        // The win announcement is spoken only for a new call while isTextStep is 0. Setting
        // isTextStep to 2 afterwards keeps any later call from repeating it.
        if (isNew) {
            if (isTextStep == 0) {
                try {
                    mStackRecord.push(ENRecogGroup.CALL_PHONENAVI);
                    getmListener().OnFragmentTTSSpeak("콜 당첨되었습니다. 고객 위치를 확인 후에 이동해 주시기 바랍니다.");
                } catch (Exception e) {
                    Log.log(getClass(), ".0xB8. 배차당첨.....Err." + e.getMessage());
                }
            }
        }
        isTextStep = 2;
    }

    /**
     * Sends the 0x34 drop-off request with the allocation index and fixed distance and charge
     * values. The screen does not change here; it waits for the server's 0x34 reply.
     */
    private void doReportUnLoad() {

        try {
            Log.log(getClass(), "..하차보고..");
            PKCMD34 pkcmd34 = new PKCMD34();
            pkcmd34.setAllocindex(orderSuccess.getAllocindex());
            pkcmd34.setDrivedistance(1000);
            pkcmd34.setDrivecharge(2000);

            byte[] obyte = pkcmd34.composePacketByOder(getActivity(), null);
            getRemoteServiceListener().RemoteServiceDirectSend(obyte);
            Logging.TraceLog(getClass(), "[send34]");
        } catch (Exception e) {
            Log.log(getClass(), "..하차알림 오류 " + e.getMessage());
        }
    }

    /**
     * 승차보고
     *
     * @param isSendServer 주행중 상태를 서버로 보고할지 여부
     */
    private void doReportLoadPassenger(boolean isSendServer) {
        exeMoveFlipPosition(1);
        DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_ONDRIVE);
        getmListener().OnFragmentTTSSpeak("승차보고 했습니다.");
        mStackRecord.push(ENRecogGroup.CALL_PHONENAVI);
        Log.i(TAG, "@@@ doMoveMapDestinationPositionCar");
        doMoveMapDestinationPositionCar(paramCmdStr);
        // Only a server confirmation (0x33) passes true; the state sync from 0x13 passes false
        // because the server already reports driving.
        if (isSendServer) {
            doReportDrive();
        }
        MyApplication.mCallStep = 2;
    }

    //승차완료 -- 주행중
    private void doReportDrive() {
        try {
            Log.log(getClass(), "...주행중으로 보고" + EnumCarState.CAR_STATE_ONDRIVE);
            //대기중 -> UI ( 주행중 )
            DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_ONDRIVE);

            PKCMD31 pkcmd31 = new PKCMD31();
            byte[] obyte = pkcmd31.composePacketByOder(getActivity(), null);

            if (getRemoteServiceListener().RemoteServiceGetInter() != null) {
                getRemoteServiceListener().RemoteServiceDirectSend(obyte);
                Logging.TraceLog(getClass(), "[주행중으로 보고 send31]");
            }
        } catch (Exception e) {
            Log.log(getClass(), "err ...주행중으로 보고" + e.getMessage());
        }
    }

    //대기중으로- UI 로 돌아가면서 상태를 바꾼다.
    private void doReportWaitDrive() {
        try {
            Log.log(getClass(), "..승차대기  보고" + EnumCarState.CAR_WAIT_LOAD);
            if (orderSuccess != null) {
                UTILConfig.CallIndexSave(getActivity(), orderSuccess.getAllocindex());
            }
            DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_WAIT_LOAD);

            PKCMD31 pkcmd31 = new PKCMD31();
            byte[] obyte = pkcmd31.composePacketByOder(getActivity(), null);

            if (getRemoteServiceListener().RemoteServiceGetInter() != null) {
                getRemoteServiceListener().RemoteServiceDirectSend(obyte);
                Logging.TraceLog(getClass(), "[승차대기  보고 send31]");
            }
        } catch (Exception e) {
            Log.log(getClass(), "err ...승차대기  보고" + e.getMessage());
        }
    }

    /**
     * Sends the 0x33 boarding request for the current allocation. Boarding takes effect on the
     * screen only when the server's 0x33 reply reaches APPOnReceivePacket.
     */
    private void doSendPassengerPickUp() {
        try {
            PKCMD33 pkcmd33 = new PKCMD33();
            pkcmd33.setAllocindex(orderSuccess.getAllocindex());
            pkcmd33.setDrivedistance(1000);

            byte[] obyte = pkcmd33.composePacketByOder(getActivity(), null);
            getRemoteServiceListener().RemoteServiceDirectSend(obyte);
            Logging.TraceLog(getClass(), "[send33] 승차보고");
        } catch (Exception e) {
            Log.log(getClass(), "err ..승객탑승알림 오류 " + e.getMessage());
        }
    }

    /**
     * Asks the server to connect a call to the client by sending 0x77 with the decoded number as
     * bytes and their length. The reply is handled in the 0x77 case of APPOnReceivePacket.
     * String.getBytes here uses the platform default charset.
     */
    private void exePassengerCall() {
        try {
            Logging.TraceLog(getClass(), "전화통화  " + paramCmdStr);
            Logging.TraceLog(getClass(), "...prcmd orderSuccess=" + new Gson().toJson(orderSuccess));
            String tmpCall = UTILString.getStringEUCKx67x68x69(orderSuccess.getClientnum());
            Logging.TraceLog(getClass(), "...getClientnum " + tmpCall);
            PKCMD77 pk77 = new PKCMD77();
            pk77.setCustomercallnumber(tmpCall.getBytes());
            pk77.setSizeOfcustomercallnumber((short) pk77.getCustomercallnumber().length);

            byte[] orignBytes = pk77.composePacketByOder(getActivity(), null);
            getRemoteServiceListener().RemoteServiceDirectSend(orignBytes);

            Logging.TraceLog(getClass(), "[send77]");
        } catch (Exception ex) {
            Logging.TraceLog(getClass(), "...err 전화통화 " + ex.getMessage());
        }
    }

    /**
     * Scans every installed package for the two supported navigation apps and returns 1 or 2. The
     * loop does not stop on a match, so when both are installed the one listed later wins. When
     * neither is found, it offers a store search in a dialog and returns 0.
     */
    private int isNaviInstalled() {
        int type = 0;

        List<PackageInfo> pkgAppsList = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
        for (int i = 0; i < pkgAppsList.size(); i++) {
            String itemapp = pkgAppsList.get(i).packageName;
            if (itemapp.equalsIgnoreCase("kt.navi")) {
                type = 1;
                Log.w(TAG, "appname: " + itemapp);
            } else if (itemapp.equalsIgnoreCase("com.lguplus.navi")) {
                type = 2;
                Log.w(TAG, "appname: " + itemapp);
            }
        }
        if (type == 0) {
            Logging.TraceLog(getClass(), "!!! Navigation Not Install !!!");
            AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext()) ;
            alertbox.setMessage("원내비를  설치하시겠습니까?");
            alertbox.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            alertbox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/search?q=원내비"));
                    startActivity(intent);
                }

            });
            alertbox.show();
        } else {
            Logging.TraceLog(getClass(), "~~~ Navigation Installed ~~~");
            return type;
        }
        return 0;
    }

    /**
     * Action and extra names are used by prefixing them with the chosen package prefix, for
     * example the prefix followed by ACTION_NAVI_EXIT for the exit request.
     */
    private static final String ACTION_NAVI_EXTERNAL_SERVICE = "action.NAVI_EXTERNAL_SERVICE";

    private static final String ACTION_NAVI_CANCEL = "action.CANCEL_NAVIGATION";
    // 원내비 종료 intent
    private static final String ACTION_NAVI_EXIT = "action.EXIT_REQ";

    // extra key. 항목종류 ( 대부분 좌표 )
    private static final String ACTION_NAVI_EXTERNAL_EXTRA_KIND = "extra.NAVI_EXTRA_KIND";
    // extra key. 실제 항목 물리값
    private static final String ACTION_NAVI_EXTERNAL_EXTRA_VALUE = "extra.NAVI_EXTRA_VALUE";
    private static final String KT_Package = "one.navi.";
    private static final String LG_Package = "com.lguplus.navi.";
    /**
     * Four values for the navigation request: current longitude, current latitude, target
     * longitude, target latitude. exeBindAlleNavi fills it and the background launch reads it.
     */
    private double[] lgULocation = null;

    /**
     * Starts guided navigation. In step 0 the target is the passenger's pickup point; in any later
     * step it is the destination, and a missing destination shows a toast and stops. Coordinates
     * are converted with UTILMap before the request is built.
     */
    private void exeBindAlleNavi() {
        mTelType = isNaviInstalled();
        Logging.TraceLog(getClass(), "isNaviInstalled(): " + mTelType);
        if (mTelType == 0) {
            return;
        }
        try {
            GPSManager gpsManager = GPSManager.newInstance(getActivity());
            double targetLatitude;

            double targetLongitude;
            if (MyApplication.mCallStep == 0) {

                targetLatitude = UTILMap.getCoordBesellToWGS84Double(orderSuccess.getLatitude());
                targetLongitude = UTILMap.getCoordBesellToWGS84Double(orderSuccess.getLongitude());
                Log.log(getClass(), "승객위치..xxx " + targetLatitude + "\t..yyy " + targetLongitude);
            } else {
                Log.log(getClass(), "목적지 위치로 가기...\norderSuccess.getDestinationlongtitude()" + orderSuccess.getDestinationlongtitude() +
                        "\norderSuccess.getDestinationlatitude() " + orderSuccess.getDestinationlatitude());
                if (orderSuccess.getDestinationlongtitude() > 0 && orderSuccess.getDestinationlatitude() > 0) {
                    targetLatitude = UTILMap.getCoordBesellToWGS84Double(orderSuccess.getDestinationlatitude());
                    targetLongitude = UTILMap.getCoordBesellToWGS84Double(orderSuccess.getDestinationlongtitude());
                    Log.log(getClass(), "목적지 위치..xxx " + targetLatitude + "\t..yyy " + targetLongitude);
                } else {
                    UI.toast(getActivity(), getString(R.string.text_call_navi_nodestination_position));
                    return;
                }
            }

            // targetLatitude is converted from a latitude field and targetLongitude from a longitude
            // field. They are stored as longitude then latitude after the current longitude and
            // latitude.
            lgULocation = new double[]{gpsManager.getLongitude(), gpsManager.getLatitude(), targetLongitude, targetLatitude};
            Logging.TraceLog(getClass(), "좌표: xxx: " + targetLatitude + " yyy: " + targetLongitude);

            // The launch runs in an AsyncTask. If no activity handles the intent, the same intent
            // is broadcast instead, and the spoken notice in finally runs in both cases.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPostExecute(String result) {
                }

                @Override
                protected String doInBackground(Void... params) {
                    Intent intent = new Intent();
                    String packageName;
                    if (mTelType == 2) {
                        //LG
                        intent.setPackage("com.lguplus.navi");
                        Logging.TraceLog(getClass(), "LGT Navi Play");
                        packageName = LG_Package;
                    } else {
                        //KT
                        intent.setPackage("kt.navi");
                        Logging.TraceLog(getClass(), "KT(SKT) Navi Play");
                        packageName = KT_Package;
                    }
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.setAction(packageName + ACTION_NAVI_EXTERNAL_SERVICE);
                    intent.putExtra(packageName + ACTION_NAVI_EXTERNAL_EXTRA_KIND, "lonlat");
                    intent.putExtra(packageName + ACTION_NAVI_EXTERNAL_EXTRA_VALUE, lgULocation);

                    Logging.TraceLog(getClass(), "!!! Navi Play !!!");
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logging.TraceLog(getClass(), "원내비 호출시 실행이 안될수도 있다고 한다 ㅠ " + e.getMessage());
                        mContext.sendBroadcast(intent);
                    } finally {
                        if (getmListener() != null) {
                            String tts = String.format("%s ", "내비게이션을 실행합니다.");
                            getmListener().OnFragmentTTSSpeak(tts);
                        }
                    }
                    return null;
                }
            }.execute(new Void[]{null, null, null});
        } catch (Exception ex) {
            Logging.TraceLog(getClass(), "exeBindAlleNavi exception " + ex.getMessage());
        }
    }

    /**
     * Opens the navigation app's launcher screen with no target; onClick uses it when
     * isDestination is false. A missing launch intent or any other failure is swallowed, and
     * finally still speaks that no destination is set.
     */
    private void exeBindNaviSimple() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mTelType = isNaviInstalled();
                Log.log(getClass(), "Simple mTelType: " + mTelType);
                if (mTelType == 0) {
                    return;
                }

                try {
                    Intent intent = null;
                    if (mTelType == 2) {

                        //LG
                        PackageManager pm = mContext.getPackageManager();
                        intent = pm.getLaunchIntentForPackage("com.lguplus.navi");
                    } else {
                        //KT
                        PackageManager pm = mContext.getPackageManager();
                        intent = pm.getLaunchIntentForPackage("kt.navi");
                    }
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        mContext.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                } finally {
                    if (getmListener() != null) {
                        String tts = String.format("%s ", "목적지 정보가 없습니다.");
                        getmListener().OnFragmentTTSSpeak(tts);
                    }
                }
            }
        });
    }

    /**
     * Asks the navigation app to exit, but only when the checkNaviType preference is true (its
     * default). The exit action goes to the installed package with the same broadcast fallback as
     * the launch. Like any call to isNaviInstalled, it can show the install dialog when no app is
     * found.
     */
    private void exitOneNavi() {
        boolean isNaviType = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("checkNaviType", true);
        Log.log(getClass(), "exeBind isNaviType:  " + isNaviType);

        if (isNaviType) {
            mTelType = isNaviInstalled();
            Logging.TraceLog(getClass(), "isNaviInstalled(): " + mTelType);
            if (mTelType == 0) {
                return;
            }
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPostExecute(String result) {
                }

                @Override
                protected String doInBackground(Void... params) {
                    Intent intent = new Intent();
                    String packageName;
                    if (mTelType == 2) {//LG
                        intent.setPackage("com.lguplus.navi");
                        Logging.TraceLog(getClass(), "LGT Navi EXIT");
                        packageName = LG_Package;
                    } else {//KT
                        intent.setPackage("kt.navi");
                        Logging.TraceLog(getClass(), "KT(SKT) Navi EXIT");
                        packageName = KT_Package;
                    }
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.setAction(packageName + ACTION_NAVI_EXIT);

                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        mContext.sendBroadcast(intent);
                    }
                    return null;
                }
            }.execute(new Void[]{null, null, null});
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores any click within 2000 ms of the last accepted one, and ignored clicks do not
        // reset the timer. For example, with clicks at 5000, 6500 and 7100 ms, the second is
        // dropped (1500 ms) and the third is accepted (2100 ms after 5000).
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - mLastClickTime;

        if (elapsedTime <= MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = currentClickTime;
        Log.w(TAG, "elapsedTime: " + elapsedTime);
        switch (v.getId()) {

            // Guided navigation runs only when the destination has coordinates; otherwise the app
            // is just opened.
            case R.id.guideNoDestinationViewMap:
            case R.id.layoutClientNavi:
            case R.id.textClientNavi:
                Logging.TraceLog(getClass(), "onClick ..exeNavi 목적지까지 길안내 " + isDestination);
                if (isDestination) {
                    exeBindAlleNavi();
                } else {
                    Log.log(getClass(), ">>목적지가 없어서 내비만 실행한다");
                    exeBindNaviSimple();
                }
                break;

            // Opens the SMS composer for the client, with the last push message as body; the body
            // is empty if no act 3 push came.
            case R.id.ivSMS:
            case R.id.ll_Sms:
            case R.id.tvSMS:
                Logging.TraceLog(getClass(), "onClick ..ll_Sms: " + smsMsg);
                if (CallerNumber.isEmpty()) {
                    CallerNumber = UTILString.getStringEUCKx67x68x69(orderSuccess.getClientnum());
                }
                Uri uri = Uri.parse("sms:" + CallerNumber);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.putExtra("sms_body", smsMsg);
                startActivity(it);
                break;

            // Dials the client directly. If the number is still empty after decoding, an alert
            // asks the driver to contact the call center and nothing is dialled.
            case R.id.textPassengerCall:
            case R.id.ivPassengerCall:
            case R.id.buttonPassengerCall:
                if (TextUtils.isEmpty(CallerNumber)) {
                    CallerNumber = UTILString.getStringEUCKx67x68x69(orderSuccess.getClientnum());
                }
                Logging.TraceLog(getClass(), "btn 고객 전화 번호 : " + CallerNumber);

                if (TextUtils.isEmpty(CallerNumber)) {
                    UI.showAlert(getContext(), null, "승객의 전화번호를 얻는데 실패하였습니다.\n콜센터에 문의해주세요", null, new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    return;
                }

                if (CallerNumber.isEmpty()) {
                    CallerNumber = UTILString.getStringEUCKx67x68x69(orderSuccess.getClientnum());
                }
                Logging.TraceLog(getClass(), "btn 고객 전화 번호 : " + CallerNumber);

                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + CallerNumber)));
                break;

            // Sends 0xE2 with the allocation index, then starts navigation. In step 0 that
            // navigation targets the passenger's pickup point.
            case R.id.ivPassenger:
            case R.id.ll_ivPassenger:
            case R.id.textPassenger:
                Logging.TraceLog(getClass(), "onClick ..exeNavi 고객 위치까지 길안내 ");
                PKCMDE2 pkcmde2 = new PKCMDE2();
                pkcmde2.setCallIndex(orderSuccess.getAllocindex());

                byte[] order0xE2 = pkcmde2.composePacketByOder(getContext(), null);
                getRemoteServiceListener().RemoteServiceDirectSend(order0xE2);

                exeBindAlleNavi();
                break;

            // Closes the screen at once through the close runnable.
            case R.id.sectionButtonMain:
                Logging.TraceLog(getClass(), "onClick ..메인으로 ");
                mHANDLER.post(mRunnableClose);
                break;

            // Hides the allocation message box and sets isTextStep to 1.
            case R.id.textViewToPAllocSuccMsgButtonClose:
                UI.bindViewVisibility(getView(), R.id.textViewToPAllocSuccMsgLayout, View.GONE);
                isTextStep = 1;
                break;
            // Only sends the boarding request; the screen changes when the server answers 0x33.
            case R.id.sectionButtonLoad:
                Logging.TraceLog(getClass(), "onClick ..승차 ");
                doSendPassengerPickUp();
                break;

            // Only sends the drop-off request; the rating step starts when the server answers
            // 0x34.
            case R.id.sectionButtonUnLoad:
                Logging.TraceLog(getClass(), "onClick ..하차 ");
                doReportUnLoad();
                break;

            // Opens the non-cancelable cancel dialog with the allocation JSON. Its result comes
            // back through EVTOnDismiss, where the report choice closes the screen.
            case R.id.buttonCallCancel:
                Logging.TraceLog(getClass(), "onClick .. 배차 취소 ");

                FragmentManager fm = getActivity().getSupportFragmentManager();
                FraDialogCallCancel fragDialogCallCancel = FraDialogCallCancel.newInstance(paramCmdStr);
                fragDialogCallCancel.setCancelable(false);
                fragDialogCallCancel.setEvtOnDialogListener(FragmentKtMap.this);
                fragDialogCallCancel.show(fm, "FraDialogCallCancel");
                break;
        }
    }

    @Override
    public boolean APPOnBackPressed() {
        // Returns true for every back press.
        return true;
    }

    @Override
    public void onDetach() {
        // Before detaching, dismisses and removes any confirm dialog left under the
        // "FraDialogConfirm" tag so it does not outlive this screen.
        try {
            Log.log(getClass(), "...창닫기 FraDialogConfirm ");
            FragmentManager fm = getFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            Fragment fraDialogConfirm = fm.findFragmentByTag("FraDialogConfirm");
            if (fraDialogConfirm != null) {
                if (fraDialogConfirm instanceof DialogFragment) {
                    DialogFragment fra = (DialogFragment) fraDialogConfirm;
                    fra.dismiss();
                    fragmentTransaction.remove(fraDialogConfirm);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
            fragmentTransaction.addToBackStack(null);// add the transaction to the back stack
        } catch (Exception e) {
            Log.log(getClass(), "..err  " + e.getMessage());
        }
        super.onDetach();
    }

    /**
     * 메시지 핸들러
     */
    Handler mHANDLER = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVT_CLOSE:
                    try {
                        if (getActivity() != null) {
                            mHANDLER.post(mRunnableClose);
                        }
                    } catch (Exception ex) {
                        Logging.TraceLog(getClass(), "Except 85" + ex.getMessage());
                    }
                    break;
            }
        }
    };

    // 배차 대기 다이얼로그를 띄운다.
    private void exeShowDialogWaitCallResult() {
        // Shows the non-cancelable wait-for-allocation dialog. Its success or failure returns
        // through EVTOnDismiss.
        FraDialogWaitAlloc fragDialogWaitAlloc = FraDialogWaitAlloc.newInstance();
        fragDialogWaitAlloc.setCancelable(false);

        fragDialogWaitAlloc.show(getActivity().getSupportFragmentManager(), "FraDialogWaitAlloc");
        fragDialogWaitAlloc.setEvtOnDialogListener(FragmentKtMap.this);
    }

    // 하차보고 후 평가 다이얼로그를 띄운다.
    private void exeDisplayReputation() {

        // Speaks the drop-off notice and shows the non-cancelable rating dialog for the current
        // allocation. Dismissing or cancelling it closes the screen.
        getmListener().OnFragmentTTSSpeak("하차보고 했습니다.");
        FraDialogReputaion fragDialogReputaion = FraDialogReputaion.newInstance(paramCmdStr);
        fragDialogReputaion.setCancelable(false);
        fragDialogReputaion.show(getActivity().getSupportFragmentManager(), "FraDialogReputaion");
        fragDialogReputaion.setEvtOnDialogListener(FragmentKtMap.this);
    }

    /**
     * Ends the call screen. It stores the temporary garage state, removes any existing main
     * fragment and pops the back stack, then puts a new main fragment into the container. If any
     * step throws, it falls back to the listener's back-press handler.
     */
    private void exeCloseFragmentBack() {
        Logging.TraceLog(getClass(), "KTMAP ....exeCloseFragmentBack()...");
        DAOUser.queryUpdateCarState(mContext, EnumCarState.CAR_STATE_TMPCAR);

        try {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag("FragmentUIMain");
            Log.log(getClass(), "prev: " + prev);
            if (prev != null) {
                transaction.remove(prev);
                transaction.commitAllowingStateLoss();
                fragmentManager.popBackStack();
            }

            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    FragmentUIMain.newInstance(), FragmentUIMain.class.getName()).commitAllowingStateLoss();
            Log.log(getClass(), "..백그라운드로 가서 콜을 받고/혹은 폰락을 걸고 콜을 받고 백그라운드에서 Fragment전환이 허용되지 않기 때문에해당 MainActivity를 새로 띄운다..");
        } catch (Exception e) {
            Log.log(getClass(), "닫기 오류: " + e.getMessage());
            Logging.TraceLog(getClass(), "닫기 오류: " + e.getMessage());
            if (getmListener() != null) {
                getmListener().OnFragmentOnBackPressString();
            }
        }
    }

    /**
     * Acts only on the allocation-cancel confirm dialog. Its OK button sends the RECOG_NO code to
     * the handler; its cancel button does nothing.
     */
    @Override
    public void CrayonEventDialogFra(Fragment fragment, View view, int positionOfGallery, Object o) {
        if (fragment == null) return;
        Log.log(getClass(), "..fucker CrayonEventDialogFra " + fragment);
        if (fragment instanceof FraDialogConfirmAllocCancel) {

            switch (positionOfGallery) {
                case R.id.buttonConfirmCancel:
                    break;

                case R.id.buttonConfirmOK:
                    getmHandler().sendEmptyMessage(ENRecogNation.RECOG_NO.getnId());
                    break;
            }
        }
    }

    @Override
    public void APPAlertUISate(String jsonString) {

        super.APPAlertUISate(jsonString);
        try {
            Log.log(getClass(), "..APPAlertUISate##################  ");
            Log.log(getClass(), "..접속 상태 가져오기" + jsonString);
            Gson gson = new Gson();
            ItemSateRoot sateUI = gson.fromJson(jsonString, ItemSateRoot.class);

            if (sateUI.getState() == ENUiSate.UISATE_CONNECT.getSateRoot().getState()) {
                Log.log(getClass(), "..UISATE_CONNECT  " + jsonString);
            } else if (sateUI.getState() == ENUiSate.UISATE_DISCONNECT.getSateRoot().getState()) {
                Log.log(getClass(), "..UISATE_DISCONNECT  " + jsonString);
            }

        } catch (Exception e) {
            Log.log(getClass(), "..접속 상태 가져오기 결과 오류" + e.getMessage());
        }
    }

    @Override
    public void OnMsgListClose(View view) {
        exeFindFragmentMsgListChild(false);
    }

    @Override
    public void EVTOnDismiss(FragmentDRoot fragmentDRoot, ENUICallCmd callCmd) {
        Log.log(getClass(), "....EVTOnDismiss..." + fragmentDRoot.toString());
        Log.log(getClass(), "....callCmd..." + callCmd);
        if (fragmentDRoot instanceof FraDialogReputaion) {
            mHANDLER.post(mRunnableClose);
        } else if (fragmentDRoot instanceof FraDialogCallCancel) {
            if (callCmd != null) {
                Log.log(getClass(), " ENUICallCmd " + callCmd);
                if (callCmd.getnId() == ENUICallCmd.CMD_CALL_CANCEL_CLOSE.getnId()) {
                } else if (callCmd.getnId() == ENUICallCmd.CMD_CALL_CANCEL_REPORT.getnId()) {
                    mHANDLER.post(mRunnableClose);
                }
            }
        } else if (fragmentDRoot instanceof FraDialogWaitAlloc) {
            Log.log(getClass(), " CMD_ALLOC_SUCCESS callCmd " + callCmd);
            if (callCmd != null) {
                if (callCmd.getnId() == ENUICallCmd.CMD_ALLOC_SUCCESS.getnId()) {
                } else if (callCmd.getnId() == ENUICallCmd.CMD_ALLOC_FAIL.getnId()) {
                    mHANDLER.post(mRunnableClose);
                }
            }

        } else if (fragmentDRoot instanceof FragmentCallFail) {
            mHANDLER.post(mRunnableClose);
        }
    }

    @Override
    public void EVTOnCancel(FragmentDRoot fragmentDRoot) {
        Log.log(getClass(), "....EVTOnCancel..." + fragmentDRoot.toString());
        if (fragmentDRoot instanceof FraDialogReputaion) {
            getActivity().onBackPressed();
            mHANDLER.post(mRunnableClose);
        } else if (fragmentDRoot instanceof FraDialogWaitAlloc) {
            mHANDLER.post(mRunnableClose);
        }
    }

    /**
     * Written by doMoveMapDestinationPositionCar from the destination coordinates; onClick reads
     * it to choose guided or plain navigation.
     */
    private boolean isDestination = false;

    @Override
    public void APPOnHandlerEvent(Message msg) {
        if (msg.what == ENRecogNation.RECOG_OK.getnId() || msg.what == ENRecogNation.RECOG_NO.getnId()) {
        } else if (msg.what == ENRecogNation.RECOG_PHONE.getnId()) {

            if (getmListener() != null) {
                String tts = String.format("%s ", "통화를 시작합니다.");
                getmListener().OnFragmentTTSSpeak(tts);
            }
            exePassengerCall();

        } else if (msg.what == ENRecogNation.RECOG_NAVI.getnId()) {
            exeBindAlleNavi();
        } else if (msg.what == EVT_STEP_TIMEOUT_CLOSE) {
            Logging.TraceLog(getClass(), "NO USE!!! EVT_STEP_TIMEOUT_CLOSE: " + getActivity());

        } else if (msg.what == EVT_STEP2_WAIT_ALLCATION) {//배차대기
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        exeShowDialogWaitCallResult();
                    } catch (Exception e) {
                        Logging.TraceLog(getClass(), "APPOnHandlerEvent thread EVT_STEP2_WAIT_ALLCATION Except " + e.getMessage());
                    }
                }
            });

        } else if (msg.what == EVT_STEP2_WAIT_ALLCATION_SUCCESS) {

        } else if (msg.what == EVT_STEP2_WAIT_REPUTATION) {//하차보고

            Logging.TraceLog(getClass(), "REPUTATION getActivity(): " + getActivity());
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mCallStep 3 marks drop-off as done. The rating dialog appears only when
                        // ActivityRoot.isRootResumed is true. The screen closes 1000 ms later either
                        // way, or at once if showing the dialog throws.
                        MyApplication.mCallStep = 3;
                        try {
                            Logging.TraceLog(getClass(), "...하차보고 들어왔어요  FraDialogReputaion start ");
                            if (ActivityRoot.isRootResumed) {
                                exeDisplayReputation();
                            }

                            mHANDLER.postDelayed(mRunnableClose, 1000);
                        } catch (Exception e) {
                            Logging.TraceLog(getClass(), "APPOnHandlerEvent thread EVT_STEP2_WAIT_REPUTATION Except " + e.getMessage());
                            mHANDLER.post(mRunnableClose);

                        }
                    }
                });
            }
        }
    }

    /**
     * Client number decoded from the allocation. Every user of it decodes again from orderSuccess
     * while it is empty.
     */
    private String CallerNumber = "";
    /**
     * Text of the last act 3 push, used as the SMS body.
     */
    private String smsMsg = "";
    /**
     * Set only by an act 3 push. It makes each later 0x13 packet keep the SMS row visible.
     */
    private boolean isSMS = false;

    /**
     * Last logged pair of server and local car state in doReportCheckUNload, used to log only on
     * change.
     */
    private String tmpStatus = "";

    /**
     * Announcement flag: 0 before the win announcement, 2 after doCallMovePosition69, 1 after the
     * message box is closed.
     */
    private int isTextStep = 0;
    /**
     * doCallMovePosition69 and doReportLoadPassenger push a recognition group here on each call.
     */
    private Stack<ENRecogGroup> mStackRecord = new Stack<ENRecogGroup>();

    // 프래그먼트 종료
    private Runnable mRunnableClose = new Runnable() {

        @Override
        public void run() {
            exeCloseFragmentBack();
        }
    };

}
