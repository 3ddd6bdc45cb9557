/*
 * Runs the taxi driver's main screen: it binds the buttons, a brightness slider, a
 * slide-to-end-driving control and a hidden message list, and shows the car state as coloured
 * text. Car state is kept in the local user store (DAOUser) and mirrored in the static
 * MyApplication.mCarStae label. Driver actions update the store, build a PKCMD31 packet, send it
 * through the remote service listener and then redraw through doUpdateStateByCarStae. Incoming
 * 0x13 packets are reconciled against the stored state in APPOnReceivePacket, which can rewrite
 * the store, redraw, and schedule delayed packet sends on the fragment handler. The child
 * FragmentMsgList lives in R.id.fragment_msg_gongi, starts hidden, and is shown or hidden by the
 * top-right button, by exeDhowMsgList and by its close callback.
 */
package com.teltatra.incheonjavataxi.fra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.log.Log;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teltatra.incheonjavataxi.ActivityIntro;
import com.teltatra.incheonjavataxi.MyApplication;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.ENUMLeftMenu;
import com.teltatra.incheonjavataxi.item.ItemCallColor;
import com.teltatra.incheonjavataxi.item.ItemCenter;
import com.teltatra.incheonjavataxi.item.ItemWaitZone;
import com.teltatra.incheonjavataxi.item.UISateDisplay;
import com.teltatra.incheonjavataxi.item.http.ItemHttpDriverInfo;
import com.teltatra.incheonjavataxi.item.http.ItemProfile;
import com.teltatra.incheonjavataxi.util.UI;
import com.teltatra.incheonjavataxi.view.FraDialogFirst;
import com.brivaza.aidl.service.GPSManager;
import com.brivaza.dao.DAOUser;
import com.brivaza.packet.PKCMD13;
import com.brivaza.packet.PKCMD13CB;
import com.brivaza.packet.PKCMD31;
import com.brivaza.packet.PKService;
import com.brivaza.packet.data.ENUiSate;
import com.brivaza.packet.data.EnumCarState;
import com.brivaza.packet.data.ItemSateRoot;
import com.google.gson.Gson;
import com.ncorti.slidetoact.SlideToActView;

import java.util.List;

import util.Logging;
import util.UTILConfig;

public class FragmentUIMain extends FragmentRoot implements View.OnClickListener, FragmentMsgList.OnMsgListCloseListener {
    /**
     * Tag used by the android Log calls in this class; it holds the fully qualified class name.
     */
    private String TAG = FragmentUIMain.class.getName();
    private int oldwaitnumber=-1;
    private TextView textMainState;
    private int chkCnt = 0;
    private int hValue = 0;
    private int memIndx=0;
    /**
     * Counts doUpdateStateByCarStae calls since the last call that found a matching UISateDisplay
     * entry; a match resets it to 0, and reaching 8 shows a failure toast and resets it.
     */
    private int stateErrCnt=0;
    String tmpCarStae = "";
    String tmpSp = "";
    /**
     * Holds "0"/"1" digits that record a switch between CAR_STATE_TMPCAR and CAR_STATE_ONDRIVE. A
     * tap on the state text assigns the first digit, and 0x13 reconciliation appends the second;
     * "01" or "10" then triggers the sync toast. It is cleared only after a reconciliation in
     * which the server and local states differ.
     */
    String msrChange="";
    /**
     * Extra key under which ActivityIntro receives true after the driver ends driving; the same
     * value is also set inside a Bundle stored under PARAM_AUTOOGIN_BUNDLE.
     */
    public static final String PARAM_AUTOOGIN = "autologinparam";
    public static final String PARAM_AUTOOGIN_BUNDLE = "autologinparam";
    private Button btnStopInfo;
    /**
     * SystemClock.uptimeMillis() of the last click that onClick accepted. Dropped clicks do not
     * update it, so the debounce window always runs from the last accepted click.
     */
    private long mLastClickTime;

    //대기그룹 레이아웃
    private LinearLayout ll_waitLayout;

    //대기 지역, 몇명이 기다리는지
    private TextView tv_center_title;

    //몇명기다리는지
    private TextView tx_waitCnt;
    private TextView tx_waitArea;
    private RelativeLayout bg_alpha;
    private SeekBar sb_bright;

    /**
     * Debounce window in ms. Example: with clicks accepted at 10000 and then at 11500, elapsed is
     * 1500 <= 2000, so the second click is dropped; a click at 12001 gives 2001 and is accepted.
     */
    private static final long MIN_CLICK_INTERVAL = 2000;
    /**
     * First-notice dialog, created once in checkNotiPopUp; while this field is non-null the dialog
     * is not shown again for this fragment instance.
     */
    private FraDialogFirst mFraDialogEdit;


    /**
     * Creates the fragment with an empty argument bundle and marks it retained, so the instance
     * and its fields survive activity recreation.
     */
    public static FragmentUIMain newInstance() {

        FragmentUIMain frag = new FragmentUIMain();
        frag.setArguments(new Bundle());
        frag.setRetainInstance(true);
        return frag;
    }

    /**
     * Saves the static state label so that onCreate can restore MyApplication.mCarStae when the
     * fragment is rebuilt from saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.log(getClass(), "onSaveInstanceState: " + outState);
        super.onSaveInstanceState(outState);
        outState.putString("CarStae", MyApplication.mCarStae);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logging.TraceLog(getClass(), "UIMAIN onCreate " + savedInstanceState);
        // Restores the label only when saved state exists; on a first launch the static value is
        // left unchanged.
        if (savedInstanceState != null){
            MyApplication.mCarStae = savedInstanceState.getString("CarStae");
        }
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uimain, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the view in place on rotation: it removes the root's children, inflates a fresh
     * layout into the same root and reruns onActivityCreated(null). Passing null makes that method
     * create a new hidden FragmentMsgList and re-register every listener. The slider, profile
     * labels and battery prompt are also applied again, so the prompt reappears while the app is
     * still not exempt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.log(getClass(), "orientation: "+newConfig.orientation);
        ViewGroup layout = (ViewGroup) getView();
        layout.removeAllViewsInLayout();
        View view = onCreateView(getActivity().getLayoutInflater(), layout, null);
        layout.addView(view);
        onActivityCreated(null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The message list is created only when there is no saved state, which includes the
        // rotation path above. It is added and then hidden in a second transaction, so it starts
        // invisible. commitAllowingStateLoss keeps the commit from throwing if state has already
        // been saved.
        if (savedInstanceState == null) {
            FragmentMsgList fraMsgList = FragmentMsgList.newInstance();
            fraMsgList.setOnMsgListCloseListener(this);
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_msg_gongi, fraMsgList).commitAllowingStateLoss();
            getChildFragmentManager().beginTransaction().hide(fraMsgList).commitAllowingStateLoss();
        }

        // Sends clicks on the left-menu, stop-info and top-right views to onClick, then applies
        // the typeface to those views and to the state, car-kind and driver labels.
        UI.bindIdsOnClickEvent(getView(), this, R.id.buttonTopRight, R.id.textViewMenuLeft, R.id.btnStopInfo);
        UI.bindTypePaceArray(getView(), R.id.textViewMenuLeft, R.id.btnStopInfo, R.id.buttonTopRight);
        UI.bindTypePaceArray(getView(), R.id.textMainState, R.id.textDriverCarKind, R.id.buttonDriverInfo);

        ll_waitLayout = (LinearLayout) getView().findViewById(R.id.ll_waitLayout);
        // The wait group block is hidden here; no code in this class makes it visible again.
        ll_waitLayout.setVisibility(View.GONE);

        tv_center_title = (TextView)getView().findViewById(R.id.tv_center_title);
        tx_waitCnt = (TextView)getView().findViewById(R.id.tx_waitCnt);
        tx_waitArea = (TextView)getView().findViewById(R.id.tx_waitArea);

        textMainState = (TextView)getView().findViewById(R.id.textMainState);
        UI.bindOnClickEvent(getView(), R.id.textMainState, this);
        SlideToActView st_Stopdrive = (SlideToActView) getView().findViewById(R.id.st_Stopdrive);
        st_Stopdrive.setTypeFace(1);

        // Ends driving when the slide completes. It announces the end through TTS and stores
        // CAR_LOGOFF, then builds and sends a PKCMD31 and redraws with the logoff state. The
        // stored state then becomes CAR_STATE_TMPCAR, and the intro screen is restarted 300 ms
        // later. Any exception stops the remaining steps and is only logged.
        st_Stopdrive.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView slideToActView) {
                Log.log(getClass(), "Complete: " + slideToActView.isCompleted());
                getmListener().OnFragmentTTSSpeak("운행을 종료합니다.");
                try {
                    DAOUser mUser = DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_LOGOFF);
                    PKCMD31 pk31 = new PKCMD31();
                    byte[] sendData31 = pk31.composePacketByOder(getActivity(), null);
                    ((MyApplication) getActivity().getApplicationContext()).setPPause(true);
                    getRemoteServiceListener().RemoteServiceDirectSend(sendData31);
                    doUpdateStateByCarStae(EnumCarState.CAR_LOGOFF, mUser, false);

                    // Changes the stored state again after the logoff packet and redraw, so the
                    // next screen starts from CAR_STATE_TMPCAR rather than CAR_LOGOFF.
                    DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);

                    // The 300 ms delay lets the direct send and the redraw run before this
                    // activity finishes.
                    getmHandler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                Intent introIntent = new Intent(getActivity(), ActivityIntro.class);
                                // CLEAR_TOP with SINGLE_TOP brings an existing intro activity to
                                // the front and removes the activities above it; NEW_TASK allows
                                // the start from this context. The current activity is then
                                // finished.
                                introIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                Bundle b = new Bundle();
                                b.putBoolean(PARAM_AUTOOGIN, true);
                                introIntent.putExtra(PARAM_AUTOOGIN_BUNDLE, b);
                                introIntent.putExtra(PARAM_AUTOOGIN, true);
                                getActivity().startActivity(introIntent);
                                getActivity().finish();
                            } catch (Exception e) {
                                Logging.TraceLog(getClass(), "Except 57" + e.getMessage());
                            }
                        }
                    }, 300);
                } catch (Exception e) {
                    Logging.TraceLog(getClass(), "Except 58" + e.getMessage());
                }
            }
        });


        st_Stopdrive.setOnSlideResetListener(new SlideToActView.OnSlideResetListener() {
            @Override public void onSlideReset(SlideToActView view) {
                Log.log(getClass(), "Reset: " + view.isCompleted());
            }
        });


        bg_alpha = (RelativeLayout)getView().findViewById(R.id.bg_alpha);
        sb_bright = (SeekBar)getView().findViewById(R.id.sb_bright);
        sb_bright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Snaps progress into four levels, each paired with a darker or lighter black overlay:
            // 0-24 becomes 0 (#bb alpha), 25-49 becomes 33 (#88), 50-74 becomes 67 (#44), and 75
            // and above becomes 100 (fully transparent). The setProgress call re-enters this
            // method once with the snapped value. That value falls in the same range, so the same
            // colour is applied again.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 밝기 단계별로 덮개 투명도를 맞춘다
                if (progress < 25) {
                    seekBar.setProgress(0);
                    bg_alpha.setBackgroundColor(Color.parseColor("#bb000000"));
                }else if (progress < 50) {
                    seekBar.setProgress(33);
                    bg_alpha.setBackgroundColor(Color.parseColor("#88000000"));
                }else if (progress < 75) {
                    seekBar.setProgress(67);
                    bg_alpha.setBackgroundColor(Color.parseColor("#44000000"));
                }else {
                    seekBar.setProgress(100);
                    bg_alpha.setBackgroundColor(Color.parseColor("#00000000"));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {

            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts the snapped progress into a saved step by integer division. Example:
                // 33/25 = 1, 67/25 = 2, and 0/25 = 0.
                int step = seekBar.getProgress()/25;
                Log.log(getClass(), "step: " + step);
                UTILConfig.ONSaveMain_Bright(getContext(), step);
            }
        });

        int savedStep = UTILConfig.getSaveMain_Bright(getContext());

        // Restores the overlay by setting progress to step times 33, which fires
        // onProgressChanged. Example: step 2 gives 66, which lies in 50-74 and snaps to 67 with
        // the #44 overlay.
        sb_bright.setProgress(savedStep*33);

        // Active user read once here; its stored car state decides below whether the screen starts
        // in the driving display.
        DAOUser mUser = DAOUser.queryActivateUser(getActivity());
        GPSManager mGPSManager = GPSManager.newInstance(getActivity());
        mGPSManager.getLocation();
        // Requests a location and shows a toast when none is available; the screen still loads
        // either way.
        if (!mGPSManager.isGetLocation()) {
            Toast.makeText(getActivity(), "GPS를 켜주세요", Toast.LENGTH_SHORT).show();
        }

        // onActivityCreated runs on the main thread, so runOnUiThread executes this hide at once
        // rather than queueing it.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    exeFindFragmentMsgListChild(false);
                } catch (Exception e) {
                    Logging.TraceLog(getClass(), "onActivityCreated thread exeFindFragmentMsgListChild Except " + e.getMessage());
                }
            }
        });
        Logging.TraceLog(getClass(), "onActivityCreated 에서 나의 상태 end " + mUser.getCarState());
        // At startup only the ONDRIVE state is drawn here; any other state stays as the layout
        // shows it until a packet or a tap redraws it.
        if (mUser.getCarState() == EnumCarState.CAR_STATE_ONDRIVE.getCode()) {
            doUpdateStateByCarStae(EnumCarState.CAR_STATE_ONDRIVE, mUser, false);
        }

        // Every path ends in checkNotiPopUp: it runs at once when the app is already exempt from
        // battery optimization, or after the driver answers either dialog button.
        boolean isok=checkWhite();
        if (isok){
            checkNotiPopUp();
            Logging.TraceLog(getClass(), "백그라운드 권한 추가 되어있음");
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("권한이 필요합니다.")
                    .setMessage("어플을 백그라운드에서 사용하기 위해서는 해당 어플을 \"배터리 사용량 최적화\" 목록에서 제외하는 권한이 필요합니다. 계속하시겠습니까?")
                    .setPositiveButton("예", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:"+getContext().getPackageName()));
                            // Opens the system exemption request with request code 0x27.
                            // checkNotiPopUp is called right after the launch, not after the
                            // settings screen returns.
                            startActivityForResult(intent, 0x27);
                            Logging.TraceLog(getClass(), "백그라운드 권한 추가");
                            checkNotiPopUp();
                        }
                    })
                    .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(getContext(), "권한 설정을 취소했습니다.", Toast.LENGTH_SHORT).show();
                            checkNotiPopUp();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Reads the driver profile JSON from the active user. A null result or an empty message
        // gives a toast ending in 11, and a missing profile gives one ending in 12. Only non-empty
        // name and type values overwrite the labels.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String profileJson = DAOUser.queryActivateUser(getActivity()).getUserProfileString();
                ItemHttpDriverInfo ofdirverinfo = new Gson().fromJson(profileJson, ItemHttpDriverInfo.class);
                Log.log(getClass(), "itemHttpDriverInfo: " + ofdirverinfo);
                if (ofdirverinfo == null || ofdirverinfo.getMessage() == null || ofdirverinfo.getMessage().isEmpty()) {
                    Toast.makeText(getContext(), "기사님의 정보를 읽을수 없습니다. 기사님이 사용하는 단말기가 맞는지 확인해 주시고 재로그인 부탁드립니다. 11", Toast.LENGTH_LONG).show();
                } else {
                    ItemProfile mProfile = ofdirverinfo.getProfile();
                    Log.log(getClass(), "itemProfile: " + mProfile);
                    if (mProfile == null) {
                        Toast.makeText(getContext(), "기사님의 정보를 읽을수 없습니다. 기사님이 사용하는 단말기가 맞는지 확인해 주시고 재로그인 부탁드립니다. 12", Toast.LENGTH_LONG).show();
                    } else {
                        if (!TextUtils.isEmpty(mProfile.getDriverName()))       UI.bindText(getView(), R.id.buttonDriverInfo, mProfile.getDriverName());
                        if (!TextUtils.isEmpty(mProfile.getDriverType()))       UI.bindText(getView(), R.id.textDriverCarKind, mProfile.getDriverType());
                    }
                }
            }
        });


    }

    /**
     * Shows or hides the child message list. Showing animates as a drop-down in portrait and a
     * slide from the left in landscape, and hiding uses the rotate/raseup pair. It always returns
     * null, and exceptions are only logged.
     */
    private Fragment exeFindFragmentMsgListChild(boolean visible) {
        if (getChildFragmentManager().getFragments() == null) return null;
        try {
            FragmentMsgList fragmentMsgList = (FragmentMsgList) getChildFragmentManager().findFragmentById(R.id.fragment_msg_gongi);
            if (fragmentMsgList != null) {
                if (visible) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.dropdown, R.anim.raseup).show(fragmentMsgList).commitAllowingStateLoss();
                    }else {
                        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.leftoff, R.anim.lefton).show(fragmentMsgList).commitAllowingStateLoss();
                    }
                } else {
                    getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.rotate, R.anim.raseup).hide(fragmentMsgList).commitAllowingStateLoss();
                }
            }
        }catch (Exception e){
            Logging.TraceLog(getClass(), "Except 56"+e.getMessage());
        }
        return null;
    }


    @Override
    public void onResume() {
        Log.log(getClass(), "FragmentUIMain onResume() ");
        super.onResume();
    }


    private final Handler handler = new Handler();

    /**
     * Shows the first-notice dialog only when UTILConfig.getSaveCallLarge is true and the dialog
     * has not been created yet by this instance.
     */
    private void checkNotiPopUp() {
        Log.log(getClass(), "mFraDialogEdit: " + mFraDialogEdit);
        if (UTILConfig.getSaveCallLarge(getActivity())){
                if (mFraDialogEdit == null) {
                mFraDialogEdit = FraDialogFirst.newInstance(
                        getString(R.string.text_first_noty),
                        getString(R.string.text_first_patch)
                );
                mFraDialogEdit.show(getFragmentManager(),      "FraDialogFirst");
            }
        }
    }


    /**
     * Returns whether the app is exempt from battery optimization. Before API 23 (M) that API does
     * not exist, so the app is treated as exempt.
     */
    private boolean checkWhite() {
        boolean isWhiteListing = false;
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            isWhiteListing = pm.isIgnoringBatteryOptimizations(getActivity().getPackageName());
        }else{
            isWhiteListing = true;
        }
        Log.log(getClass(), "isWhiteListing: " + isWhiteListing);
        return isWhiteListing;
    }

    /**
     * Toggles the car between CAR_STATE_TMPCAR and CAR_STATE_ONDRIVE. Its only caller in this
     * class is the state text tap, which passes isChecked=true and error=true. It does nothing for
     * a null view, a bad driver, CAR_BREAK or CAR_WAIT, and any state other than ONDRIVE or TMPCAR
     * also falls through with no effect.
     */
    private void doChangeHolyDay(View view, boolean isChecked, boolean error) {
        if (view == null) return;
        DAOUser mUser = DAOUser.queryActivateUser(getActivity());
        if (mUser.isBadDriver() || (byte) mUser.getCarState() == EnumCarState.CAR_BREAK.getCode()) return;
        if (mUser.getCarState() == EnumCarState.CAR_WAIT.getCode()) return;

        if (mUser.getCarState() == EnumCarState.CAR_STATE_ONDRIVE.getCode() ||
                mUser.getCarState() == EnumCarState.CAR_STATE_TMPCAR.getCode() ||
                mUser.getCarState() == EnumCarState.CAR_WAIT.getCode()) {

            // With error set, the stored state overrides isChecked: TMPCAR picks the ONDRIVE
            // branch and records "1", and ONDRIVE picks the TMPCAR branch and records "0".
            // msrChange is assigned here rather than appended, so a tap always starts a new
            // sequence.
            if(error){
                if (mUser.getCarState() == EnumCarState.CAR_STATE_TMPCAR.getCode()){
                    isChecked = true;
                    msrChange = "1";
                }else{
                    msrChange = "0";
                    isChecked = false;
                }
            }
            Log.log(getClass(), "isChecked: " + isChecked);
            if (isChecked) {
                Logging.TraceLog(getClass(), "doChangeHolyDay 주행(휴무)을 신청합니다.");
                try {
                    // Shows the progress dialog tagged 0x31, stores ONDRIVE and builds a PK31REQ
                    // packet with that state code. The packet is sent only when a remote listener
                    // exists and the application is not paused; the redraw happens in both cases.
                    FraDialogLoading.showDialogProgress(getActivity().getSupportFragmentManager(), (byte) 0x31);
                    DAOUser mUser2 = DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_ONDRIVE);
                    PKCMD31 pk31 = new PKCMD31();
                    byte[] sendData0x31 = pk31.composePacketByOderByStringCarState(getActivity(), EnumCarState.CAR_STATE_ONDRIVE.getCode(), PKService.PK31REQ);
                    MyApplication mMyApplication= ((MyApplication) getActivity().getApplicationContext());
                    if (getRemoteServiceListener() != null && !mMyApplication.getPause()) {
                        getRemoteServiceListener().RemoteServiceDirectSend(sendData0x31);
                        Logging.TraceLog(getClass(), "[send31]-UI1");
                    }
                    doUpdateStateByCarStae(EnumCarState.CAR_STATE_ONDRIVE, mUser2, false);
                } catch (Exception e) {
                    Logging.TraceLog(getClass(), "doChangeHolyDay 주행 신청 Except " + e.getMessage());
                }
            }else {
                Logging.TraceLog(getClass(), "doChangeHolyDay 주행 전환 빈차로 신청합니다.");
                try {
                    // The TMPCAR branch sets the state on the packet and also passes it to the
                    // compose call. It sends whenever a listener exists, without checking the
                    // pause flag.
                    FraDialogLoading.showDialogProgress(getActivity().getSupportFragmentManager(), (byte) 0x31);
                    DAOUser mUser2 = DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);
                    PKCMD31 pk31 = new PKCMD31();
                    pk31.setCarstate(EnumCarState.CAR_STATE_TMPCAR.getCode());
                    byte[] sendData0x31 = pk31.composePacketByOderByStringCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR.getCode(), PKService.PK31REQ);
                    if (getRemoteServiceListener() != null) {
                        getRemoteServiceListener().RemoteServiceDirectSend(sendData0x31);
                        Logging.TraceLog(getClass(), "[send31]-2");
                    }
                    doUpdateStateByCarStae(EnumCarState.CAR_STATE_TMPCAR, mUser2, false);
                } catch (Exception e) {
                    Logging.TraceLog(getClass(), "doChangeHolyDay 주행 전환 빈차로 신청 Except " + e.getMessage());
                }
            }
        }
    }

    /**
     * Debounces every click before dispatching by view id; a dropped click is ignored entirely.
     */
    @Override
    public void onClick(View v) {
        // 연속 클릭 방지 코드
        long currentClickTime= SystemClock.uptimeMillis();
        long elapsedTime=currentClickTime-mLastClickTime;
        if(elapsedTime<= MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime=currentClickTime;
        Log.log(getClass(), "elapsedTime: " + elapsedTime);


        switch (v.getId()) {
            case R.id.buttonDriverProfile:
                Logging.TraceLog(getClass(), "onClick buttonDriverProfile");
                if (getNavigationDrawerCallbacks() != null) {
                    getNavigationDrawerCallbacks().onNavigationDrawerItemSelected(0,
                            ENUMLeftMenu.MYPROFILE.getItem());
                }
                break;

            case R.id.buttonTopRight:
                Logging.TraceLog(getClass(), "onClick buttonTopRight");
                // Toggles the message list according to its current hidden flag, using the same
                // orientation-dependent show animations as exeFindFragmentMsgListChild. Hiding
                // here uses the dropdown/raseup pair instead of rotate/raseup.
                if (getChildFragmentManager().getFragments() == null) return;
                FragmentMsgList fragmentMsgList = (FragmentMsgList) getChildFragmentManager().findFragmentById(R.id.fragment_msg_gongi);
                if (fragmentMsgList != null) {
                    if (fragmentMsgList.isHidden()) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.dropdown, R.anim.raseup).show(fragmentMsgList).commitAllowingStateLoss();
                        }else {
                            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.leftoff, R.anim.lefton).show(fragmentMsgList).commitAllowingStateLoss();
                        }
                    } else {
                        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.dropdown, R.anim.raseup).hide(fragmentMsgList).commitAllowingStateLoss();
                    }
                }
                break;

            case R.id.textMainState:
                Log.w(TAG, "doChangeHolyDay: " );
                // A tap on the state text goes through doChangeHolyDay, whose error=true path
                // flips between driving and empty.
                doChangeHolyDay(v, true, true);
                break;

            case R.id.btnStopInfo:
                Logging.TraceLog(getClass(), "onClick btnStopInfo");
                doCallCenterPhone();
                break;
            case R.id.textViewMenuLeft:
                Logging.TraceLog(getClass(), "onClick textViewMenuLeft");
            // Before opening the drawer from the left edge, refreshes the notice count on the
            // drawer fragment, if the fragment in R.id.navigation_drawer is a
            // NavigationDrawerFragment.
            if (getNavigationDrawerCallbacks() != null) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
                if (fragment instanceof NavigationDrawerFragment) {
                    NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) fragment;
                    navigationDrawerFragment.exeUpdateNoticeCount();
                }
                getNavigationDrawerCallbacks().GetDrawerLayout(Gravity.LEFT);
            }
            break;
        }
    }

    /**
     * Reads the stored center JSON and opens the dialer pre-filled with its phone number;
     * ACTION_DIAL lets the driver confirm the call. If the number is missing or empty nothing
     * happens, and exceptions are logged.
     */
    private void doCallCenterPhone() {
        try {
            String centerJson  = UTILConfig.ONConfGetDataJsonStringByClassName(getActivity(), ItemCenter.class);
            ItemCenter itemCenter = new Gson().fromJson(centerJson, ItemCenter.class);
            if (itemCenter != null && !TextUtils.isEmpty(itemCenter.getCenterTEL())) {
                Intent callCenter = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + itemCenter.getCenterTEL()));
                callCenter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callCenter);
            }
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "Except 59"+e.getMessage());
        }
    }

    /**
     * Builds one coloured line from aColorList, where each span starts at the sum of the earlier
     * texts' lengths. Example: texts "A" then "BC" give spans 0-1 and 1-3. The line is bound to
     * tx_waitCnt, and then the second line is updated for enumCarState.
     */
    private void doUpdateStateByCatStateDir(EnumCarState enumCarState, ItemCallColor[] aCallArry, List<ItemCallColor> aColorList) {
        SpannableStringBuilder sp = new SpannableStringBuilder();
        SpannableStringBuilder bld = new SpannableStringBuilder();
        int lenString = 0;
        int lenOld = 0;
        for (ItemCallColor item : aColorList) {
            lenString = lenString + lenOld;
            lenOld = item.getText().length();
            Log.i(TAG, "222 item.getText(): " + item.getText());
            bld.append(item.getText());
            int carstaecolor = getColor(item.getColor());
            bld.setSpan(new ForegroundColorSpan(carstaecolor), lenString, lenString + lenOld, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        UI.bindText(getActivity(), R.id.tx_waitCnt, bld);
        Log.i(TAG, "111 sp: "+bld);

        doUpdateStateSecondLine(enumCarState);

    }

    /**
     * For CAR_WAIT it shows the waiting tail text and, when one is selected, the wait zone name; a
     * failed lookup is only logged. Every other state gets the default tail text.
     */
    private void doUpdateStateSecondLine(EnumCarState enumCarState) {
        //line 2
        if (enumCarState.getCode() == EnumCarState.CAR_WAIT.getCode()) {
            UI.bindText(getActivity(), R.id.textMainStateTail, getString(R.string.text_uimani_message_tail_wait));
            try {
                ItemWaitZone mZoneSelected = FraDialogWaitZone.OnGetSelectedWaitZone(getActivity());
                if (mZoneSelected != null) {
                    UI.bindText(getActivity(), R.id.tx_waitArea, mZoneSelected.getName());
                }
            }catch (Exception e){
                Logging.TraceLog(getClass(), "Except 60"+e.getMessage());
            }
        } else {
            UI.bindText(getActivity(), R.id.textMainStateTail, getString(R.string.text_uimani_message_tail));
        }


    }

    /**
     * Redraws the main state label. It takes the first UISateDisplay entry whose state code and
     * free-driver flag both match, then picks the label and colour. A bad driver gets the stop
     * label in red and the stop-info button shown. CAR_WAIT_LOAD and CAR_PRIVATEREG get fixed
     * labels, and any other state uses its own string with the button hidden. A null carState
     * returns before the counter is touched.
     */
    private void doUpdateStateByCarStae(EnumCarState carState, DAOUser mUser, boolean aIsHoliday) {
        if (carState == null) return;
        boolean isFreeDriver = mUser.isFreeDriver(getActivity());
        boolean isBadDriver = mUser.isBadDriver();
        stateErrCnt++;
        Log.w(TAG, "내 State: " + mUser.getCarState());
        Log.w(TAG, "서버 State: " + carState.getCode());
        Logging.TraceLog(getClass(), "서버 상태 값: " + carState.getState());

        for (UISateDisplay caruiState : UISateDisplay.values()) {
            Log.i(TAG, "getCarState: " + caruiState.getCarState().getCode());
            Log.i(TAG, "carState.getCode(): " + carState.getCode());

            if (caruiState.getCarState().getCode() == carState.getCode() && caruiState.isFreeDriver() == isFreeDriver) {
                stateErrCnt=0;
                // The button is looked up again on every match. Only the last branch hides it, so
                // for WAIT_LOAD and PRIVATEREG its visibility stays as it was.
                btnStopInfo = (Button) getView().findViewById(R.id.btnStopInfo);
                int mTextColor = getColor(R.color.font_color_plack);
                if (isBadDriver) {
                    MyApplication.mCarStae = ("정지");
                    btnStopInfo.setVisibility(View.VISIBLE);
                    mTextColor = getColor(R.color.font_color_redstop);
                } else {
                    if (carState.getCode()==EnumCarState.CAR_WAIT_LOAD.getCode()){
                        Logging.TraceLog(getClass(), "doChangeHolyDay 승차대기");
                        MyApplication.mCarStae = ("승차\n대기");
                        mTextColor = getColor(caruiState.getDisplayA().getTexts()[0].getColor());
                    }else if (carState.getCode()==EnumCarState.CAR_PRIVATEREG.getCode()){
                        Logging.TraceLog(getClass(), "개인 예약");
                        MyApplication.mCarStae = ("예약");
                        mTextColor = getColor(R.color.font_color_read);
                    }else{
                        MyApplication.mCarStae = carState.getState();
                        btnStopInfo.setVisibility(View.GONE);
                        mTextColor = getColor(caruiState.getDisplayA().getTexts()[0].getColor());
                    }

                }

                textMainState  = (TextView) getView().findViewById(R.id.textMainState);
                textMainState.setTextColor(mTextColor);
                textMainState.setText(MyApplication.mCarStae);

                break;
            }
        }

        // Example: seven calls with no matching entry followed by a matching one reset the counter
        // to 0; eight misses in a row show the toast and start counting again from 0.
        if (stateErrCnt >= 8){
            UI.toast(getActivity(),"서버에서 상태 값을 조회하는데 실패하였습니다.");
            stateErrCnt=0;
        }


    }

    /**
     * Shows the message list, then re-registers this fragment as its close listener and reloads
     * its contents; exceptions are logged.
     */
    public void exeDhowMsgList() {
        try {
            exeFindFragmentMsgListChild(true);
            FragmentMsgList fragmentMsgList = (FragmentMsgList) getChildFragmentManager().findFragmentById(R.id.fragment_msg_gongi);
            if (fragmentMsgList != null) {
                fragmentMsgList.setOnMsgListCloseListener(this);
                fragmentMsgList.doLoadList();
            }
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "Except 42"+e.getMessage());
        }
    }

    @Override
    public void APPOnHandlerEvent(Message msg) {

    }

    /**
     * Dispatches packets by order byte. 0x13 reconciles the server car state with the local one,
     * 0xB9 plays a beep, and 0xB7, 0xB8 and 0x31 are only logged.
     */
    @Override
    public void APPOnReceivePacket(byte aOrder, byte[] packetBuffer, String packetBody) {
        DAOUser mUser = DAOUser.queryActivateUser(getActivity());
        Log.log(getClass(), "UIMain APPOnReceivePacket: " + mUser.getCarState());
        switch (aOrder) {
            case 0x13:
                Logging.TraceLog(getClass(), "UI APPOnReceivePacket order=0x13 ");
                try {
                    // Maps the local and server codes to enum values; a code with no matching
                    // value stays CAR_STATE_DEFAULT.
                    DAOUser mUserSelf = DAOUser.queryActivateUser(getActivity());
                    PKCMD13CB mcmd13cbtype = new Gson().fromJson(packetBody, PKCMD13CB.class);
                    int stateLocal = mUserSelf.getCarState();
                    EnumCarState enumLocalState = EnumCarState.CAR_STATE_DEFAULT;
                    EnumCarState enumServerState = EnumCarState.CAR_STATE_DEFAULT;

                    for (EnumCarState carState : EnumCarState.values()) {
                        if (carState.getCode() == stateLocal) {
                            enumLocalState = carState;
                            break;
                        }
                    }

                    for (EnumCarState carState : EnumCarState.values()) {
                        if (carState.getCode() == mcmd13cbtype.getCarstate()) {
                            enumServerState = carState;
                            break;
                        }
                    }
                    Logging.TraceLog(getClass(), "0x13...내상태 [.." + enumLocalState + "] \t..서버상태 [.." + enumServerState + "]");
                    EnumCarState carStateEnumServer = enumServerState;
                    Log.log(getClass(), "stateServerRequest: " + carStateEnumServer.getCode());
                    //대기중이거나 휴무중이면 서버에서 내려오기를 관계없이 로컬에서 들고있는 값으로 로직을 태우기 위해서 값을 로컬값으로 교체한다.
                    if (enumServerState.getCode() == EnumCarState.CAR_WAIT.getCode() || enumServerState.getCode() == EnumCarState.CAR_HOLYDAY.getCode()) {
                        carStateEnumServer = enumLocalState;
                    }else if(enumServerState.getCode() == EnumCarState.CAR_LOGOFF.getCode()){
                        DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);
                        carStateEnumServer = EnumCarState.CAR_STATE_TMPCAR;
                    }

                    Log.log(getClass(), "getUserState " + mcmd13cbtype.getUserState());
                    // User state 1 clears the bad-driver flag and continues the reconciliation.
                    // Any other value marks the driver as bad and redraws, which shows the stop
                    // label.
                    if (mcmd13cbtype.getUserState() == 1) {
                        mUser = DAOUser.queryUpdateDriveState(getActivity(), false);
                        mUser.setBadDriver(false);
                        Log.log(getClass(), "stateServerRequest " + carStateEnumServer.getCode());
                        Log.log(getClass(), "localStateRequest " + enumLocalState.getCode());
                        // For a server CAR_WAIT_LOAD, after 500 ms the store is set to TMPCAR and
                        // a PKCMD13 is sent. The code below still runs: WAIT_LOAD reaches the last
                        // else branch, so the screen is redrawn and a PKCMD31 goes out at 100 ms,
                        // before the PKCMD13.
                        if (carStateEnumServer.getCode()==EnumCarState.CAR_WAIT_LOAD.getCode()){
                            Logging.TraceLog(getClass(), "APPOnReceivePacket order=0x13 서버에서 승차대기.... ");
                            Log.log(getClass(), "999 getUserState: " + mUser.getCarState());
                            getmHandler().postDelayed(new Runnable(){
                                public void run(){
                                    try {
                                    DAOUser mUserResult = DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);
                                    PKCMD13 mPK13 = new PKCMD13();
                                    byte[] sendData13 = mPK13.composePacketByOder(getActivity(), null);
                                        getRemoteServiceListener().RemoteServiceDirectSend(sendData13);
                                        Log.log(getClass(), "[send13]: " + sendData13);
                                    }catch (Exception e){
                                        Log.log(getClass(), "APPOnReceivePacket order=0x42 except "  + e.getMessage());
                                    }
                                }
                            }, 500);
                        }

                        // Matching states return here without redrawing and without clearing
                        // msrChange. Example: a tap from TMPCAR leaves "1"; a packet reporting
                        // ONDRIVE keeps it as "1" until a later mismatching packet.
                        if (carStateEnumServer.getCode() == enumLocalState.getCode()) return;
                        boolean sendOderFlag = false;
                        // Server TMPCAR against local ONDRIVE appends "0" and schedules a PKCMD31.
                        // The flag set below adds a second redraw and a second PKCMD31, both at
                        // 100 ms. Example: a tap leaves "1", and a server TMPCAR then makes "10",
                        // which shows the sync toast.
                        if (carStateEnumServer.getCode() == EnumCarState.CAR_STATE_TMPCAR.getCode()) {
                            if (enumLocalState.getCode() == EnumCarState.CAR_STATE_ONDRIVE.getCode()) {
                                msrChange += "0";   // 공차 동기화
                                getmHandler().postDelayed(new Runnable(){
                                    public void run(){
                                    PKCMD31 mPK31 = new PKCMD31();
                                    byte[] sendData31 = mPK31.composePacketByOder(getActivity(), null);
                                    getRemoteServiceListener().RemoteServiceDirectSend(sendData31);
                                    }
                                }, 100);
                            }
                            DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);

                            doUpdateStateByCarStae(carStateEnumServer, mUser, true);
                            sendOderFlag = true;

                        } else if (carStateEnumServer.getCode() == EnumCarState.CAR_STATE_ONDRIVE.getCode()) {

                            // Server ONDRIVE is stored, and "1" is appended when the local state
                            // was TMPCAR. Example: a tap from ONDRIVE leaves "0", and this branch
                            // then makes "01".
                            mUser = DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_ONDRIVE);
                            if (enumLocalState.getCode() == EnumCarState.CAR_WAIT.getCode()) {
                            } else if (enumLocalState.getCode() == EnumCarState.CAR_STATE_TMPCAR.getCode()) {
                                msrChange += "1";
                            }
                            DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_ONDRIVE);

                            sendOderFlag = true;

                        } else if (carStateEnumServer.getCode() == EnumCarState.CAR_WAIT.getCode()) {
                            sendOderFlag = true;
                        } else if (carStateEnumServer.getCode() == EnumCarState.CAR_PRIVATEREG.getCode()) {

                            mUser = DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_PRIVATEREG);
                            sendOderFlag = true;
                        } else if (carStateEnumServer.getCode() == EnumCarState.CAR_LOGOFF.getCode()) {
                            mUser = DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);

                            sendOderFlag = false;
                        }else if (carStateEnumServer.getCode() == EnumCarState.CAR_HOLYDAY.getCode()) {
                            doUpdateStateByCarStae(EnumCarState.CAR_HOLYDAY, mUser, false);
                            sendOderFlag = true;
                        }else if (carStateEnumServer.getCode() == EnumCarState.CAR_STARTOFF.getCode()) {
                            Log.i(TAG, "CAR_STARTOFF else: " + carStateEnumServer.getCode());
                            doUpdateStateByCarStae(EnumCarState.CAR_STATE_ONDRIVE, mUser,false);
                            Log.i(TAG, "localStateRequest: " + enumLocalState.getCode());
                        }else {
                            sendOderFlag = true;
                        }

                        Log.w(TAG, "msrChange: " + msrChange);    // 공차 - 주행, 주행 - 공차 변경시 동기화
                        // Shows the sync toast for a completed "01" or "10" sequence. The digits
                        // are then cleared, so each switch is reported at most once.
                        if (msrChange != null && msrChange.equalsIgnoreCase("01") || msrChange.equalsIgnoreCase("10")) {
                            Toast.makeText(getActivity(), "단말 동기화", Toast.LENGTH_SHORT).show();
                        }
                        msrChange = "";

                        // Redraws with the reconciled state and sends a PKCMD31 100 ms later,
                        // after the store updates above.
                        if (sendOderFlag) {
                            doUpdateStateByCarStae(carStateEnumServer, mUser, true);
                            getmHandler().postDelayed(new Runnable(){
                                public void run(){
                                    PKCMD31 mPK31 = new PKCMD31();
                                    byte[] sendData31 = mPK31.composePacketByOder(getActivity(), null);
                                    getRemoteServiceListener().RemoteServiceDirectSend(sendData31);
                                }
                            }, 100);
                        }
                    }else{
                        mUser = DAOUser.queryUpdateDriveState(getActivity(), true);
                        mUser.setBadDriver(true);
                        doUpdateStateByCarStae(carStateEnumServer, mUser, true);
                    }

                } catch (Exception e) {
                    Logging.TraceLog(getClass(), "APPOnReceivePacket Except " + e.getMessage());
                }
                break;
            // 0xB7 and 0xB8 are only logged; 0xB9 plays the notification sound through doPlayBeep.
            case (byte) 0xB7:
                Logging.TraceLog(getClass(), "APPOnReceivePacket order=0xB7 ");
                break;
            case (byte) 0xB8:
                Logging.TraceLog(getClass(), "APPOnReceivePacket order=0xB8 ");
                break;
            case (byte) 0xB9:
                Logging.TraceLog(getClass(), "APPOnReceivePacket order=0xB9 ");
                doPlayBeep();
                break;
            case 0x31:
                Logging.TraceLog(getClass(), "APPOnReceivePacket order=0x31 ");
                break;
            default:
                break;
        }
    }

    /**
     * Re-runs the inherited isCanSideMenuOpen check each time this fragment is shown or hidden.
     */
    @Override
    public void onHiddenChanged(boolean aHidden) {
        super.onHiddenChanged(aHidden);
        Log.log(getClass(), "##### hidden: " + aHidden);
        isCanSideMenuOpen();
    }

    /**
     * Plays the device's default notification sound once; any exception is logged and its stack
     * trace is printed.
     */
    private void doPlayBeep() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);
            r.play();
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "Except 51"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Parses the connection state JSON and only logs whether it matches the connect or disconnect
     * value; the screen does not change. Parse or null errors are caught and logged.
     */
    @Override
    public void APPAlertUISate(String packetBody) {
        super.APPAlertUISate(packetBody);
        try {
            Logging.TraceLog(getClass(), "APPAlertUISate 접속 상태 가져오기" + packetBody);
            ItemSateRoot itemSateRoot = new Gson().fromJson(packetBody, ItemSateRoot.class);
            if (itemSateRoot.getState() == ENUiSate.UISATE_CONNECT.getSateRoot().getState()) {
                Logging.TraceLog(getClass(), "APPAlertUISate UISATE_CONNECT  " + packetBody);
            } else if (itemSateRoot.getState() == ENUiSate.UISATE_DISCONNECT.getSateRoot().getState()) {
                Logging.TraceLog(getClass(), "APPAlertUISate UISATE_DISCONNECT  " + packetBody);
            }
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "APPAlertUISate 접속 상태 가져오기 결과 Except " + e.getMessage());
        }
    }

    /**
     * Called by the message list when it closes; hides it with the same animation as
     * exeFindFragmentMsgListChild(false).
     */
    @Override
    public void OnMsgListClose(View view) {
        exeFindFragmentMsgListChild(false);
    }
}
