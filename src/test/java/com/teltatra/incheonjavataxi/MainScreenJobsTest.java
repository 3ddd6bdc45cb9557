/*
 * Robolectric tests of the main driving screen after a driver has logged in. They drive views and
 * listeners on FragmentUIMain, then check the state label, colours, dialogs, started intents and
 * the requests h.dispatch recorded. Requests are counted from a mark(), the size of
 * h.dispatch.received() taken before an action, so each check sees only what that action caused.
 * Timing matters throughout: taps wait out the screen's 2 s tap guard, and sync idles a full
 * report period so that the app asks 0x13 and handles the reply before anything is asserted.
 */
package com.teltatra.incheonjavataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivaza.dao.DAOUser;
import com.brivaza.dao.DatabaseHelper;
import com.brivaza.packet.data.EnumCarState;
import com.google.gson.JsonParser;
import com.ncorti.slidetoact.SlideToActView;
import com.teltatra.incheonjavataxi.fra.FraDialogLoading;
import com.teltatra.incheonjavataxi.fra.FraDialogWaitZone;
import com.teltatra.incheonjavataxi.fra.FragmentAutoDrive;
import com.teltatra.incheonjavataxi.fra.FragmentCallConfrim;
import com.teltatra.incheonjavataxi.fra.FragmentCallLog;
import com.teltatra.incheonjavataxi.fra.FragmentConfig;
import com.teltatra.incheonjavataxi.fra.FragmentCusRoot;
import com.teltatra.incheonjavataxi.fra.FragmentLogin;
import com.teltatra.incheonjavataxi.fra.FragmentMsgList;
import com.teltatra.incheonjavataxi.fra.FragmentMyInfoRoot;
import com.teltatra.incheonjavataxi.fra.FragmentUIMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DispatchServer;
import util.UTILConfig;

/** The main driving screen, from a logged-in driver on both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own Harness and its
     * own setup.
     */
    private final Harness h = new Harness();

    @Before
    public void setUp() throws Exception {
        // Must run before any login, because loginToMain and every h.dispatch or h.web call rely
        // on what up() starts.
        h.up();
    }

    @After
    public void tearDown() {
        // Runs after failing tests too, so the next test does not start on a harness that is still
        // running.
        h.down();
    }

    // ------------------------------------------------------------------ helpers

    private static FragmentUIMain um(MainActivity m) {
        // The cast throws ClassCastException while another screen (an offer, the auto-dispatch
        // screen or a menu screen) occupies R.id.container, so call this only while the main
        // screen is on top.
        return (FragmentUIMain) m.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static TextView label(MainActivity m) {
        // Used by every state check: the label's text and text colour are what the tests compare
        // against the local car state.
        return um(m).getView().findViewById(R.id.textMainState);
    }

    private static int color(Context c, int res) {
        return ContextCompat.getColor(c, res);
    }

    private static int background(View v) {
        // Assumes the view's background is a ColorDrawable; for R.id.bg_alpha the colour's alpha
        // is the dimming, such as 0x44000000 at step 2 and 0xbb000000 at step 0.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** A tap as the driver makes it: the screen drops taps within 2 s of the last one. */
    private static void tap(View v) throws InterruptedException {
        // Advances 2100 ms, which is more than the 2 s window, so this tap is not dropped as a
        // repeat of the previous one.
        Harness.idle(2100);
        Thread.sleep(300);      // a state reply already asked for lands before the tap
        // Runs whatever the reply that arrived during the real-time sleep posted to the main
        // thread, before the click happens.
        Harness.idle(0);
        v.performClick();
        // Lets the click's effects (the loading dialog, the state change, the queued report) run
        // before the caller asserts.
        Harness.idle(50);
    }

    private MainActivity login() {
        return h.loginToMain();
    }

    private MainActivity newMain() {
        // A second MainActivity on the same database and preferences, so it reads whatever the
        // previous screen or the test stored.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.idle(100);
        return m;
    }

    /** Car states of the requests with this command that reached the stand-in from index `from` on. */
    private int count(byte cmd, int state, int from) {
        // Math.min clamps a stale mark to the list size, so the sub-list is empty rather than out
        // of range.
        List<DispatchServer.Received> all = h.dispatch.received();
        int n = 0;
        // A negative state matches every request of the command without parsing its JSON; this is
        // how 0x13 requests, which are not read for carstate here, get counted. Example:
        // count(0x31, 1, n) counts the driving reports that came in after mark n.
        for (DispatchServer.Received r : all.subList(Math.min(from, all.size()), all.size())) {
            if (r.cmd == cmd && (state < 0 || JsonParser.parseString(r.json).getAsJsonObject().get("carstate").getAsInt() == state)) n++;
        }
        return n;
    }

    private boolean sent31(int state, int from) {
        // Polls for up to 5 s, because the report is sent off the main thread and can reach
        // h.dispatch after the tap returns.
        return Harness.waitFor(() -> count((byte) 0x31, state, from) > 0, 5000);
    }

    private int mark() {
        return h.dispatch.received().size();
    }

    /** One report period: the app asks 0x13, the stand-in answers; then waits for the result. */
    private void sync(BooleanSupplier done) {
        int n = mark();
        // Idles the longer of the two report periods, so a period elapses whichever state the app
        // is in. The app then asks 0x13, and done is polled until the reply has been applied.
        Harness.idle(Math.max(MainActivity.VALUE_SCHEDULE_REPORT, MainActivity.VALUE_SCHEDULE_REPORT_DRIVE));
        assertTrue("0x13 asked", Harness.waitFor(() -> count((byte) 0x13, -1, n) > 0, 5000));
        assertTrue(Harness.waitFor(done, 5000));
    }

    private static int carState(Context c) {
        // Reads the local database's active user, which holds the state the app acts on, not the
        // label text.
        return DAOUser.queryActivateUser(c).getCarState();
    }

    // ------------------------------------------------------------------ jobs

    /** Name and car type from the profile, the state label from the local state, saved brightness, GPS/profile toasts. */
    @Test
    public void mainScreenShowsProfileStateAndBrightness() throws Exception {
        MainActivity m = login();
        View v = um(m).getView();
        // Name and car type come from the stored profile, which loginToMain filled from the test
        // data.
        assertEquals("홍길동", ((TextView) v.findViewById(R.id.buttonDriverInfo)).getText().toString());
        assertEquals("쏘나타", ((TextView) v.findViewById(R.id.textDriverCarKind)).getText().toString());
        assertEquals("빈차", label(m).getText().toString());
        assertEquals(color(m, R.color.state_color_empty), label(m).getCurrentTextColor());
        // With no brightness saved yet, the overlay is at step 2; the brightness test maps step 2
        // to 0x44000000.
        assertEquals(0x44000000, background(v.findViewById(R.id.bg_alpha)));      // default step 2
        // The message panel in the main screen's child fragments starts out hidden.
        assertTrue(um(m).getChildFragmentManager().findFragmentById(R.id.fragment_msg_gongi).isHidden());
        assertFalse(ShadowToast.showedToast("GPS를 켜주세요"));

        // driving stored, darkest level saved, GPS off: the next main screen shows them
        DAOUser.queryUpdateCarState(m, EnumCarState.CAR_STATE_ONDRIVE);
        UTILConfig.ONSaveMain_Bright(m, 0);
        LocationManager lm = (LocationManager) m.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off so that no location source is left enabled, which is what
        // makes the GPS toast appear.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity m2 = newMain();
        assertEquals("주행", label(m2).getText().toString());
        assertEquals(color(m2, R.color.state_color_driving), label(m2).getCurrentTextColor());
        // Step 0 is the darkest overlay, 0xbb000000.
        assertEquals(0xbb000000, background(um(m2).getView().findViewById(R.id.bg_alpha)));
        assertTrue(ShadowToast.showedToast("GPS를 켜주세요"));

        // a stored profile that cannot be read
        DAOUser user = DAOUser.queryActivateUser(m);
        // The empty JSON object replaces the stored profile, so the next main screen cannot read
        // the driver's data and shows the re-login toast.
        user.setUserProfileString("{}");
        DatabaseHelper.getHelper(m).getDaoUser().update(user);
        newMain();
        assertTrue(ShadowToast.showedToast("기사님의 정보를 읽을수 없습니다. 기사님이 사용하는 단말기가 맞는지 확인해 주시고 재로그인 부탁드립니다. 11"));
    }

    /** The battery-optimisation prompt, then the notice popup; "no" gives the cancel toast. */
    @Test
    public void firstShowAsksBatteryExemptionThenShowsNotice() {
        MainActivity m = login();
        // After login, the first dialog is the battery-optimisation request; the notice popup
        // FraDialogFirst is not added until that request is answered.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("권한이 필요합니다.", shadowOf(ask).getTitle().toString());
        assertEquals(null, m.getSupportFragmentManager().findFragmentByTag("FraDialogFirst"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle(100);
        Intent exempt = shadowOf(m).getNextStartedActivity();
        // The positive button opens the system request screen for this package, and the notice
        // popup follows.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exempt.getAction());
        assertEquals("package:" + m.getPackageName(), exempt.getDataString());
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("FraDialogFirst"));

        MainActivity m2 = newMain();
        // On a fresh main screen the same request is refused, which gives the cancel toast; the
        // notice popup still appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle(100);
        assertEquals("권한 설정을 취소했습니다.", ShadowToast.getTextOfLatestToast());
        assertNotNull(m2.getSupportFragmentManager().findFragmentByTag("FraDialogFirst"));
    }

    /** The state label toggles empty <-> driving with the loading dialog and 0x31; not while suspended. */
    @Test
    public void tappingStateTogglesEmptyAndDriving() throws Exception {
        MainActivity m = login();
        List<Fragment> shown = new ArrayList<>();
        // Records every fragment attached to the activity, because the loading dialog can already
        // be gone by the time tap() returns; false means child fragment managers are not watched.
        m.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context c) {
                shown.add(f);
            }
        }, false);
        int n = mark();
        tap(label(m));
        assertTrue(shown.stream().anyMatch(f -> f instanceof FraDialogLoading));
        assertEquals(EnumCarState.CAR_STATE_ONDRIVE.getCode(), carState(m));
        // Empty to driving sends a 0x31 report carrying carstate 1.
        assertTrue(sent31(1, n));
        assertEquals("주행", label(m).getText().toString());
        assertEquals(color(m, R.color.state_color_driving), label(m).getCurrentTextColor());

        int n2 = mark();
        tap(label(m));
        assertEquals(EnumCarState.CAR_STATE_TMPCAR.getCode(), carState(m));
        // Back to empty: the local state is CAR_STATE_TMPCAR and the report carries carstate 0.
        assertTrue(sent31(0, n2));
        assertEquals("빈차", label(m).getText().toString());
        assertEquals(color(m, R.color.state_color_empty), label(m).getCurrentTextColor());

        // After suspension, one sync turns the label red; a tap must then change nothing.
        h.dispatch.setSuspended(Harness.DRIVER_ID, true);
        sync(() -> "정지".contentEquals(label(m).getText()));
        int n3 = mark();
        tap(label(m));
        // A condition that is never true makes this a plain 1 s wait; its result is ignored.
        Harness.waitFor(() -> false, 1000);
        assertEquals(0, count((byte) 0x31, 1, n3));
        assertEquals(EnumCarState.CAR_STATE_TMPCAR.getCode(), carState(m));
    }

    /** Sliding "end driving" speaks, reports log-off and restarts at the intro without auto-login. */
    @Test
    public void slidingEndsDriving() throws Exception {
        MainActivity m = login();
        DAOUser user = DAOUser.queryActivateUser(m);
        // Auto-login is switched on first, so that the restart is then seen to reach the login
        // screen without logging in on its own.
        user.setAutoLogin(true);
        DatabaseHelper.getHelper(m).getDaoUser().update(user);
        int n = mark();
        SlideToActView slide = um(m).getView().findViewById(R.id.st_Stopdrive);
        // Calls the slide listener directly instead of simulating a drag.
        slide.getOnSlideCompleteListener().onSlideComplete(slide);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow never finishes TTS initialisation by itself, and the app speaks only after
        // onInit reports success.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Harness.idle(50);
        assertEquals("운행을 종료합니다.", tts.getLastSpokenText());
        // Ending the shift reports the log-off state through 0x31.
        assertTrue(sent31(EnumCarState.CAR_LOGOFF.getCode(), n));

        Harness.idle(300);
        Intent restart = shadowOf(m).getNextStartedActivity();
        assertEquals(ActivityIntro.class.getName(), restart.getComponent().getClassName());
        // The restart intent targets ActivityIntro and carries PARAM_AUTOOGIN set to true; the old
        // activity is finishing.
        assertTrue(restart.getBooleanExtra(FragmentUIMain.PARAM_AUTOOGIN, false));
        assertTrue(m.isFinishing());

        // Builds the intro from the very intent the main screen started, so the intro sees the
        // same extras.
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class, restart).setup().get();
        int n2 = mark();
        assertTrue(Harness.waitFor(() -> intro.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentLogin, 10000));
        // Waits 3 s after the login screen appears to give any 0x11 time to be sent; none may
        // arrive.
        Harness.waitFor(() -> false, 3000);
        assertEquals(0, count((byte) 0x11, -1, n2));
    }

    /** Four brightness levels dim the screen and are saved; offer and auto-dispatch screens use the level. */
    @Test
    public void brightnessLevelsDimAndCarryToOrderScreens() {
        MainActivity m = login();
        View v = um(m).getView();
        SeekBar bar = v.findViewById(R.id.sb_bright);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Each row holds the progress set, the progress it snaps to, the overlay colour, and the
        // saved step. Example: 60 snaps to 67, dims with 0x44000000 and saves step 2. The last row
        // leaves step 0 saved for the order screens below.
        int[][] levels = {{90, 100, 0x00000000, 4}, {60, 67, 0x44000000, 2}, {40, 33, 0x88000000, 1}, {10, 0, 0xbb000000, 0}};
        for (int[] level : levels) {
            bar.setProgress(level[0]);
            // The end of a drag is where the bar snaps and the step is saved; setProgress alone is
            // not enough.
            l.onStopTrackingTouch(bar);
            assertEquals(level[1], bar.getProgress());
            assertEquals(level[2], background(v.findViewById(R.id.bg_alpha)));
            assertEquals(level[3], (int) UTILConfig.getSaveMain_Bright(m));
        }

        // The offer screen built after the brightness change must read the saved step 0 and show
        // 0xbb000000.
        h.dispatch.pushCallOffer(501, "인천시청", "정문", "송도", "", "01099998888", 800, 0);
        assertTrue(Harness.waitFor(() -> m.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentCallConfrim, 10000));
        Harness.idle(100);
        Fragment cc = m.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(0xbb000000, background(cc.getView().findViewById(R.id.bg_alpha)));

        h.dispatch.pushCancel(501, "취소되었습니다");
        assertTrue(Harness.waitFor(() -> {
            // Idling inside the poll lets the main looper run the cancel's screen change between
            // checks.
            Harness.idle(200);
            return m.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentUIMain;
        }, 10000));
        DispatchServer.Order auto = new DispatchServer.Order(502);
        auto.place = "부평역";
        // The auto-dispatch screen likewise reads step 0 when it opens.
        h.dispatch.pushAutoDispatch(auto);
        assertTrue(Harness.waitFor(() -> m.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentAutoDrive, 10000));
        Harness.idle(100);
        Fragment ad = m.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(0xbb000000, background(ad.getView().findViewById(R.id.bg_alpha)));
    }

    /** The notice button slides the message panel in and out; the hide exits with raseup. */
    @Test
    public void noticeButtonSlidesMessagePanel() throws Exception {
        MainActivity m = login();
        View button = um(m).getView().findViewById(R.id.buttonTopRight);
        FragmentManager fm = um(m).getChildFragmentManager();
        Fragment panel = fm.findFragmentById(R.id.fragment_msg_gongi);
        assertTrue(panel instanceof FragmentMsgList && panel.isHidden());
        tap(button);
        assertFalse(panel.isHidden());
        // The second click bypasses tap(), so the guard time is cleared here by hand.
        Harness.idle(2100);
        button.performClick();
        // the pending hide: enter dropdown, exit raseup
        assertEquals(R.anim.raseup, Harness.pendingExitAnim(fm));
        Harness.idle(50);
        assertTrue(panel.isHidden());
    }

    /** The left menu opens the drawer with its items; each item opens its screen. */
    @Test
    public void leftMenuOpensDrawerAndItsScreens() throws Exception {
        MainActivity m = login();
        DrawerLayout drawer = m.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        tap(um(m).getView().findViewById(R.id.textViewMenuLeft));
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView list = drawer.findViewById(R.id.listNavigationMenu);
        // The drawer lists six entries; the loop that follows checks their labels against the text
        // on screen.
        assertEquals(6, list.getAdapter().getCount());
        String text = Harness.screenText(m);
        for (String item : new String[]{"내 정보", "콜 내역", "대기 지역", "환경 설정", "고객 센터", "공지사항"}) {
            assertTrue(item, text.contains(item));
        }

        Class<?>[] screens = {FragmentMyInfoRoot.class, FragmentCallLog.class, FraDialogWaitZone.class, FragmentConfig.class, FragmentCusRoot.class, FragmentMsgList.class};
        for (int i = 0; i < screens.length; i++) {
            // Clicks at position i with id i, using the view the adapter builds for that row.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Harness.idle(200);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // Most entries replace R.id.container and are popped to return to main. The wait zone
            // is a dialog found by its class-name tag, then dismissed. Notices open the main
            // screen's own message panel instead.
            if (screens[i] == FragmentMsgList.class) {
                // the notices open in the main screen's message panel
                assertFalse(um(m).getChildFragmentManager().findFragmentById(R.id.fragment_msg_gongi).isHidden());
            } else if (screens[i] == FraDialogWaitZone.class) {
                FraDialogWaitZone wz = (FraDialogWaitZone) m.getSupportFragmentManager().findFragmentByTag(FraDialogWaitZone.class.getName());
                assertNotNull(wz);
                wz.dismissAllowingStateLoss();
            } else {
                assertEquals(screens[i], m.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
                m.getSupportFragmentManager().popBackStackImmediate();
            }
            Harness.idle(200);
        }
    }

    /** A suspended driver's stop-info button dials the centre. */
    @Test
    public void stopInfoDialsCentre() throws Exception {
        // Short report cycles are set on h.dispatch before login, so the session begins with them.
        h.dispatch.setReportCycles(2, 2);
        h.dispatch.setSuspended(Harness.DRIVER_ID, true);
        MainActivity m = login();
        View stop = um(m).getView().findViewById(R.id.btnStopInfo);
        // The stop-info button becomes visible only after a sync delivers the suspension.
        sync(() -> stop.getVisibility() == View.VISIBLE);
        tap(stop);
        Intent dial = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the centre's number as a tel: URI.
        assertEquals("tel:0321234567", dial.getDataString());
    }

    /** 0x13 syncs the state: a differing server state, the sync toast, suspension, unknown codes. */
    @Test
    public void serverStateSyncsTheScreen() throws Exception {
        // one report period per sync step, longer than a step takes
        h.dispatch.setReportCycles(20, 20);
        MainActivity m = login();

        // the server says driving: local state, label and 0x31 follow
        h.dispatch.setCarState(Harness.DRIVER_ID, 1);
        int n = mark();
        sync(() -> count((byte) 0x31, 1, n) > 0);
        assertEquals(EnumCarState.CAR_STATE_ONDRIVE.getCode(), carState(m));
        assertEquals("주행", label(m).getText().toString());

        // the driver's tap to empty is overridden by the server
        int n2 = mark();
        // The driver taps to empty and the app reports 0. The server still says 1, so the next
        // sync shows the sync toast and puts the label back to driving.
        tap(label(m));
        assertTrue(sent31(0, n2));
        h.dispatch.setCarState(Harness.DRIVER_ID, 1);
        sync(() -> ShadowToast.showedToast("단말 동기화"));
        assertEquals("주행", label(m).getText().toString());

        // suspended: red "정지" and the stop-info button
        h.dispatch.setSuspended(Harness.DRIVER_ID, true);
        sync(() -> "정지".contentEquals(label(m).getText()));
        assertEquals(color(m, R.color.font_color_redstop), label(m).getCurrentTextColor());
        assertEquals(View.VISIBLE, um(m).getView().findViewById(R.id.btnStopInfo).getVisibility());

        // eight unknown state codes: the toast
        h.dispatch.setSuspended(Harness.DRIVER_ID, false);
        String failed = "서버에서 상태 값을 조회하는데 실패하였습니다.";
        int rounds = 0;
        // Each round sets the unknown code 99, which is answered once and then overwritten by the
        // next 0x31. Waiting for more than one 0x31 after mark k ensures the 99 reply has been
        // handled. The loop runs at most 14 rounds. If the toast appears after round r, the
        // condition short-circuits before rounds++, so rounds equals r.
        while (!ShadowToast.showedToast(failed) && rounds++ < 14) {
            h.dispatch.setCarState(Harness.DRIVER_ID, 99);      // answered once, then overwritten by the next 0x31
            int k = mark();
            sync(() -> count((byte) 0x31, -1, k) > 1);
        }
        assertTrue(ShadowToast.showedToast(failed));
        // The toast is required to appear no earlier than the eighth unknown reply.
        assertTrue("not before the eighth: " + rounds, rounds >= 8);
    }

    /** A notice (0xB9) plays the notification sound. */
    @Test
    public void noticePlaysSound() {
        MainActivity m = login();
        Uri tone = Uri.parse("file:///system/media/audio/notifications/ding.ogg");
        // Points the default notification ringtone at a file URI and gives the media shadow a
        // length for it, so a player built on it can prepare and start.
        RingtoneManager.setActualDefaultRingtoneUri(m, RingtoneManager.TYPE_NOTIFICATION, tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) m.getSystemService(Context.AUDIO_SERVICE);
        // Sets a non-zero volume on every stream up to STREAM_NOTIFICATION, so a zero volume
        // cannot stop playback.
        for (int stream = 0; stream <= AudioManager.STREAM_NOTIFICATION; stream++) audio.setStreamVolume(stream, 5, 0);
        // Also registers the default notification URI, so playback works whichever source the app
        // hands to MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every player created from here on, because the app creates its own player when
        // the notice arrives.
        ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(sp));
        DispatchServer.Order notice = new DispatchServer.Order(601);
        notice.place = "공지";
        h.dispatch.pushNotice(notice);
        assertTrue(Harness.waitFor(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED
                || p.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED), 10000));
    }

    /** The periodic state report, by the period of the local state. */
    @Test
    public void periodicStateReport() throws Exception {
        // With cycles 3 and 7, the bounds below bracket 30 s / 3 s = 10 empty reports and 28 s / 7
        // s = 4 driving or waiting reports, with one either way.
        h.dispatch.setReportCycles(3, 7);
        MainActivity m = login();
        assertReports(m, 0, 30000, 9, 11);
        int n = mark();
        tap(label(m));
        assertTrue(sent31(1, n));
        // After the tap, reports carry carstate 1 at the driving period.
        assertReports(m, 1, 28000, 3, 5);
        // waiting, as a wait-zone request leaves it (the state on both sides), once the replies
        // already asked for have landed
        Harness.waitFor(() -> false, 1500);
        // Waiting is set on both h.dispatch and the local database, so a sync does not flip it
        // back.
        h.dispatch.setCarState(Harness.DRIVER_ID, EnumCarState.CAR_WAIT.getCode());
        DAOUser.queryUpdateCarState(m, EnumCarState.CAR_WAIT);
        assertReports(m, EnumCarState.CAR_WAIT.getCode(), 28000, 3, 5);
    }

    /**
     * Advances the clock in 500 ms steps rather than all at once, so each report falls due in its
     * own period. Counting then waits up to 5 s for at least lo reports, because the last ones may
     * still be in transit.
     */
    private void assertReports(MainActivity m, int state, long ms, int lo, int hi) {
        int n = mark();
        for (long t = 0; t < ms; t += 500) {
            Harness.idle(500);
            Harness.waitFor(() -> true, 0);
        }
        Harness.waitFor(() -> count((byte) 0x31, state, n) >= lo, 5000);
        int got = count((byte) 0x31, state, n);
        assertTrue("reports of state " + state + ": " + got, got >= lo && got <= hi);
    }
}
