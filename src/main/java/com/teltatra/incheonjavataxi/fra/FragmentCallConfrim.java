/*
 * Shows an incoming dispatch call and lets the driver accept or reject it before a countdown runs
 * out. onCreate parses the JSON argument, and onActivityCreated loads the allocation config. When
 * that load completes, it fills a countdown stack that doCountDownAcceptMaxTime drains once a
 * second and calls doCallMovePosition67 to lay out the distance, pickup and destination text.
 * Accept, reject and timeout all go through APPOnHandlerEvent, which sends a PKCMDB2 reply and
 * schedules mRunnableClose to swap in FragmentUIMain. Server packets in APPOnReceivePacket and
 * dialog callbacks in EVTOnDismiss, EVTOnCancel and CrayonEventDialogFra can also fail, cancel or
 * close the screen. STATE_STEP is shared between these paths and keeps the answer controls
 * disabled once the call is accepted.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.log.Log;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.inter.EVTOnDialogListener;
import com.teltatra.incheonjavataxi.item.ENRecogGroup;
import com.teltatra.incheonjavataxi.item.ENRecogNation;
import com.teltatra.incheonjavataxi.item.ENUICallCmd;
import com.teltatra.incheonjavataxi.item.ItemCallColor;
import com.teltatra.incheonjavataxi.loader.LoadSqlConfig39;
import com.teltatra.incheonjavataxi.util.UI;
import com.brivaza.dao.DAOUser;
import com.brivaza.packet.PKCMD13CB;
import com.brivaza.packet.PKCMD34;
import com.brivaza.packet.PKCMD39CB;
import com.brivaza.packet.PKCMD77;
import com.brivaza.packet.PKCMD77CB;
import com.brivaza.packet.PKCMDB2;
import com.brivaza.packet.PRCMD69;
import com.brivaza.packet.PRCMDB3;
import com.brivaza.packet.PRCMDB7;
import com.brivaza.packet.data.ENUMCallState;
import com.brivaza.packet.data.ENUiSate;
import com.brivaza.packet.data.EnumCarState;
import com.brivaza.packet.data.ItemSateRoot;
import com.google.gson.Gson;

import java.util.Stack;
import java.util.Timer;

import util.Logging;
import util.UTILConfig;
import util.UTILString;

/**
 * Acts as its own click listener, confirm-dialog listener and dialog dismiss/cancel listener, so
 * every button and child dialog reports back into this one instance.
 */
public class FragmentCallConfrim extends FragmentRoot  implements View.OnClickListener, FraDialogConfirm.FraDialogEventListener , EVTOnDialogListener {
    public static final String PARAM_CMD = "paramcommand";

    public static final String TAG = "FragmentCallConfrim";

    /**
     * Order code from the argument JSON; it stays 0x00 unless onCreate sees 0xB7, and the loader
     * callback starts the countdown only for 0xB7.
     */
    private byte mCmdOrder = 0x00;
    /**
     * Raw JSON of the call command; it is kept so doCallMovePosition67 and FragmentCallFail can
     * parse it again.
     */
    private String paramCmdStr = "";

    /**
     * Parsed 0xB7 order that supplies the allocation index for every PKCMDB2, PKCMD34 and PKCMD77
     * sent from here; it is null when onCreate did not see 0xB7 or parsing failed.
     */
    private PRCMDB7 orderCmd = null;


    private boolean checkMyCallDrive = true;
    private final int STATE_CALL_COM = 0;
    private final int STATE_CALL_ACCEPT = 1;
    private final int STATE_CALL_ONDRIVE = 2;
    private final int STATE_CALL_ONDRIVE_NODESTION = 3;
    /**
     * Set to STATE_CALL_ACCEPT by exeAcceptCallAlloc and reset by doReleaseResource; onCreateView
     * and the loader callback read it so a re-inflated view neither re-enables the buttons nor
     * restarts the countdown.
     */
    private int STATE_STEP = STATE_CALL_COM;
    static final int EVT_CLOSE = 0xFF01;
    private final int MAX_CNT_TIME = 10;
    /**
     * Message ids sent through the host handler; EVT_STEP2_WAIT_ALLCATION and
     * EVT_STEP_TIMEOUT_CLOSE are matched in APPOnHandlerEvent.
     */
    final int EVT_STEP2_WAIT_ALLCATION = 0xFF00;
    final int EVT_STEP2_WAIT_ALLCATION_SUCCESS = 0xFF01;
    final int EVT_STEP2_WAIT_REPUTATION = 0xFF02;
    final int EVT_STEP_TIMEOUT_CLOSE = 0xFF03;

    private Context mContext;
    private View inflatedView = null;
    private TextView textViewTopDestiNationInfo;
    private LinearLayout ll_middleAddress;
    private Button btnButtonAccept = null;
    private Button btnButtonReject = null;
    /**
     * Set only by onConfigurationChanged; afterwards btn_carState is not hidden and the loader
     * callback returns before the TTS prompt.
     */
    private boolean isRotate = false;
    /**
     * Read from the "checkBoxCall_Large" preference in onCreateView; when true, the whole middle
     * address block also counts as an accept tap.
     */
    private boolean isLarge = true;
    private Button btn_carState = null;
    Timer mTimer = null;
    /**
     * Seconds still to display, popped one per tick; an empty stack means the time is up.
     */
    Stack<Integer> mStackCountDown = new Stack<>();
    Runnable mRunnableCountDown = new Runnable() {

        @Override
        public void run() {
            doCountDownAcceptMaxTime();
        }
    };

    /**
     * Local handler that drives the countdown and close runnables; EVT_CLOSE posts the close only
     * while the fragment still has an activity.
     */
    Handler mHANDLER = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == EVT_CLOSE) {
                try {
                    if (getActivity() != null) {
                        mHANDLER.post(mRunnableClose);
                    }
                } catch (Exception e) {
                    Logging.TraceLog(getClass(), "Except 89" + e.getMessage());
                }
            }
        }
    };


    /**
     * Stores the command JSON in the arguments so onCreate can read it back after the fragment is
     * created.
     */
    public static FragmentCallConfrim newInstance(String cmd) {
        FragmentCallConfrim fragment = new FragmentCallConfrim();
        Bundle args = new Bundle();
        args.putString(PARAM_CMD, cmd);
        fragment.setArguments(args);
        fragment.setRetainInstance(false);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.fragment_callconfrim, container, false);

        ll_middleAddress = (LinearLayout) inflatedView.findViewById(R.id.ll_middleAddress);
        btnButtonAccept = (Button) inflatedView.findViewById(R.id.sectionButtonAccept);
        btnButtonReject = (Button) inflatedView.findViewById(R.id.sectionButtonReject);
        btn_carState = (Button) inflatedView.findViewById(R.id.btn_carState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to true when the preference has never been saved.
        isLarge = sharedPreferences.getBoolean("checkBoxCall_Large",true);

        // The address block is tappable only in large mode and only before the call is accepted.
        ll_middleAddress.setEnabled(isLarge && STATE_STEP != STATE_CALL_ACCEPT);

        // Once accepted (a rotation re-inflates the view), the answer buttons stay disabled.
        btnButtonAccept.setEnabled(STATE_STEP != STATE_CALL_ACCEPT);
        btnButtonReject.setEnabled(STATE_STEP != STATE_CALL_ACCEPT);

        return inflatedView;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Marks the rotation before rebuilding, so the onActivityCreated call below sees it.
        isRotate = true;
        Log.log(getClass(), "orientation: " + newConfig.orientation);
        ViewGroup vi = (ViewGroup) getView();
        // Clears the old layout so the freshly inflated one is the only child.
        vi.removeAllViewsInLayout();
        vi.addView(onCreateView(getActivity().getLayoutInflater(), vi, null));
        // Calling this again also reloads the config and refills the countdown stack, so the
        // countdown restarts from the full wait time after a rotation (none once accepted).
        onActivityCreated(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();

        if (getArguments() != null) {
            // The JSON is parsed twice: once as PRCMD69 to read the order code, then, if that code
            // is 0xB7, as the full PRCMDB7.
            paramCmdStr = getArguments().getString(PARAM_CMD);
            Log.log(getClass(), "...onCreate paramCmdStr " + paramCmdStr);
            try {
                // Malformed JSON throws into the catch below, leaving mCmdOrder at 0 and orderCmd
                // null, so no countdown ever starts.
                PRCMD69 prcmd69 = new Gson().fromJson(paramCmdStr, PRCMD69.class);
                byte cmd = prcmd69.getOrderCode();
                if (cmd == (byte) 0xB7) {
                    Log.log(getClass(), "...0xB7");
                    mCmdOrder = (byte) 0xB7;
                    orderCmd = new Gson().fromJson(paramCmdStr, PRCMDB7.class);
                    checkMyCallDrive = true;
                }
            } catch (Exception e) {
                Log.log(getClass(), "...onCreate err " + e.getMessage());
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        TextView tv = (TextView) getView().findViewById(R.id.tv_call_area);
        // In large mode the middle block gets a click binding, a tinted background and the area
        // label; otherwise it stays white with no label and no click binding is added.
        if(isLarge){
            UI.bindOnClickEvent(getView(), R.id.ll_middleAddress, this);
            ll_middleAddress.setBackgroundColor(Color.parseColor("#aaeeddff"));
            tv.setText(R.string.text_system_call_area);
        }else {
            ll_middleAddress.setBackgroundColor(Color.parseColor("#FFffffff"));
            tv.setText("");
        }

        // Accept, reject and the car-state button all route to onClick below.
        UI.bindIdsOnClickEvent(getView(), this, R.id.sectionButtonAccept, R.id.sectionButtonReject, R.id.btn_carState);
        // On first creation the car-state button starts invisible; after a rotation it keeps the
        // visibility of the new layout.
        if(!isRotate){
            btn_carState.setVisibility(View.INVISIBLE);
        }
        textViewTopDestiNationInfo = (TextView) getView().findViewById(R.id.textViewTopDestiNationInfo);

        UI.bindTypePaceArray(getView(), R.id.sectionButtonLoad, R.id.sectionButtonAccept, R.id.sectionButtonReject, R.id.textViewDestinationAdd, R.id.textViewTopDestiNationInfo, R.id.textViewTopAddress, R.id.textViewTopUserDistance, R.id.ll_middleAddress, R.id.sectionButtonUnLoad, R.id.buttonCallCancel, R.id.textViewToPAllocSuccMsg, R.id.textPassengerCall, R.id.textDisplayCallTop, R.id.textViewLoadWaitPassengerLocation, R.id.textDisplayA3, R.id.textViewLoadWaitCustomerDetail2);
        // forceLoad starts the load, and the listener registered right after receives the
        // PKCMD39CB result or null when none exists.
        LoadSqlConfig39 loadSqlConfig39 = new LoadSqlConfig39(getActivity());
        loadSqlConfig39.forceLoad();
        loadSqlConfig39.registerListener(0, new Loader.OnLoadCompleteListener<PKCMD39CB>() {
            @Override
            public void onLoadComplete(Loader<PKCMD39CB> loader, PKCMD39CB data) {
                // After the accept a rotation restarts no countdown.
                if (mCmdOrder == (byte) 0xB7 && STATE_STEP != STATE_CALL_ACCEPT) {
                    // Falls back to 6 seconds when no 0x39 configuration is stored.
                    int cntWaitCall = 6;
                    if (data == null) {
                        Log.log(getClass(), "..콜은 왔지만 0x39전문이 없습니다 ::");

                    } else
                        cntWaitCall = data.getAllocwaitinterval();

                    // 수락 대기 카운트다운: cntWaitCall..0 뒤에 0을 두 번 더 표시
                    mStackCountDown.clear();
                    mStackCountDown.push(0);
                    mStackCountDown.push(0);
                    // Worked example: with cntWaitCall 6 the pushes are 0,0,0,1,…,6, so the pops
                    // read 6,5,4,3,2,1,0,0,0, which is nine one-second ticks before the stack is
                    // empty.
                    for (int i = 0; i < (cntWaitCall + 1); i++) {
                        mStackCountDown.push(i);
                    }

                    // A rotation refills the stack; the running chain is replaced, not doubled.
                    mHANDLER.removeCallbacks(mRunnableCountDown);
                    mHANDLER.post(mRunnableCountDown);

                    // Lays out distance, pickup and destination from the same JSON each time this
                    // runs, including after a rotation.
                    doCallMovePosition67(paramCmdStr);
                    // After a rotation the screen is rebuilt but the car-state button is not
                    // hidden and the voice prompt is not repeated.
                    if(isRotate) return;
                    btn_carState.setVisibility(View.GONE);
                    getmListener().OnFragmentTTSSpeak("콜 받으시겠습니까?");
                    Logging.TraceLog(getClass(),"콜 받으시겠습니까?");
                }


            }
        });

        RelativeLayout bg = (RelativeLayout) getView().findViewById(R.id.bg_alpha);
        // Maps the saved brightness step to a black overlay: step 0 or lower uses the darkest
        // alpha, step 1 a lighter one, step 2 lighter still, and 3 or more is fully transparent.
        int step = UTILConfig.getSaveMain_Bright(getContext());
        Log.log(getClass(), "111 step: " + step);
        if (step < 1) {
            bg.setBackgroundColor(Color.parseColor("#bb000000"));
        } else if (step < 2) {
            bg.setBackgroundColor(Color.parseColor("#88000000"));
        } else if (step < 3) {
            bg.setBackgroundColor(Color.parseColor("#44000000"));
        } else {
            bg.setBackgroundColor(Color.parseColor("#00000000"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Single close action shared by timeout, reject, cancel, dialog results and the car-state
     * alert; each caller decides its own delay.
     */
    private Runnable mRunnableClose = new Runnable() {

        @Override
        public void run() {
            exeCloseFragmentBack();
        }
    };

    /**
     * Cancels the timer and drops every pending countdown and close post, so no runnable touches
     * this fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "Except 83" + e.getMessage());
        }

        try {
            if (mHANDLER != null) {
                mHANDLER.removeCallbacks(mRunnableCountDown);
                mHANDLER.removeCallbacks(mRunnableClose);
                mHANDLER.removeCallbacksAndMessages(null);
            }
            if (mRunnableCountDown != null)
                mRunnableCountDown = null;
            if (mRunnableClose != null)
                mRunnableClose = null;

        } catch (Exception e) {
            Logging.TraceLog(getClass(), "Except 84" + e.getMessage());
        }

        super.onDestroy();
    }



    /**
     * Last value shown on the accept button; it starts at 10 so onResume does not close before the
     * countdown has run.
     */
    private int mCnt = 10;

    /**
     * Each tick schedules the next tick before popping, so the chain continues until a call finds
     * the stack empty; that call removes the chain and asks the host handler for
     * EVT_STEP_TIMEOUT_CLOSE.
     */
    private void doCountDownAcceptMaxTime() {
        if (mStackCountDown == null
                || mStackCountDown.size() <= 0
                || mStackCountDown.isEmpty()) {

            if (mHANDLER != null && mRunnableCountDown != null) {
                mHANDLER.removeCallbacks(mRunnableCountDown);
                mHANDLER.removeCallbacksAndMessages(null);
            }

            // The timeout message leads to exeRejectCallAlloc with STATE_TIMEOVER in
            // APPOnHandlerEvent.
            getmHandler().sendEmptyMessage(EVT_STEP_TIMEOUT_CLOSE);
            return;
        }
        mHANDLER.postDelayed(mRunnableCountDown, 1000);
        // The popped value replaces the accept button text, for example "수락 3" three ticks before
        // the zeros.
        mCnt = mStackCountDown.pop();


        Log.i("FragmentCallConfrim", "444 mCnt: " + mCnt);

        if (mCnt >= 0) {
        }

        String timer = "수락 " + mCnt;
        UI.bindButtonText(getView(), R.id.sectionButtonAccept, timer);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logging.TraceLog(getClass(), "FragmentCallConfrim onResume() " + mCnt);
        // If the countdown already reached zero while the fragment was paused, the screen closes
        // as soon as it returns to the foreground.
        if (mCnt <= 0) {
            mHANDLER.post(mRunnableClose);
        }
    }


    /**
     * Compares the car state stored for the active user with the state the server reports in 0x13
     * and sends an unload report only when the server shows TMPCAR while the local state is
     * ONDRIVE.
     */
    private void doReportCheckUNload(byte cmd, byte[] msg, String jsonString) {
        DAOUser userVO = DAOUser.queryActivateUser(getActivity());

        PKCMD13CB report13CB = new Gson().fromJson(jsonString, PKCMD13CB.class);

        Log.log(getClass(),"0x13c....#################################################");
        Log.log(getClass(), "0x13c...[" + jsonString + "]");
        Log.log(getClass(), "0x13c...0x01이 아니면 모두 정지유저임" + "\n[.." + report13CB.getUserState() + "]");
        Log.log(getClass(), "0x13c...getAllocIndex()\t[.." + report13CB.getAllocIndex() + "]");
        Log.log(getClass(), "0x13c...서버에서 내려준상태 cmd.getCarstate()\t[.." + report13CB.getCarstate() + "]");
        Log.log(getClass(), "0x13c...현재 디비에 저장된 카스테이트 \t[.." + userVO.getCarState() + "]");

        // Codes with no matching EnumCarState leave CAR_STATE_DEFAULT, which matches neither
        // branch below, so nothing is sent.
        int mycarState = userVO.getCarState();
        EnumCarState myCarSate = EnumCarState.CAR_STATE_DEFAULT;
        EnumCarState ServeCarState = EnumCarState.CAR_STATE_DEFAULT;

        for (EnumCarState en : EnumCarState.values()) {
            if (en.getCode() == mycarState) {
                myCarSate = en;
                break;
            }
        }

        for (EnumCarState en : EnumCarState.values()) {
            if (en.getCode() == report13CB.getCarstate()) {
                ServeCarState = en;
                break;
            }
        }
        Log.log(getClass(), "0x13...내상태 \t[.." + myCarSate + "]");
        Log.log(getClass(), "0x13...서버상태  \t[.." + ServeCarState + "]");

        if (ServeCarState.getCode() == EnumCarState.CAR_STATE_TMPCAR.getCode()) {//서버에서 빈차띄웠을때
            Log.log(getClass(), "...서버가 빈차이고..");
            if (myCarSate.getCode() == EnumCarState.CAR_STATE_ONDRIVE.getCode()) {//내가 운전중일때
                Log.log(getClass(), "...내가 운전중이면...하차다..");
                doReportUnLoad();
            }
        } else if (ServeCarState.getCode() == EnumCarState.CAR_STATE_ONDRIVE.getCode()) {//서버에서 운행중 일때
            // Server ONDRIVE with local WAIT_LOAD only logs; no packet is sent for that pair.
            if (myCarSate.getCode() == EnumCarState.CAR_WAIT_LOAD.getCode()) {//내가 승차대기중
                Log.log(getClass(), "...내가   승차대기중이고 서버거 승차면 승차한다.");
            }
        }
    }

    /**
     * Ignores packets once the view is gone, because every handled case reads or updates views.
     */
    @Override
    public void APPOnReceivePacket(byte cmd, byte[] msg, String jsonString) {
        // 0x13 and 0x31 are skipped in the warning log; every other command is logged before
        // dispatch.
        if (cmd != 0x13 && cmd!=0x31)
            Log.w(getClass(), "APPOnReceivePacket [" + cmd + "] jsonString " + jsonString);
        if (getView() == null)
            return;

        switch (cmd) {
            case (byte) 0xB0: //콜을 못잡엇습니다.
            case (byte) 0x70:
            case (byte) 0xB3: // 배차취소요청(서버 -> 단말)
                // 0xB0 and 0x70 mean the call was lost; 0xB3 falls through to the cancel handling
                // further down.
                if (cmd == (byte) 0xB0 || cmd == 0x70) {
                    Log.log(getClass(), "msg 0xB0: " + msg);
                    Log.log(getClass(), "콜 실패 ");
                    UTILConfig.bringBackForeGroundPower(getActivity());
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    try{
                        // fCnt makes sure the failure dialog is shown only once; later 0xB0 or
                        // 0x70 packets return without doing anything.
                        if (fCnt <= 0) {
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            Fragment prev = fragmentManager.findFragmentByTag("FragmentCallFail");
                            Log.log(getClass(), "prev: " + prev);
                            if (prev != null) {
                                ft.remove(prev);
                                ft.commitAllowingStateLoss();
                                fragmentManager.popBackStack();

                            }
                            FragmentCallFail fragmentCallFail = FragmentCallFail.newInstance(paramCmdStr);
                            fragmentCallFail.show(fragmentManager, "FragmentCallFail");
                            // The dialog reports back through EVTOnDismiss, whose FragmentCallFail
                            // branch closes this screen.
                            fragmentCallFail.setEvtOnDialogListener(this);
                            fCnt++;
                        }else return;
                    }catch (Exception e){
                        Logging.TraceLog(getClass(),"Except 92"+e.getMessage());
                    }


                    return;
                }

                try{
                    // Brings the app back to the foreground before speaking the cancel message.
                    UTILConfig.bringBackForeGroundPower(getActivity());
                }catch (Exception e){
                    Logging.TraceLog(getClass(),"Except 90"+e.getMessage());

                }

                try {
                    Log.log(getClass(), "...0xB3  배차취소요청(서버 -> 단말)");
                    PRCMDB3 prcmdb3 = new Gson().fromJson(jsonString, PRCMDB3.class);

                    // The screen closes one second after the cancel message is spoken and shown;
                    // if the message is null, only the foreground call happens and the screen
                    // stays open.
                    if (prcmdb3.getCancelMessage() != null) {
                        String messageCall = UTILString.getStringEUCKR(prcmdb3.getCancelMessage());
                        getmListener().OnFragmentTTSSpeak(messageCall);
                        UI.toast(getActivity(), messageCall);

                        mHANDLER.postDelayed(mRunnableClose, 1000);
                    }
                } catch (Exception e) {
                    Log.log(getClass(), "...0xB3 배차취소요청(서버 -> 단말) 오류 " + e.getMessage());
                }
                break;


            case (byte) 0xB7: // 지령 콜 메시지
                Log.log(getClass(), " ENRecogGroup.CALL_CONFIRM 배차지령 수락저부..");

                break;



            case (byte) 0xB9:
                Log.log(getClass(), "...0xB9");

                break;

            case (byte) 0x13:
                // Car-state reports are checked on every 0x13 while this screen is visible.
                doReportCheckUNload(cmd, msg, jsonString);
                break;

            case (byte) 0x67:
                Log.log(getClass(), " ENRecogGroup.CALL_CONFIRM 배차지령 수락저부..");
                break;


            case (byte) 0x77:
                PKCMD77CB reportB77CB = null;
                try {
                    // Reply to the PKCMD77 that exePassengerCall sends; a result of 1 only logs,
                    // and any other value shows a failure toast.
                    reportB77CB = new Gson().fromJson(jsonString, PKCMD77CB.class);
                    if (reportB77CB.getCallresult() == 1) {
                        Log.log(getClass(), "...전화걸기 성공입니다...");

                    } else {
                        UI.showToast(getActivity(), "알림", "전화걸기 실패했습니다.", Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    Logging.TraceLog(getClass(), "Except 91"+e.getMessage());

                }
                break;

            default:
                break;
        }
    }

    /**
     * Count of failure dialogs shown, used to show the dialog only once.
     */
    private int fCnt = 0;
    Stack<ENRecogGroup> mStackRecord = new Stack<>();

    /**
     * Hides the mike view and clears its tag; a null view is skipped.
     */
    private void exeStopMike() {
        final View vMike = UI.bindViewVisibility(getView(), R.id.imageViewMike, View.GONE);
        Log.log(getClass(), "FragmentCallConfrim\t exeStopMike");

        if (vMike != null) {
            vMike.setTag(null);
            vMike.getAnimation();
        }
    }


    /**
     * Fills the top area from a PRCMDB7 and scales three text views by how much content exists.
     * Each part adds steps to addSize, detailSize and targetSize, which index weightSize. The
     * indices never go past 4.
     */
    private void doCallMovePosition67(String jsonString) {

        Log.log(getClass(), "jsonString: " + jsonString);
        PRCMDB7 prcmd = new Gson().fromJson(jsonString, PRCMDB7.class);

        Log.log(getClass(), " prcmd.getAllocationType() " + prcmd.getAllocationType());
        Log.w(TAG, "getAllocationType: " + prcmd.getAllocationType());

        // 1. 승객거리표시
        //    0 ~ 100    ===> 1분이내
        //    100 ~ 500  ===> 3분이내
        //    500 ~ 1000 ===> 4분이내
        short passengerdistance = prcmd.getDistanceWithPassenger();
        // A zero distance hides the distance view; the text is still set below with 0 minutes.
        if (passengerdistance == 0) {
            UI.bindViewVisibility(getView(), R.id.textViewTopUserDistance, View.GONE);
        }
        // Worked examples: 50 m shows as "100m / 1분", 300 m as "300m / 3분", and 1200 m as 3 +
        // 1200/500 = 5 minutes, shown as "1.20km / 5분" because it is over 1000. Negative values
        // give 0 minutes.
        int minutes = 3;
        if (passengerdistance >= 1 && passengerdistance <= 100) {
            minutes = 1;
            passengerdistance = 100;
        } else if (passengerdistance > 100 && passengerdistance <= 500) {
            minutes = 3;

        } else if (passengerdistance > 500) {
            minutes = 3 + (passengerdistance / (500));
        } else {
            minutes = 0;
        }

        if (passengerdistance > 1000) {

            UI.bindButtonText(getView(), R.id.textViewTopUserDistance, String.format("예상 %.2fkm / %d분", passengerdistance / 1000f, minutes));
        } else {
            UI.bindButtonText(getView(), R.id.textViewTopUserDistance, String.format("예상 %dm / %d분", passengerdistance, minutes));

        }


        // Text sizes are read before any change, so each scale factor applies to the layout's base
        // size and not to an already scaled one.
        TextView tvIdAddress = (TextView) getView().findViewById(R.id.textViewTopAddress);
        textViewDestinationAdd = (TextView) getView().findViewById(R.id.textViewDestinationAdd);

        // The tag starts false and each destination branch below sets it true, so the cast below
        // always finds a Boolean.
        textViewDestinationAdd.setTag(false);
        float fAdd = tvIdAddress.getTextSize();
        float fDetail = textViewTopDestiNationInfo.getTextSize();
        float fTarget = textViewDestinationAdd.getTextSize();

        String placeCustomer = "";
        String placeDetailMsg = "";
        int addSize = 0;
        int detailSize = 0;
        int targetSize = 0;
        if (prcmd.getPlace() != null) {
            placeCustomer = UTILString.getStringEUCKx67x68x69(prcmd.getPlace());
            Logging.TraceLog(getClass(), "placeCustomer " + placeCustomer);
            // Drops everything from the marker text onward, keeping only the place text before it.
            int idx = placeCustomer.indexOf("직선거리");
            if(idx >= 0)
                placeCustomer = placeCustomer.substring(0, idx);
            Log.log(getClass(), "placeCustomer.length(): " + placeCustomer.length());
            // An empty place gets a default label and no boost; 1–10 characters add 2 size steps;
            // 11–24 lose their last character and add 1; longer text loses its last character and
            // adds none.
            if (placeCustomer.length() == 0) {
                placeCustomer = "고객 위치입니다.";
            } else if (placeCustomer.length() <= 10) {
                addSize = 2;
            } else if (placeCustomer.length() <= 24) {
                placeCustomer = placeCustomer.substring(0, placeCustomer.length() - 1);
                addSize = 1;
            } else {
                placeCustomer = placeCustomer.substring(0, placeCustomer.length() - 1);
            }
        }

        if (prcmd.getPlaceDetail() != null) {
            placeDetailMsg = UTILString.getStringEUCKx67x68x69(prcmd.getPlaceDetail());
            Log.log(getClass(), ".PRCMDB7.placeDetail " + placeDetailMsg);
        }
        // Detail text of up to 20 characters enlarges both the address and the detail; with no
        // detail the view is hidden and the room goes to the address and destination.
        if (placeDetailMsg.length() > 0) {
            textViewTopDestiNationInfo.setText(placeDetailMsg);
            textViewTopDestiNationInfo.setVisibility(View.VISIBLE);
            if (placeDetailMsg.length() <= 20) {
                addSize += 1;
                detailSize = 1;
            }
        }else{

            textViewTopDestiNationInfo.setVisibility(View.GONE);
            addSize += 1;
            targetSize = 1;
        }


        String destination = null;
        // When both address and name exist they are joined as "address, name"; otherwise whichever
        // one exists is shown alone.
        if (prcmd.getTargetAddress() != null && prcmd.getDestinationdestination() != null) {

            String targetAddress = UTILString.getStringEUCKR(prcmd.getTargetAddress());
            String targetName = UTILString.getStringEUCKx67x68x69(prcmd.getDestinationdestination());
            String target = String.format("%s, %s", targetAddress, targetName);
            Log.log(getClass(), ".PRCMDB7.getTargetAddress " + target);
            markDestinationExists();
            destination = target;
            UI.bindButtonText(getView(), R.id.textViewDestinationAdd, String.format("%s ", target));
        } else if (prcmd.getDestinationdestination() != null) {
            String targetName = UTILString.getStringEUCKx67x68x69(prcmd.getDestinationdestination());
            Log.log(getClass(), ".PRCMDB7.targetName " + targetName);
            destination = targetName;
            UI.bindButtonText(getView(), R.id.textViewDestinationAdd, String.format("%s ", targetName));
            textViewDestinationAdd.setTag(true);

        } else if (prcmd.getTargetAddress() != null) {

            String targetAddress = UTILString.getStringEUCKR(prcmd.getTargetAddress());
            Log.log(getClass(), ".PRCMDB7.getTargetAddress " + targetAddress);
            destination = targetAddress;
            UI.bindButtonText(getView(), R.id.textViewDestinationAdd, String.format("%s ", targetAddress));
            textViewDestinationAdd.setTag(true);

        }

        // A destination of up to 20 characters enlarges the address and destination; with no
        // destination its row is hidden and the address and detail grow instead.
        boolean isDestination = (boolean) textViewDestinationAdd.getTag();
        Logging.TraceLog(getClass(), "isDestination: " + isDestination);
        if (isDestination) {
            UI.bindViewVisibility(getView(), R.id.llDestinationAdd, View.VISIBLE);
            Log.log(getClass(), "PRCMDB7.length " + textViewDestinationAdd.getText().length());
            if (textViewDestinationAdd.getText().length() <= 20) {
                addSize += 1;
                targetSize += 1;
            }
        } else {
            UI.bindViewVisibility(getView(), R.id.llDestinationAdd, View.GONE);
            addSize += 1;
            detailSize += 1;
        }


        Logging.TraceLog(getClass(), "placeDetail: " + placeDetailMsg);
        // Size multipliers indexed by the step counts. Worked example: an 8-character place,
        // 15-character detail and short destination give addSize 2+1+1 = 4 (1.8x) and detailSize
        // and targetSize 1 (1.2x).
        float[] weightSize = {
                1.0f,
                1.2f,
                1.4f,
                1.6f,
                1.8f,
                1.8f,
        };
        Log.log(getClass(), "tvSize addSize: " + weightSize[addSize]);
        Log.log(getClass(), "tvSize detailSize: " + weightSize[detailSize]);
        Log.log(getClass(), "tvSize targetSize: " + weightSize[targetSize]);
        Log.log(getClass(), "fAdd: " + fAdd);
        // Sizes are in pixels because getTextSize returned pixels.
        tvIdAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, fAdd * weightSize[addSize]);
        tvIdAddress.setText(placeCustomer);
        textViewTopDestiNationInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, fDetail * weightSize[detailSize]);
        textViewTopDestiNationInfo.setText(placeDetailMsg);
        textViewDestinationAdd.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTarget * weightSize[targetSize]);
        textViewDestinationAdd.setText(destination);
        Log.log(getClass(), "Dimens: " + getResources().getDimension(R.dimen.tv_topAddress));
        Log.log(getClass(), "tv_nationInfo: " + getResources().getDimension(R.dimen.tv_nationInfo));

    }

    /**
     * Flags the destination row as visible for the check in doCallMovePosition67.
     */
    private void markDestinationExists() {
        textViewDestinationAdd.setTag(true);
    }


    private TextView textViewDestinationAdd;

    /**
     * Joins the list into one string and colors each item's span. For example, items of length 3
     * and 2 get spans [0,3) and [3,5).
     */
    private void doPrintTitleColor(int idTextView, int boff, ItemCallColor[] list) {
        Log.w(TAG, "list: " + list);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        int color = 0x000000;
        int end = 0;
        int start = 0;
        for (ItemCallColor item : list) {
            start = end;
            end += item.getText().length();
            // Each item's color is a resource id and is resolved through mContext.
            color = mContext.getResources().getColor(item.getColor());
            builder.append(item.getText());
            builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        Log.log(getClass(), "뿌려질 데이타 [" + builder + "] " + builder.toString());
        UI.bindText(getActivity(), idTextView, builder);
    }


    /**
     * Sends a PKCMD34 unload report for the current allocation with fixed distance and charge
     * values; a null orderCmd throws inside the try and is only logged.
     */
    private void doReportUnLoad() {
        try {
            Log.log(getClass(), "..하차보고...");
            PKCMD34 reportB34 = new PKCMD34();
            reportB34.setAllocindex(orderCmd.getAllocindex());
            reportB34.setDrivedistance(1000);
            reportB34.setDrivecharge(2000);
            byte[] b34 = reportB34.composePacketByOder(getActivity(), null);
            getRemoteServiceListener().RemoteServiceDirectSend(b34);
            Logging.TraceLog(getClass(), "[send34]");
        } catch (Exception e) {
            Log.log(getClass(), "..하차알림 오류" + e.getMessage());
        }

    }

    /**
     * Accept taps only post RECOG_OK to the host handler; the actual accept runs in
     * APPOnHandlerEvent.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_carState:
                DAOUser userVO = DAOUser.queryActivateUser(getActivity());
                Logging.TraceLog(getClass(), "onClick 차량상태확인 0x13...현재 디비에 저장된 카스테이트 \t[.." + userVO.getCarState() + "]");
                // Only the second listener closes the screen; the first does nothing.
                UI.showAlert(mContext, "알림", "메인으로 돌아가시겠습니까?", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHANDLER.post(mRunnableClose);
                    }
                });
                break;

            // The middle address block behaves like the accept button, but it is bound only in
            // large mode.
            case R.id.ll_middleAddress:
            case R.id.sectionButtonAccept:
                Logging.TraceLog(getClass(), "onClick ..PKCMDB2 sectionButtonAccept 수락  ");
                getmHandler().sendEmptyMessage(ENRecogNation.RECOG_OK.getnId());

                view.setFocusable(false);
                break;


            case R.id.sectionButtonReject:
                Logging.TraceLog(getClass(), "onClick ..PKCMDB2 sectionButtonReject 거절 ");
                Log.log(getClass(), "..PKCMDB2 sectionButtonReject 거절 ");

                // Reject asks for confirmation first; CrayonEventDialogFra turns the OK press into
                // RECOG_NO.
                FraDialogConfirmAllocCancel dialog = FraDialogConfirmAllocCancel.showDialogProgress(
                        getActivity().getSupportFragmentManager(),
                        getString(R.string.text_alert_ask_alloc_reject));
                dialog.setFraDialogEventListener(this);

                view.setFocusable(false);
                break;


            case R.id.textViewToPAllocSuccMsgButtonClose:
                // Hides the allocation-success message layout.
                UI.bindViewVisibility(getView(), R.id.textViewToPAllocSuccMsgLayout, View.GONE);
                break;

            default:
                break;

        }

    }

    /**
     * Dismisses any "FraDialogConfirm" dialog still showing, so it does not outlive this fragment;
     * errors are logged and detach goes ahead.
     */
    @Override
    public void onDetach() {
        try {
            Log.log(getClass(), "....창닫기  FraDialogConfirm ");
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("FraDialogConfirm");
            if (prev != null && prev instanceof DialogFragment) {
                DialogFragment dialog = (DialogFragment) prev;
                dialog.dismiss();
                ft.remove(prev);
                ft.commitAllowingStateLoss();

            }
            ft.addToBackStack(null);
        } catch (Exception e) {
            Log.log(getClass(), "...오류" + e.getMessage());
        }

        super.onDetach();
    }


    /**
     * Marks the call accepted, replaces the countdown with a 30-second fallback close, sends
     * PKCMDB2 with SATE_CALL_OK, and asks for the wait-for-result dialog.
     */
    private void exeAcceptCallAlloc() {

        Log.log(getClass(), "88888 exeAcceptCallAlloc");

        // Set first, so a rotation during the steps below still keeps the buttons disabled and the
        // countdown stopped.
        STATE_STEP = STATE_CALL_ACCEPT;
        try {
            if (mHANDLER != null && mRunnableCountDown != null) {
                mHANDLER.removeCallbacks(mRunnableCountDown);
                mHANDLER.removeCallbacksAndMessages(null);
                // This close still runs if an allocation success arrives, because the
                // CMD_ALLOC_SUCCESS branch of EVTOnDismiss does not remove it.
                mHANDLER.postDelayed(mRunnableClose, 30000);
            }

            // Any wait dialog left from before is removed, so only the new one is shown.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("FraDialogWaitAlloc");
            if (prev != null && prev instanceof FraDialogWaitAlloc) {
                ((FraDialogWaitAlloc) prev).dismissAllowingStateLoss();
                ft.remove(prev);
                ft.commitAllowingStateLoss();
            }

            Log.log(getClass(), ">>>PKCMDB2 콜들어온거 orderCmd  " + orderCmd);
            Log.log(getClass(), ">>>PKCMDB2 콜들어온거 orderCmd  " + orderCmd.getAllocindex());
            PKCMDB2 reportB2 = new PKCMDB2();
            reportB2.setAllocindex(orderCmd.getAllocindex());
            reportB2.setCallstate(ENUMCallState.SATE_CALL_OK.getCode());
            byte[] b2 = reportB2.composePacketByOder(getActivity(), null);
            getRemoteServiceListener().RemoteServiceDirectSend(b2);
            Logging.TraceLog(getClass(), "[sendB2]");
            Log.log(getClass(), "...PKCMDB2 send " + new Gson().toJson(reportB2));
            // APPOnHandlerEvent shows FraDialogWaitAlloc when this message arrives.
            getmHandler().sendEmptyMessage(EVT_STEP2_WAIT_ALLCATION);
        } catch (Exception e) {
            Log.log(getClass(), ">>> 콜들어온거 수락 오류발생 " + e.getMessage());

        }

        // These run even if sending failed, so the driver cannot answer twice.
        ll_middleAddress.setEnabled(false);
        btnButtonAccept.setEnabled(false);
        btnButtonReject.setEnabled(false);

    }

    /**
     * Sends PKCMDB2 with the given reject or timeout state, then closes the screen after 100 ms.
     */
    private void exeRejectCallAlloc(ENUMCallState callState) {
        Logging.TraceLog(getClass(), "[exeRejectCallAlloc]: " + callState.getCode());
        try {

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("FraDialogWaitAlloc");
            if (prev != null && prev instanceof FraDialogWaitAlloc) {
                ((FraDialogWaitAlloc) prev).dismissAllowingStateLoss();
                ft.remove(prev);
                ft.commitAllowingStateLoss();
            }

            Log.log(getClass(), ">>>PKCMDB2 콜들어온거 orderCmd  " + Integer.toHexString(orderCmd.getOrderCode()));
            Log.log(getClass(), ">>>PKCMDB2 콜들어온거 orderCmd  " + orderCmd);
            Log.log(getClass(), ">>>PKCMDB2 콜들어온거 orderCmd  " + orderCmd.getAllocindex());

            // Clears the countdown and any pending close before the short close is posted below.
            if(mHANDLER != null && mRunnableCountDown != null)
                mHANDLER.removeCallbacksAndMessages(null);

            PKCMDB2 reportB2 = new PKCMDB2();
            reportB2.setAllocindex(orderCmd.getAllocindex());
            reportB2.setCallstate(callState.getCode());
            byte[] b2 = reportB2.composePacketByOder(getActivity(), null);
            getRemoteServiceListener().RemoteServiceDirectSend(b2);
            Logging.TraceLog(getClass(), "...PKCMDB2 reject " + new Gson().toJson(reportB2));

        } catch (Exception e) {
            Log.log(getClass(), "...PKCMDB2 reject e " + e.getMessage());
        }


        if (getActivity() != null && mHANDLER != null) {
            mHANDLER.postDelayed(mRunnableClose, 100);
        }

        ll_middleAddress.setEnabled(false);
        btnButtonAccept.setEnabled(false);
        btnButtonReject.setEnabled(false);

    }


    /**
     * Decodes the customer number from the order, sends it in a PKCMD77 with its byte length, and
     * receives the result as 0x77 in APPOnReceivePacket.
     */
    private void exePassengerCall() {
        try {
            Log.log(getClass(), "...err 전화통화" + paramCmdStr);
            Log.log(getClass(), "...prcmd orderSuccess=" + new Gson().toJson(orderCmd));
            String clientNum = UTILString.getStringEUCKx67x68x69(orderCmd.getClientnum());
            Log.log(getClass(), "...getClientnum " + clientNum);
            PKCMD77 reportB77 = new PKCMD77();
            reportB77.setCustomercallnumber(clientNum.getBytes());
            reportB77.setSizeOfcustomercallnumber((short) reportB77.getCustomercallnumber().length);

            byte[] b77 = reportB77.composePacketByOder(getActivity(), null);
            getRemoteServiceListener().RemoteServiceDirectSend(b77);
            Logging.TraceLog(getClass(), "[send77]");
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "...err 전화통화 " + e.getMessage());
        }
    }

    @Override
    public void APPOnHandlerEvent(Message msg) {
        // Voice or button results: OK accepts and then speaks; NO speaks and then rejects; PHONE
        // starts the customer call; NAVI does nothing here.
        if (msg.what == ENRecogNation.RECOG_OK.getnId()) {
            exeAcceptCallAlloc();
            if (getmListener() != null) {
                String speech = String.format("%s", "수락하셨습니다");
                getmListener().OnFragmentTTSSpeak(speech);
            }
        } else if (msg.what == ENRecogNation.RECOG_NO.getnId()) {
            if (getmListener() != null) {
                String speech = String.format("%s ", "거절 하셨습니다");
                getmListener().OnFragmentTTSSpeak(speech);
            }
            exeRejectCallAlloc(ENUMCallState.STATE_CALL_REJECT);
        } else if (msg.what == ENRecogNation.RECOG_NAVI.getnId()) {

        } else if (msg.what == ENRecogNation.RECOG_PHONE.getnId()) {
            if (getmListener() != null) {
                String speech = String.format("%s ", "통화를 시작합니다");
                getmListener().OnFragmentTTSSpeak(speech);
            }
            exePassengerCall();

        }else if (msg.what == EVT_STEP_TIMEOUT_CLOSE) {
            // The countdown ran out: the screen speaks the timeout and rejects the call with
            // STATE_TIMEOVER.
            if (getmListener() != null) {
                String speech = String.format("%s ", "콜 수락 시간이 초과됐습니다.");
                getmListener().OnFragmentTTSSpeak(speech);
            }
            exeRejectCallAlloc(ENUMCallState.STATE_TIMEOVER);

        }else if(msg.what == EVT_STEP2_WAIT_ALLCATION){
            // The wait dialog is shown on the UI thread; a failure is logged and no dialog
            // appears.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        exeShowDialogWaitCallResult();
                    }catch (Exception e){
                        Logging.TraceLog(getClass(), "APPOnHandlerEvent thread EVT_STEP2_WAIT_ALLCATION Except " + e.getMessage());

                    }
                }
            });


        }
    }

    private void exeShowDialogWaitCallResult() {
        // It cannot be cancelled by the user, and it reports back through EVTOnDismiss and
        // EVTOnCancel.
        FraDialogWaitAlloc fraDialogWaitAlloc = FraDialogWaitAlloc.newInstance();
        fraDialogWaitAlloc.setCancelable(false);
        fraDialogWaitAlloc.show(getActivity().getSupportFragmentManager(), "FraDialogWaitAlloc");
        fraDialogWaitAlloc.setEvtOnDialogListener(this);
    }

    private void doReleaseResource() {
        Log.w(TAG, "### doReleaseResource()");
        // Returns the step to STATE_CALL_COM, so a later onCreateView enables the answer buttons
        // again.
        STATE_STEP = STATE_CALL_COM;

    }


    /**
     * Removes any fragment tagged "FragmentUIMain" and puts a fresh one into R.id.container,
     * allowing state loss so it also works while the activity is stopped. If that throws, the
     * listener's back-press is used instead.
     */
    private void exeCloseFragmentBack() {
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("FragmentUIMain");
            Log.log(getClass(), "prev: " + prev);
            if (prev != null) {
                ft.remove(prev);
                ft.commitAllowingStateLoss();
                fm.popBackStack();
            }

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.container, FragmentUIMain.newInstance(), FragmentUIMain.class.getName()).commitAllowingStateLoss();

            Log.log(getClass(), "..백그라운드로 가서 콜을 받고/혹은 폰락을 걸고 콜을 받고 백그라운드에서 Fragment전환이 허용되지 않기 때문에해당 MainActivity를 새로 띄운다..");
        } catch (Exception e) {
            Log.log(getClass(), "닫기 오류: " + e.getMessage());
            Logging.TraceLog(getClass(), "닫기 오류: " + e.getMessage());
            if (getmListener() != null)
                getmListener().OnFragmentOnBackPressString();
        }
    }

    /**
     * Routes dialog results: reputation and call-fail dialogs close at once; a call-cancel dialog
     * closes only on CMD_CALL_CANCEL_REPORT; a wait-alloc dialog closes at once on CMD_ALLOC_FAIL,
     * stays on CMD_ALLOC_SUCCESS, and closes after 15 s when no command is given.
     */
    @Override
    public void EVTOnDismiss(FragmentDRoot dialogRoor, ENUICallCmd callCmd) {
        Log.log(getClass(), "EVTOnDismiss callCmd " + callCmd);
        Log.log(getClass(), "....EVTOnDismiss..." + dialogRoor.toString());
        if (dialogRoor instanceof FraDialogReputaion) {
            mHANDLER.post(mRunnableClose);
        } else if (dialogRoor instanceof FraDialogCallCancel) {
            if (callCmd != null) {
                Log.log(getClass(), " ENUICallCmd " + callCmd);
                if (callCmd.getnId() == ENUICallCmd.CMD_CALL_CANCEL_CLOSE.getnId()) {

                } else if (callCmd.getnId() == ENUICallCmd.CMD_CALL_CANCEL_REPORT.getnId()) {

                    mHANDLER.post(mRunnableClose);
                }
            }

        } else if (dialogRoor instanceof FraDialogWaitAlloc) {
            Log.log(getClass(), " FraDialogWaitAlloc callCmd " + callCmd);
            if (callCmd != null) {
                Log.log(getClass(), " callCmd.getnId " + callCmd.getnId());
                if (callCmd.getnId() == ENUICallCmd.CMD_ALLOC_SUCCESS.getnId()) {
                    Log.log(getClass(), "############# CMD_ALLOC_SUCCESS callCmd " + callCmd);

                } else if (callCmd.getnId() == ENUICallCmd.CMD_ALLOC_FAIL.getnId()) {
                    Log.log(getClass(), "############# CMD_ALLOC_FAIL callCmd " + callCmd);
                    mHANDLER.post(mRunnableClose);
                }

            } else {
                mHANDLER.postDelayed(mRunnableClose, 15000);
            }
        } else if (dialogRoor instanceof FragmentCallFail) {
            mHANDLER.post(mRunnableClose);
        }

    }

    @Override
    public void EVTOnCancel(FragmentDRoot dialogRoor) {
        Log.log(getClass(), "....EVTOnCancel..." + dialogRoor.toString());
        // Cancelling the reputation dialog goes back through the activity; cancelling the wait
        // dialog closes this screen.
        if (dialogRoor instanceof FraDialogReputaion) {
            getActivity().onBackPressed();
        } else if (dialogRoor instanceof FraDialogWaitAlloc) {
            mHANDLER.post(mRunnableClose);
        }

    }

    @Override
    public void CrayonEventDialogFra(Fragment fraDialog, View v, int callId, Object callData) {
        // Only OK in the reject confirmation has any effect; it posts RECOG_NO, which leads to
        // exeRejectCallAlloc.
        if (fraDialog == null)
            return;
        Log.log(getClass(), "..fucker CrayonEventDialogFra " + fraDialog);
        if (fraDialog instanceof FraDialogConfirmAllocCancel) {

            switch (callId) {
                case R.id.buttonConfirmOK:
                    getmHandler().sendEmptyMessage(ENRecogNation.RECOG_NO.getnId());
                    break;
                case R.id.buttonConfirmCancel:

                    break;
            }


        }

    }

    @Override
    public void APPAlertUISate(String jsonString) {
        super.APPAlertUISate(jsonString);
        try {
            Log.log(getClass(), "..APPAlertUISate##################  ");
            Log.log(getClass(), "..접속 상태 가져오기 " + jsonString);
            // Connection state updates are parsed and logged only; neither connect nor disconnect
            // changes this screen.
            ItemSateRoot itemSateRoot = new Gson().fromJson(jsonString, ItemSateRoot.class);
            if (itemSateRoot.getState() == ENUiSate.UISATE_CONNECT.getSateRoot().getState()) {
                Log.log(getClass(), "..UISATE_CONNECT  " + jsonString);

            } else if (itemSateRoot.getState() == ENUiSate.UISATE_DISCONNECT.getSateRoot().getState()) {
                Log.log(getClass(), "..UISATE_DISCONNECT  " + jsonString);

            }

        } catch (Exception e) {
            Log.log(getClass(), "..접속 상태 가져오기 결과 오류" + e.getMessage());
        }
    }

    /**
     * Left empty without calling super, so this fragment adds nothing to the saved bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
