/*
 * Runs the driver's screens after login and reacts to server packets. A repeating main-thread task
 * sends the 0x13 state request and the 0x31 report; its period depends on the stored car state and
 * the static periods, and the static isReport flag pauses only the 0x31 part. Orders arrive in
 * doOnSocketReceiveResultAction, which stores 0xB8 and 0xB9 in DAOCalls and swaps the container
 * screen. Menu screens stack on the back stack, while order screens clear it. One pending text
 * waits until TextToSpeech is ready, and the back key on the main screen either logs off or moves
 * the task back.
 */
package com.teltatra.incheonjavataxi;

import android.content.Intent;
import android.log.Log;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.teltatra.incheonjavataxi.fra.FraDialogWaitZone;
import com.teltatra.incheonjavataxi.fra.FragmentAutoDrive;
import com.teltatra.incheonjavataxi.fra.FragmentCallConfrim;
import com.teltatra.incheonjavataxi.fra.FragmentCallLog;
import com.teltatra.incheonjavataxi.fra.FragmentConfig;
import com.teltatra.incheonjavataxi.fra.FragmentCusRoot;
import com.teltatra.incheonjavataxi.fra.FragmentKtMap;
import com.teltatra.incheonjavataxi.fra.FragmentMyInfoRoot;
import com.teltatra.incheonjavataxi.fra.FragmentRoot;
import com.teltatra.incheonjavataxi.fra.FragmentUIMain;
import com.teltatra.incheonjavataxi.fra.NavigationDrawerFragment;
import com.teltatra.incheonjavataxi.item.ENUMLeftMenu;
import com.teltatra.incheonjavataxi.util.UI;
import com.brivaza.dao.DAOCalls;
import com.brivaza.dao.DAOUser;
import com.brivaza.packet.PKCMD13;
import com.brivaza.packet.PKCMD31;
import com.brivaza.packet.PRCMDB8;
import com.brivaza.packet.data.EnumCarState;
import com.google.gson.Gson;

import java.util.Locale;

import util.Logging;

/**
 * Driver's main activity after login. It holds the screen container and the left side panel,
 * opens the order screens for 0xB7/0xB8, stores received orders, speaks texts and sends the
 * periodic 0x31 state report.
 */
public class MainActivity extends ActivityRoot implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /** false pauses the periodic state report (auto-dispatch screen); FragmentAutoDrive sets it back. */
    public static boolean isReport;
    /** Camera output file of the profile photo (file:// uri, read by FragmentMyInfoRoot). */
    public static Uri mImageUri;
    /** Report periods in ms (empty car / driving / waiting), set from the 0x39 reply. */
    public static int VALUE_SCHEDULE_REPORT;
    public static int VALUE_SCHEDULE_REPORT_DRIVE;
    public static int VALUE_SCHEDULE_REPORT_WAIT;

    /**
     * These fallbacks apply while the matching static value is 0 or negative; for example, with
     * VALUE_SCHEDULE_REPORT still 0, an empty car reports every 30000 ms.
     */
    private static final int DEFAULT_SCHEDULE_REPORT = 30000;
    private static final int DEFAULT_SCHEDULE_REPORT_DRIVE = 60000;
    private static final int DEFAULT_SCHEDULE_REPORT_WAIT = 60000;

    /**
     * Bound to the main looper, so the report task and speech both run on the UI thread, even when
     * OnFragmentTTSSpeak is called from another thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate and set to null in onDestroy, so a late onInit or doSpeak does nothing.
     */
    private TextToSpeech mTextToSpeech;
    /**
     * Set to true only by a successful onInit; until then, texts wait in mPendingSpeak.
     */
    private boolean isTTSReady = false;
    /** Text asked for before the speech engine was ready; spoken once it is. */
    private String mPendingSpeak;

    /**
     * Asks the server's state (0x13; the screens sync from its reply), sends one 0x31 with the
     * stored state, then schedules itself again with the period that belongs to that state.
     */
    private final Runnable mRunnableReport = new Runnable() {
        @Override
        public void run() {
            // Starts with the empty-car period, so the task still reschedules when there is no
            // active user or the lookup throws.
            int delay = getReportPeriod(EnumCarState.CAR_STATE_TMPCAR.getCode());
            try {
                DAOUser user = DAOUser.queryActivateUser(MainActivity.this);
                if (user != null) {
                    // For example, a stored CAR_STATE_ONDRIVE with no 0x39 value yet gives 60000
                    // ms until the next run.
                    delay = getReportPeriod(user.getCarState());
                    // Both sends are skipped while the car is logged off or the application pause
                    // flag is set; doLogOffAndFinish sets that flag before its last 0x31.
                    if (user.getCarState() != EnumCarState.CAR_LOGOFF.getCode()
                            && !((MyApplication) getApplicationContext()).getPPause()) {
                        RemoteServiceDirectSend(new PKCMD13().composePacketByOder(MainActivity.this, null));
                    }
                    // isReport gates only the 0x31 report, so the 0x13 request above still goes
                    // out while the auto-dispatch screen is shown.
                    if (isReport && user.getCarState() != EnumCarState.CAR_LOGOFF.getCode()
                            && !((MyApplication) getApplicationContext()).getPPause()) {
                        byte[] sendData31 = new PKCMD31().composePacketByOder(MainActivity.this, null);
                        RemoteServiceDirectSend(sendData31);
                        Log.log(getClass(), "schedule report 0x31 state=" + user.getCarState() + " next=" + delay);
                    }
                }
            } catch (Exception e) {
                Logging.TraceLog(getClass(), "schedule report Except " + e.getMessage());
            }
            // The reschedule sits outside the try, so an exception in one run does not stop the
            // loop; only removeCallbacks does.
            mMainHandler.postDelayed(this, delay);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs only on a fresh start; after recreation, the fragment manager restores both
        // fragments itself.
        if (savedInstanceState == null) {
            // The side panel is added before the main screen, so the last fragment of the manager
            // (ActivityRoot.getCurrentFragment) is the screen in the container.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.navigation_drawer, new NavigationDrawerFragment(), NavigationDrawerFragment.class.getName())
                    .replace(R.id.container, FragmentUIMain.newInstance(), FragmentUIMain.class.getName())
                    .commitAllowingStateLoss();
        }

        // Built with the application context, so the engine holds no reference to this activity;
        // onInit may arrive before or after the first speech request.
        mTextToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.log(getClass(), "TTS onInit " + status);
                // A failed init leaves isTTSReady false, so each later text only replaces
                // mPendingSpeak and nothing is spoken.
                if (status == TextToSpeech.SUCCESS && mTextToSpeech != null) {
                    mTextToSpeech.setLanguage(Locale.KOREAN);
                    isTTSReady = true;
                    // Only the latest request waits here, because texts asked for earlier before
                    // init were overwritten.
                    if (mPendingSpeak != null) {
                        doSpeak(mPendingSpeak);
                        mPendingSpeak = null;
                    }
                }
            }
        });

        // Reset on every creation, so a pause left by an earlier auto-dispatch screen does not
        // carry over in the static field.
        isReport = true;
        // The first run waits the empty-car period (30000 ms by default), because the user's
        // stored state has not been read yet.
        mMainHandler.postDelayed(mRunnableReport, getReportPeriod(EnumCarState.CAR_STATE_TMPCAR.getCode()));
    }

    @Override
    protected void onDestroy() {
        // Removed first, so the task cannot post again or send packets after the activity is gone.
        mMainHandler.removeCallbacks(mRunnableReport);
        if (mTextToSpeech != null) {
            // stop and then shutdown release the engine; setting it to null makes doSpeak and
            // onInit skip any late call.
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
        super.onDestroy();
    }

    /**
     * Report period for a local car state: driving states use _DRIVE, waiting states _WAIT, every
     * other state the empty-car period. A period of 0 (no 0x39 reply yet) takes the default.
     */
    private int getReportPeriod(int carState) {
        // For example, CAR_WAIT_LOAD with VALUE_SCHEDULE_REPORT_WAIT at 45000 gives 45000; with
        // that value still 0, the result is the 60000 default.
        if (carState == EnumCarState.CAR_STATE_ONDRIVE.getCode()
                || carState == EnumCarState.CAR_ONDRIVE_ADD.getCode()
                || carState == EnumCarState.CAR_STATE_ONDRIVE_ALLOCCAR.getCode()) {
            return VALUE_SCHEDULE_REPORT_DRIVE > 0 ? VALUE_SCHEDULE_REPORT_DRIVE : DEFAULT_SCHEDULE_REPORT_DRIVE;
        }
        if (carState == EnumCarState.CAR_WAIT.getCode()
                || carState == EnumCarState.CAR_WAIT_LOAD.getCode()) {
            return VALUE_SCHEDULE_REPORT_WAIT > 0 ? VALUE_SCHEDULE_REPORT_WAIT : DEFAULT_SCHEDULE_REPORT_WAIT;
        }
        return VALUE_SCHEDULE_REPORT > 0 ? VALUE_SCHEDULE_REPORT : DEFAULT_SCHEDULE_REPORT;
    }

    /**
     * A push message (PushReceiver) goes to the trip screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Takes the fragment currently in the container; a push that arrives on any other screen
        // has no effect here.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // Needs both an "act" extra and the trip screen; getExtras passes the whole bundle on.
        if (intent.hasExtra("act") && current instanceof FragmentKtMap) {
            ((FragmentKtMap) current).showDialogPush(intent.getExtras());
        }
    }

    /**
     * Screen changes for orders; runs before the packet reaches the fragments.
     */
    @Override
    public void doOnSocketReceiveResultAction(byte cmdOrder, byte[] bytes, String jsonParam) {
        Log.log(getClass(), "doOnSocketReceiveResultAction " + String.format("%02X", cmdOrder));
        switch (cmdOrder) {
            case (byte) 0xB7:
                // The offer screen replaces whatever is shown and the back stack is cleared;
                // nothing is stored for 0xB7.
                doReplaceContainer(FragmentCallConfrim.newInstance(jsonParam));
                break;
            case (byte) 0xB8:
                // Stored before the screen change, so the row exists even if opening the screen
                // fails and is only logged.
                doStoreCall(cmdOrder, jsonParam);
                doOpenAllocation(jsonParam);
                break;
            case (byte) 0xB9:
                // 0xB9 is only stored and counted: no screen changes, and the side panel just
                // refreshes its notice count.
                doStoreCall(cmdOrder, jsonParam);
                Fragment drawer = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
                // instanceof also rejects null when no panel sits in that container.
                if (drawer instanceof NavigationDrawerFragment) {
                    ((NavigationDrawerFragment) drawer).exeUpdateNoticeCount();
                }
                break;
            default:
                break;
        }
    }

    /**
     * An auto-dispatch (allocationType 1) that arrives while no offer or trip screen is shown
     * opens FragmentAutoDrive; any other 0xB8 opens the trip screen unless it is already shown
     * (FragmentKtMap then refreshes the order itself). While the auto-dispatch screen is shown,
     * its own order goes on through its "go to client" button.
     */
    private void doOpenAllocation(String jsonParam) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // Defaults to 0, so JSON that cannot be parsed is handled as an ordinary order and opens
        // the trip screen.
        byte allocationType = 0;
        try {
            // Gson is used here only for allocationType; the chosen screen receives the whole JSON
            // unchanged.
            allocationType = new Gson().fromJson(jsonParam, PRCMDB8.class).getAllocationType();
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "0xB8 parse Except " + e.getMessage());
        }
        if (allocationType == 1) {
            // When the auto-dispatch screen is already shown, it keeps control and this order
            // opens nothing, though the caller has already stored it.
            if (current instanceof FragmentAutoDrive) {
                return;
            }
            // On the offer or trip screen, an auto-dispatch falls through to the rule below: the
            // offer screen is replaced by FragmentKtMap, and the trip screen stays as it is.
            if (!(current instanceof FragmentCallConfrim) && !(current instanceof FragmentKtMap)) {
                // Set before the replace, so the next scheduled run already skips 0x31.
                isReport = false;
                doReplaceContainer(FragmentAutoDrive.newInstance(jsonParam));
                return;
            }
        }
        // For example, allocationType 2 on FragmentUIMain opens FragmentKtMap, while the same
        // order on FragmentKtMap changes nothing here.
        if (!(current instanceof FragmentKtMap)) {
            doReplaceContainer(FragmentKtMap.newInstance(jsonParam));
        }
    }

    /**
     * Order screens replace whatever the container shows; menu screens stacked on the main
     * screen are dropped first so the back stack stays empty under them.
     */
    private void doReplaceContainer(Fragment fragment) {
        // The side panel closes first, so the new screen is not left under an open panel.
        doCloseDrawer();
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Skipped once state is saved, because popping then throws; the replace below still
            // commits allowing state loss, so old entries stay in that case.
            if (fragmentManager.getBackStackEntryCount() > 0 && !fragmentManager.isStateSaved()) {
                // null with POP_BACK_STACK_INCLUSIVE pops every entry, so back from an order
                // screen does not return to a menu screen.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // No addToBackStack here: the order screen becomes the new base, unlike the menu
            // screens.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, fragment.getClass().getName())
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            // Failures are only logged, and the previous screen stays.
            Logging.TraceLog(getClass(), "doReplaceContainer Except " + e.getMessage());
        }
    }

    /**
     * One DAOCalls row per received order, for the call history and the notices.
     */
    private void doStoreCall(byte cmdOrder, String jsonParam) {
        try {
            // allocindex is read through PRCMDB8 for 0xB9 as well, since both share orderBody();
            // JSON without the field gives 0.
            int allocIndex = new Gson().fromJson(jsonParam, PRCMDB8.class).getAllocindex();
            // A parse or database error is only logged, and the caller goes on to its screen
            // change.
            DAOCalls.insertCall(this, cmdOrder, jsonParam, allocIndex);
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "doStoreCall Except " + e.getMessage());
        }
    }

    /**
     * Speaks on the main thread; callers may be on any thread.
     */
    @Override
    public void OnFragmentTTSSpeak(final String message) {
        // A null text is dropped before posting, so mPendingSpeak never receives null from here.
        if (message == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Before the engine is ready, each text replaces the earlier pending one, so only
                // the last message is spoken once onInit succeeds.
                if (isTTSReady) {
                    doSpeak(message);
                } else {
                    mPendingSpeak = message;
                }
            }
        });
    }

    private void doSpeak(String message) {
        // Null after onDestroy, so a post that runs late has no effect.
        if (mTextToSpeech == null) return;
        Log.log(getClass(), "TTS speak " + message);
        // QUEUE_FLUSH drops whatever is being spoken, so a new message always interrupts the
        // previous one.
        mTextToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null, "MainActivityTTS");
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String item) {
        Log.log(getClass(), "onNavigationDrawerItemSelected " + position + " " + item);
        // The panel closes for every item, including those that open no screen.
        doCloseDrawer();
        Fragment fragment = null;
        // Items are matched on their ENUMLeftMenu text; an unmatched item leaves fragment null and
        // returns below.
        if (ENUMLeftMenu.MYPROFILE.getItem().equals(item)) {
            fragment = FragmentMyInfoRoot.newInstance(null);
        } else if (ENUMLeftMenu.CALLLOG.getItem().equals(item)) {
            fragment = FragmentCallLog.newInstance();
        } else if (ENUMLeftMenu.WAITZONE.getItem().equals(item)) {
            try {
                // The wait-zone dialog shows over the current screen, so the container and the
                // back stack are untouched.
                FraDialogWaitZone.newInstance().show(getSupportFragmentManager(), FraDialogWaitZone.class.getName());
            } catch (Exception e) {
                Logging.TraceLog(getClass(), "FraDialogWaitZone show Except " + e.getMessage());
            }
            return;
        } else if (ENUMLeftMenu.CONFIG.getItem().equals(item)) {
            fragment = FragmentConfig.newInstance(null);
        } else if (ENUMLeftMenu.CUSCENTER.getItem().equals(item)) {
            fragment = new FragmentCusRoot();
        } else if (ENUMLeftMenu.NOTICE.getItem().equals(item)) {
            // the notice panel of the screen the menu was opened on
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
            // Other screens have no notice panel, so the item does nothing there.
            if (current instanceof FragmentUIMain) {
                ((FragmentUIMain) current).exeDhowMsgList();
            } else if (current instanceof FragmentKtMap) {
                ((FragmentKtMap) current).exeDhowMsgList();
            }
            return;
        }
        if (fragment == null) return;

        // The same screen is not stacked twice.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // Compared by exact class: choosing the call log while it is shown returns without a new
        // transaction.
        if (current != null && current.getClass() == fragment.getClass()) return;
        try {
            // Added to the back stack so that back returns to the previous screen;
            // doReplaceContainer clears these entries when an order arrives.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, fragment.getClass().getName())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "onNavigationDrawerItemSelected Except " + e.getMessage());
        }
    }

    /**
     * Opens the side menu at the given edge (where the current screen allows it) and returns the
     * drawer.
     */
    @Override
    public DrawerLayout GetDrawerLayout(int gravity) {
        // The drawer is returned even when isCanSideMenuOpen refuses, so callers always get it;
        // false in openDrawer skips the animation.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (isCanSideMenuOpen()) {
            drawer.openDrawer(gravity, false);
        }
        return drawer;
    }

    /**
     * Returns true only when the start-edge panel was open and was closed; onBackPressed uses this
     * to consume the key.
     */
    private boolean doCloseDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Only the START edge is checked.
        if (drawer == null || !drawer.isDrawerOpen(GravityCompat.START)) return false;
        drawer.closeDrawer(GravityCompat.START, false);
        return true;
    }

    /**
     * An open side panel closes first. On the main screen the "back key ends driving" setting
     * decides between logging off (after asking) and moving the app to the background. Other
     * screens may consume the key through APPOnBackPressed; host screens pop their children.
     */
    @Override
    public void onBackPressed() {
        if (doCloseDrawer()) return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.container);
        // Only the base main screen counts; with menu screens stacked on it, the key pops them as
        // it does elsewhere.
        if (current instanceof FragmentUIMain && fragmentManager.getBackStackEntryCount() == 0) {
            // The setting defaults to true, so with no stored value the key asks to log off.
            boolean backKeyEndsDrive = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkBack_Key", true);
            if (backKeyEndsDrive) {
                // Cancel only logs; the confirm button runs doLogOffAndFinish.
                UI.showAlert(this, "", getString(R.string.screens_backkey_logoff), getString(R.string.screens_backkey_cancel),
                        getString(R.string.screens_backkey_ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.log(getClass(), "back key logoff cancel");
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                doLogOffAndFinish();
                            }
                        });
            } else {
                // true moves the task back from any activity, so the activity and its report task
                // keep running in the background.
                moveTaskToBack(true);
            }
            return;
        }
        // A true result from APPOnBackPressed means the screen handled the key itself.
        if (current instanceof FragmentRoot && ((FragmentRoot) current).APPOnBackPressed()) {
            return;
        }
        // Host screens (profile, customer centre) step back through their own children first.
        if (current != null && current.isAdded() && current.getChildFragmentManager().getBackStackEntryCount() > 0) {
            current.getChildFragmentManager().popBackStack();
            return;
        }
        // Otherwise, the default handling pops the container's back stack or finishes the
        // activity.
        super.onBackPressed();
    }

    /**
     * Same order as the slide-to-stop of FragmentUIMain: log-off state stored, 0x31 sent, state
     * reset to empty car for the next session; the activity ends (and the process with it) a
     * moment later so the packet can leave.
     */
    private void doLogOffAndFinish() {
        try {
            // The 0x31 is composed between the two state updates, while CAR_LOGOFF is stored and
            // before the reset to CAR_STATE_TMPCAR.
            DAOUser.queryUpdateCarState(this, EnumCarState.CAR_LOGOFF);
            byte[] sendData31 = new PKCMD31().composePacketByOder(this, null);
            ((MyApplication) getApplicationContext()).setPPause(true);
            RemoteServiceDirectSend(sendData31);
            DAOUser.queryUpdateCarState(this, EnumCarState.CAR_STATE_TMPCAR);
        } catch (Exception e) {
            // An exception skips the remaining steps, but the activity still finishes below.
            Logging.TraceLog(getClass(), "doLogOffAndFinish Except " + e.getMessage());
        }
        // No further report runs after log-off.
        mMainHandler.removeCallbacks(mRunnableReport);
        backKeyPressDestory = true;
        // finish runs 300 ms later on the main handler, after the send call has returned.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 300);
    }
}
