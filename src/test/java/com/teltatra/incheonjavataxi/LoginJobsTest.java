/*
 * Runs the app's start-up and login flow under Robolectric from ActivityIntro, against the
 * Harness's dispatch and web servers, and checks screens, toasts, dialogs, stored users,
 * preferences, log files and the requests the dispatch server receives. Each test starts from the
 * Harness brought up in setUp with an empty user table, and a few tests swap the web server for
 * one they fill or for a socket that never answers. Robolectric only records activities the app
 * starts, so toMain picks the recorded MainActivity intent and builds that activity itself. Shared
 * helpers poll with waitFor, read today's log file and inspect the dispatch server's received
 * requests by command byte.
 */
package com.teltatra.incheonjavataxi;

import static com.teltatra.incheonjavataxi.Harness.PASSWORD;
import static com.teltatra.incheonjavataxi.Harness.USER_ID;
import static com.teltatra.incheonjavataxi.Harness.idle;
import static com.teltatra.incheonjavataxi.Harness.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivaza.aidl.service.AIDLService;
import com.brivaza.dao.DAOUser;
import com.brivaza.dao.DatabaseHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.teltatra.incheonjavataxi.fra.*;
import com.teltatra.incheonjavataxi.item.LINKURL;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.DispatchServer;
import standin.WebApiServer;
import util.Logging;

/** Start-up and login, run from ActivityIntro against the two stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Brought up before and taken down after every test; its web and dispatch servers are what the
     * app talks to.
     */
    private final Harness h = new Harness();
    private Application app;
    private WebApiServer ownWeb;
    /**
     * A bare socket on the web server's port that accepts connections and never replies, so the
     * centre list stays pending; null unless a test opens it.
     */
    private ServerSocket silentWeb;

    /**
     * Clearing the user table makes every test start with no saved login; tests that need one add
     * it with saveUser.
     */
    @Before
    public void setUp() throws Exception {
        h.up();
        app = RuntimeEnvironment.getApplication();
        TableUtils.clearTable(db(), DAOUser.class);
    }

    /**
     * The test's own servers are closed before the Harness goes down, so port 18080 is free for
     * the next test's web server.
     */
    @After
    public void tearDown() throws Exception {
        if (silentWeb != null) silentWeb.close();
        if (ownWeb != null) ownWeb.stop();
        h.down();
    }

    @Test
    public void launchShowsTheIntroAndStartsAndBindsTheService() {
        // the way on to the login screen is ScreensTest.introLeadsToLoginScreen
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        // The intro fragment must be in the container right after setup, before any login screen
        // appears.
        assertTrue(fm(intro).findFragmentById(R.id.container) instanceof FragmentIntro);
        assertEquals(AIDLService.class.getName(), shadowOf(intro).getNextStartedService().getComponent().getClassName());
        // The service's log line must reach today's log file before the dispatch connection is
        // checked.
        assertTrue(waitFor(() -> log().contains("basicTypes ff05"), 5000));
        assertTrue(waitFor(() -> h.dispatch.connections() > 0, 10000));
    }

    @Test
    public void noNetworkAlertClosesOrOpensSettingsAndChecksAgainOnReturn() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the second half can give the network back and check that no further alert
        // follows.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityIntro first = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.text_network_need_on_message), text(alert.findViewById(R.id.textAlertMessage)));
        assertEquals("종료", text(alert.findViewById(R.id.buttonAlertCancel)));
        alert.findViewById(R.id.buttonAlertCancel).performClick();
        // Tapping the cancel button must finish the activity, not just close the dialog.
        assertTrue(first.isFinishing());

        ActivityIntro second = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        alert = ShadowDialog.getLatestDialog();
        assertEquals("설정", text(alert.findViewById(R.id.buttonAlertOK)));
        alert.findViewById(R.id.buttonAlertOK).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(second).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
        // The result code is irrelevant: on return the app checks the network again, and with it
        // still off shows a fresh alert, hence assertNotSame.
        shadowOf(second).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(alert, again);
        assertTrue(again.isShowing());
        // back from Settings with the network on: no further alert
        again.findViewById(R.id.buttonAlertOK).performClick();
        settings = shadowOf(second).getNextStartedActivityForResult();
        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(second).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // With the network back, the latest dialog is still the earlier one, so no new alert was
        // made.
        assertSame(again, ShadowDialog.getLatestDialog());
        assertFalse(second.isFinishing());
    }

    @Test
    public void everyScreenShowsOverTheLockScreenAndKeepsTheScreenOn() {
        ActivityIntro intro = h.startIntro();
        MainActivity main = toMain(intro, true).get();
        for (Activity a : new Activity[]{intro, main}) {
            assertTrue(shadowOf(a).getShowWhenLocked());
            assertTrue(shadowOf(a).getTurnScreenOn());
            // FLAG_KEEP_SCREEN_ON is tested as one bit of the window flags, since other flags may
            // be set as well.
            assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
    }

    @Test
    public void pushedOrderTakesTheWakeLockAndBringsTheTaskToTheFront() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The app's own task comes second with id 7, so finding it means searching the whole list,
        // not taking the first entry.
        shadowOf(am).setRecentTasks(Arrays.asList(task("com.example.other", 3), task(app.getPackageName(), 7)));
        toMain(h.startIntro(), true);
        DispatchServer.Order notice = new DispatchServer.Order(501);
        notice.place = "공지";
        assertTrue(h.dispatch.pushNotice(notice));
        // The lock is read by reflection and is null until the first push, hence the null check
        // before isHeld.
        assertTrue(waitFor(() -> wakeLock() != null && wakeLock().isHeld(), 10000));
        // released 1 s later, on the path where the task was moved to the front
        idle(1000);
        assertFalse(wakeLock().isHeld());

        // and on the path where no task of the app is found
        shadowOf(am).setRecentTasks(Arrays.asList(task("com.example.other", 3)));
        assertTrue(h.dispatch.pushNotice(notice));
        assertTrue(waitFor(() -> wakeLock().isHeld(), 10000));
        idle(1000);
        assertFalse(wakeLock().isHeld());
    }

    @Test
    public void packetRelayedThroughTheIntentReachesMainActivity() {
        ActivityController<MainActivity> main = toMain(h.startIntro(), true);
        // Arrays.toString gives a bracketed, comma-separated byte list such as [-55, 86, ...],
        // which is valid JSON, so place travels as its EUC-KR bytes.
        String offer = "{\"orderCode\":-73,\"allocindex\":601,\"sizeofplace\":8,\"place\":"
                + Arrays.toString("인천시청".getBytes(DispatchServer.EUC_KR)) + "}";
        main.newIntent(new Intent(app, MainActivity.class).putExtra("aidl_param_string_", offer));
        // The screen text is the failure message, so a timeout shows what MainActivity displayed
        // instead.
        assertTrue(Harness.screenText(main.get()), waitFor(() -> fm(main.get()).findFragmentById(R.id.container)
                instanceof FragmentCallConfrim && Harness.screenText(main.get()).contains("인천시청"), 5000));
    }

    @Test
    public void connectLogsTheSavedUserInByItselfAndReachesTheMainScreen() throws Exception {
        saveUser(USER_ID, PASSWORD, true, true);
        ActivityIntro intro = h.startIntro();
        // With an active, auto-login user saved, the login request comes with no tap on the login
        // button.
        String login = request((byte) 0x11);
        assertTrue(login, login.contains("\"userid\":" + USER_ID) && login.contains("\"userpasswd\":" + PASSWORD));
        toMain(intro, false);
        h.dispatch.stop();
        // Stopping the dispatch server after MainActivity opens must show as the disconnect state
        // in the log.
        assertTrue(waitFor(() -> log().contains("FragmentUIMain, APPAlertUISate UISATE_DISCONNECT"), 10000));
    }

    @Test
    public void noAutoLoginWhenRestartedByLogOff() throws Exception {
        saveUser(USER_ID, PASSWORD, true, true);
        ActivityIntro intro = launch(new Intent(app, ActivityIntro.class).putExtra("autologinparam", true)).get();
        assertTrue(waitFor(() -> h.dispatch.connections() > 0, 10000));
        // The condition never holds, so this is a fixed two-second pause in which an unwanted
        // login could arrive.
        waitFor(() -> false, 2000);
        assertFalse(sent((byte) 0x11));
        // the saved user is filled in with its password (auto-login), but not logged in
        assertEquals(Integer.toString(PASSWORD), text(intro, R.id.editTextPassWd));
        assertTrue(((CheckBox) intro.findViewById(R.id.buttonToggleAutoLogio)).isChecked());
    }

    @Test
    public void logLinesLandInTodaysFileAndOldFilesGo() throws Exception {
        File dir = new File(MyApplication.mLogFilePwd);
        dir.mkdirs();
        // One file 20 days old and one 2 days old: start-up must remove only the older one.
        File old = new File(dir, "log_" + day(-20) + ".log"), recent = new File(dir, "log_" + day(-2) + ".log");
        for (File f : new File[]{old, recent}) Files.write(f.toPath(), "[00:00:00] x, y\r\n".getBytes());
        h.startIntro();
        // (?s) lets .* span line breaks, so the pattern finds the service's line, with its time
        // stamp, source location and CRLF ending, anywhere in the file.
        assertTrue(waitFor(() -> log().matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d] AIDLService, connected 127.0.0.1:7000: \\(AIDLService.java:\\d+\\)\r\n.*"), 10000));
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // a name with no date after its underscore goes like other misnamed files; the line lands
        File misnamed = new File(dir, "log_abcdefgh.log");
        Files.write(misnamed.toPath(), new byte[0]);
        Logging.TraceLog("j7", "after a misnamed file");
        assertFalse(misnamed.exists());
        assertTrue(log().contains("j7, after a misnamed file"));
        // a log folder that can't be made or listed: the line is lost, the caller goes on
        MyApplication.mLogFilePwd = new File(recent, "logs").getPath() + "/";
        Logging.TraceLog("j7", "no folder");
    }

    @Test
    public void loginScreenFillsTheSavedUserAndResetsTheOthers() throws Exception {
        saveUser(USER_ID, PASSWORD, true, false);
        // The second user is inactive but set to auto-login; only the active user may fill the
        // screen, and the other's flags must end up cleared.
        saveUser(999, 1, false, true);
        ActivityIntro intro = h.startIntro();
        assertEquals(Integer.toString(USER_ID), text(intro, R.id.editTextId));
        // The active user has no auto-login, so its password is not filled and the box stays
        // unchecked.
        assertEquals("", text(intro, R.id.editTextPassWd));
        assertFalse(((CheckBox) intro.findViewById(R.id.buttonToggleAutoLogio)).isChecked());
        DAOUser other = DAOUser.queryActivateUserByID(app, 999);
        assertFalse(other.isActive() || other.isAutoLogin());
    }

    @Test
    public void centreListComesFromTheWebAndCentre02IsConnectedOnce() throws Exception {
        WebApiServer web = ownWeb();
        web.addCenter("01", "서울센터", "192.0.2.1", "021", null);
        web.addCenter("02", "인천센터", "203.0.113.10", "032", null);
        web.addCenter("03", "부천센터", "192.0.2.3", "031", null);
        ActivityIntro intro = h.startIntro();
        assertEquals("인천센터", text(intro, R.id.textViewChoicdArea));
        assertTrue(waitFor(() -> h.dispatch.connections() > 0, 10000));
        // The picked centre is stored as JSON in the ItemCenter preference.
        assertTrue(savedCentre().contains("\"code\":\"02\""));
        // The log holds exactly one connect line, so the centre list did not cause a second
        // connect.
        assertEquals(1, count(log(), "basicTypes ff04"));
        assertTrue(log().contains("basicTypes ff04 host=203.0.113.10"));
    }

    @Test
    public void withoutCentre02OrWithTheWebDownTheBuiltInOrSavedCentreIsUsedOnce() throws Exception {
        WebApiServer web = ownWeb();
        web.addCenter("01", "서울센터", "192.0.2.1", "021", null);
        web.addCenter("03", "부천센터", "192.0.2.3", "031", null);
        ActivityIntro intro = h.startIntro();
        // Without centre 02 in the list the app falls back to its built-in centre, whose name is
        // shown and whose host is connected once.
        assertEquals("예시콜", text(intro, R.id.textViewChoicdArea));
        assertTrue(waitFor(() -> h.dispatch.connections() > 0, 10000));
        assertEquals(1, count(log(), "basicTypes ff04"));
        assertTrue(log().contains("basicTypes ff04 host=203.0.113.10"));

        web.stop();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ItemCenter",
                "{\"code\":\"02\",\"centerName\":\"저장센터\",\"centerIP\":\"198.51.100.7\"}").commit();
        ActivityIntro again = h.startIntro();
        assertEquals("저장센터", text(again, R.id.textViewChoicdArea));
        // The log file holds lines from both starts, so only lines naming the saved centre's host
        // are counted; that host proves the saved preference won over the built-in centre.
        assertEquals(1, count(log(), "basicTypes ff04 host=198.51.100.7"));
    }

    @Test
    public void forbiddenAppInstalledShowsTheDialogAndDoesNotConnect() throws Exception {
        // The centre's list of forbidden packages names one that the following lines install with
        // a label.
        ownWeb().addCenter("02", "인천센터", "203.0.113.10", "032", Arrays.asList("com.example.forbidden"));
        PackageInfo forbidden = new PackageInfo();
        forbidden.packageName = "com.example.forbidden";
        forbidden.applicationInfo = new ApplicationInfo();
        forbidden.applicationInfo.packageName = forbidden.packageName;
        forbidden.applicationInfo.nonLocalizedLabel = "금지앱";
        shadowOf(app.getPackageManager()).installPackage(forbidden);
        ActivityIntro intro = h.startIntro();
        assertTrue(waitFor(() -> confirm(intro) instanceof FraDialogConfirmForddenPackage, 5000));
        // The dialog lists installed forbidden apps by label, each followed by a comma.
        assertEquals("해당앱[금지앱,]\n 삭제후 이용 가능합니다", text(confirm(intro).getView().findViewById(R.id.textConfirmMessage)));
        // After a fixed pause, neither a dispatch connection nor a connect line in the log may
        // appear.
        waitFor(() -> false, 1500);
        assertEquals(0, h.dispatch.connections());
        assertFalse(log().contains("basicTypes ff04"));
    }

    @Test
    public void loginTapChecksTheFieldsSendsTheLoginAndShowsOneSpinner() throws Exception {
        // the centre list has not come yet: a web server that takes the request and does not answer
        h.web.stop();
        // Binding the web server's port keeps the app's centre-list request open with no answer,
        // so the centre check fails.
        silentWeb = new ServerSocket(18080, 50, InetAddress.getByName("127.0.0.1"));
        ActivityController<ActivityIntro> c = launch(null);
        ActivityIntro intro = c.get();
        EditText id = intro.findViewById(R.id.editTextId), pass = intro.findViewById(R.id.editTextPassWd);
        View login = intro.findViewById(R.id.buttonLogin);
        pass.requestFocus();
        // With the focus on the password field, an empty id must show its toast and move the focus
        // back to the id field.
        login.performClick();
        assertEquals(app.getString(R.string.text_login_neeid), ShadowToast.getTextOfLatestToast());
        assertTrue(id.isFocused());
        id.setText(Integer.toString(USER_ID));
        login.performClick();
        assertEquals(app.getString(R.string.text_login_need_pass), ShadowToast.getTextOfLatestToast());
        pass.setText("1111");
        login.performClick();
        // Id and password are filled but no centre has arrived, so the third check stops the login
        // and nothing is sent.
        assertEquals(app.getString(R.string.text_login_need_center), ShadowToast.getTextOfLatestToast());
        assertFalse(sent((byte) 0x11));

        silentWeb.close();
        h.web.start();
        // The centre field's tag is set once a centre is chosen; the login is tapped only after
        // that and a dispatch connection.
        assertTrue(waitFor(() -> intro.findViewById(R.id.textViewChoicdArea).getTag() != null
                && h.dispatch.connections() > 0, 15000));
        // the spinner closes itself when its animation ends, also when the app went to the background meanwhile
        login.performClick();
        // Pausing and stopping right after the tap puts the app in the background while the
        // spinner runs; six idle seconds let its animation end.
        c.pause().stop();
        idle(6000);
        assertNull(fm(intro).findFragmentByTag("FraLoginLoading"));
        String sent = request((byte) 0x11);
        // The centre code goes out as a byte array: "02" is 48 and 50 in ASCII.
        assertTrue(sent, sent.contains("\"userid\":" + USER_ID) && sent.contains("\"userpasswd\":1111")
                && sent.contains("\"centercd\":[48,50]"));
        // two taps show one spinner (its animation now waits for frames that do not come)
        c.restart().resume();
        // With Choreographer paused no frame arrives, so the first spinner cannot end and remove
        // itself; a second tap must not add another.
        ShadowChoreographer.setPaused(true);
        login.performClick();
        idle(100);
        login.performClick();
        idle(100);
        assertEquals(1, fm(intro).getFragments().stream().filter(f -> "FraLoginLoading".equals(f.getTag())).count());
    }

    @Test
    public void loginReplyStoresTheDriverAndSends39() throws Exception {
        h.dispatch.setCancelSec(45);
        tapLogin(h.startIntro(), USER_ID, PASSWORD);
        String r39 = request((byte) 0x39);
        String version = MyApplication.getAppVersionName(app) + "_" + Build.VERSION.SDK_INT;
        // The version is the app's version name, an underscore and the SDK level, sent as a byte
        // array with the spaces of Arrays.toString removed.
        assertTrue(r39, r39.contains("\"appver\":" + Arrays.toString(version.getBytes()).replace(" ", "")));
        DAOUser user = DAOUser.queryActivateUser(app);
        assertEquals(USER_ID, user.getUserId());
        assertEquals(Harness.DRIVER_ID, user.getDriverId());
        assertEquals("02", user.getCenterCode());
        // The 45 seconds set on the dispatch server reach the app through the login reply.
        assertEquals(45, MyApplication.cancleSec);
    }

    @Test
    public void wrongPasswordDbFaultAndMissingConsents() throws Exception {
        // A second driver whose last flag is false has not given the consents, and its login must
        // end on the sign-up screen.
        h.dispatch.addDriver(2222, 3333, 88, "02", false);
        ActivityIntro intro = h.startIntro();
        tapLogin(intro, USER_ID, 1111);
        assertTrue(waitFor(() -> ShadowToast.showedCustomToast("아이디 또는 비밀번호가 틀립니다.", R.id.textToastMessage), 10000));

        // Dropping the user table makes saving the driver fail, which must show the error toast;
        // the table is made again so later logins can store the user.
        TableUtils.dropTable(db(), DAOUser.class, true);
        tapLogin(intro, USER_ID, PASSWORD);
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("오류es..."), 10000));
        TableUtils.createTable(db(), DAOUser.class);

        tapLogin(intro, 2222, 3333);
        assertTrue(waitFor(() -> fm(intro).findFragmentById(R.id.container) instanceof FragmentSignUp, 10000));
        // Six seconds is long enough for the login spinner to close; the consent screen must still
        // be there and no 0x39 request must follow.
        idle(6000);     // the login spinner has closed: the consent screen stays
        assertTrue(fm(intro).findFragmentById(R.id.container) instanceof FragmentSignUp);
        assertFalse(sent((byte) 0x39));
    }

    @Test
    public void loginChainStoresConfigStateAndProfileThenOpensMain() throws Exception {
        h.dispatch.setReportCycles(20, 8);
        h.loginToMain();
        // Report cycles given in seconds by the server are stored in milliseconds: 20 becomes
        // 20000 and 8 becomes 8000.
        assertEquals(20000, MainActivity.VALUE_SCHEDULE_REPORT);
        assertEquals(8000, MainActivity.VALUE_SCHEDULE_REPORT_DRIVE);
        assertEquals(8000, MainActivity.VALUE_SCHEDULE_REPORT_WAIT);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("PKCMD39CB", "").contains("\"cicleempCar\":20"));
        List<Byte> chain = h.dispatch.received().stream().map(r -> r.cmd)
                .filter(c -> c == 0x11 || c == 0x39 || c == 0x42 || c == 0x13).limit(4).collect(Collectors.toList());
        assertEquals(Arrays.asList((byte) 0x11, (byte) 0x39, (byte) 0x42, (byte) 0x13), chain);
        DAOUser user = DAOUser.queryActivateUser(app);
        assertEquals(0, user.getCarState());
        assertTrue(user.getUserProfileString().contains("홍길동"));
        // The profile request reaches the web server even though it is made after the dispatch
        // replies.
        assertTrue(h.web.received().contains("/jvregdriverinfo_4.jsp"));
    }

    @Test
    public void failedDriverInfoShowsItsToastAndStillOpensMain() {
        ActivityIntro intro = h.startIntro();
        // The web server is stopped only after the intro has its centre, so the driver-info
        // request is what fails.
        h.web.stop();
        toMain(intro, true);
        assertTrue(ShadowToast.showedCustomToast("운전자 정보요청 오류입니다. 14", R.id.textToastMessage));
    }

    @Test
    public void gpsOffAsksForLocationSettingsOrClosesTheApp() throws Exception {
        ActivityIntro intro = h.startIntro();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is switched off; the login tap must then stop at the location
        // dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tapLogin(intro, USER_ID, PASSWORD);
        assertTrue(waitFor(() -> confirm(intro) instanceof FraDialogConfirmGps, 5000));
        assertEquals(app.getString(R.string.text_gps_need_on_message), text(confirm(intro).getView().findViewById(R.id.textConfirmMessage)));
        confirm(intro).getView().findViewById(R.id.buttonConfirmOK).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(intro).getNextStartedActivityForResult().intent.getAction());
        // The OK button opens the location settings for a result without closing the app.
        assertFalse(intro.isFinishing());

        // The settings screen is taken as closed without a result, so a new tap must ask again.
        idle(100);
        intro.findViewById(R.id.buttonLogin).performClick();
        assertTrue(waitFor(() -> confirm(intro) instanceof FraDialogConfirmGps, 5000));
        confirm(intro).getView().findViewById(R.id.buttonConfirmCancel).performClick();
        // Cancelling the location dialog closes the app, and no login request is sent.
        assertTrue(intro.isFinishing());
        assertFalse(sent((byte) 0x11));
    }

    @Test
    public void signUpLinkOpensTheSignUpPage() {
        ActivityIntro intro = h.startIntro();
        intro.findViewById(R.id.textViewLoginSignUp).performClick();
        assertTrue(waitFor(() -> fm(intro).findFragmentByTag(FragmentWebLink.class.getName()) != null, 5000));
        View page = fm(intro).findFragmentByTag(FragmentWebLink.class.getName()).getView();
        // The page's URL and title both come from the same LINKURL entry.
        assertEquals(LINKURL.SIGNUPpage.getUrl(), shadowOf((WebView) page.findViewById(R.id.webViewLink)).getLastLoadedUrl());
        assertEquals(LINKURL.SIGNUPpage.getTitle(), text(page.findViewById(R.id.textWebLinkTitle)));
    }

    @Test
    public void withoutAPhoneNumberEveryTapOnlyShowsTheNotice() throws Exception {
        // A null line-1 number means the device has no phone number, which blocks every action on
        // the login screen.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
        ActivityIntro intro = h.startIntro();
        ((EditText) intro.findViewById(R.id.editTextId)).setText(Integer.toString(USER_ID));
        ((EditText) intro.findViewById(R.id.editTextPassWd)).setText(Integer.toString(PASSWORD));
        // Login, sign-up, send logs and centre choice are tapped in turn; each adds exactly one
        // toast, the same notice.
        int[] taps = {R.id.buttonLogin, R.id.textViewLoginSignUp, R.id.textIntroForDrive, R.id.textViewChoicdArea};
        for (int i = 0; i < taps.length; i++) {
            intro.findViewById(taps[i]).performClick();
            idle(100);
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("폰번호가 없습니다\n서비스폰만 사용가능 합니다.", ShadowToast.getTextOfLatestToast());
        }
        // None of the taps may start an activity, open the web page or show the centre list.
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertNull(fm(intro).findFragmentByTag(FragmentWebLink.class.getName()));
        assertNull(shadowOf(app).getLatestListPopupWindow());
        waitFor(() -> false, 1000);
        assertFalse(sent((byte) 0x11));
    }

    @Test
    public void centreFieldOpensTheListAndThePickedCentreIsShownAndConnected() throws Exception {
        WebApiServer web = ownWeb();
        web.addCenter("02", "인천센터", "203.0.113.10", "032", null);
        web.addCenter("05", "부천센터", "198.51.100.5", "031", null);
        ActivityIntro intro = h.startIntro();
        intro.findViewById(R.id.textViewChoicdArea).performClick();
        ListPopupWindow popup = shadowOf(app).getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        // The popup lists both centres from the web server in their given order, so index 1 is the
        // second centre.
        assertEquals(2, popup.getListView().getAdapter().getCount());
        popup.performItemClick(1);
        assertEquals("부천센터", text(intro, R.id.textViewChoicdArea));
        assertFalse(popup.isShowing());
        // Picking a centre connects to its host at once, without a new start.
        assertTrue(log().contains("basicTypes ff04 host=198.51.100.5"));
        assertTrue(savedCentre().contains("\"code\":\"05\""));
    }

    @Test
    public void sendLogsOpensAnEmailChooserWithEveryLogFileAttached() throws Exception {
        ActivityIntro intro = h.startIntro();
        File yesterday = new File(MyApplication.mLogFilePwd, "log_" + day(-1) + ".log");
        Files.write(yesterday.toPath(), "[00:00:00] x, y\r\n".getBytes());
        // Tapping this text sends the log files by mail.
        intro.findViewById(R.id.textIntroForDrive).performClick();
        Intent chooser = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("MODEL : " + Build.MODEL));
        List<String> attached = new ArrayList<>();
        for (Uri u : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) attached.add(u.toString());
        String base = "content://com.teltatra.incheonjavataxi.provider/files/";
        // Attachments are content URIs of the app's file provider, yesterday's file first, then
        // today's.
        assertEquals(Arrays.asList(base + yesterday.getName(), base + "log_" + day(0) + ".log"), attached);

        // a log folder that can't be listed: the mail goes without files
        MyApplication.mLogFilePwd = new File(yesterday, "logs").getPath() + "/";
        intro.findViewById(R.id.textIntroForDrive).performClick();
        mail = shadowOf(intro).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
    }

    @Test
    public void serviceReconnectsAfterTheCentreRestartsAndCarriesTheLogin() throws Exception {
        // writing, framing and the disconnect report are AIDLServiceTest's
        ActivityIntro intro = h.startIntro();
        assertTrue(waitFor(() -> h.dispatch.connections() > 0, 10000));
        h.dispatch.stop();
        // The log line naming the dispatch port shows that the service noticed the drop before the
        // server is started again.
        assertTrue(waitFor(() -> log().contains("socket 127.0.0.1:" + AIDLService.PORT), 10000));
        h.dispatch.start();
        assertTrue(waitFor(() -> h.dispatch.connections() > 0, 15000));
        // The login must go through on the new connection and open MainActivity.
        toMain(intro, true);
    }

    private static ConnectionSource db() {
        return DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).getConnectionSource();
    }

    /**
     * Saves a user with centre 02 straight into the database, bypassing the login screen.
     */
    private void saveUser(int userId, int password, boolean active, boolean autoLogin) throws Exception {
        DAOUser u = new DAOUser(app);
        u.setUserId(userId);
        u.setUserPass(password);
        u.setActive(active);
        u.setAutoLogin(autoLogin);
        u.setCenterCode("02");
        DatabaseHelper.getHelper(app).getDaoUser().create(u);
    }

    /** Replaces the web stand-in by one whose centre list the test fills. */
    private WebApiServer ownWeb() throws Exception {
        // The Harness's web server is stopped first, since the new one takes the same port, 18080;
        // the field lets tearDown stop it.
        h.web.stop();
        ownWeb = new WebApiServer(18080);
        ownWeb.start();
        return ownWeb;
    }

    /**
     * Builds the intro with the given intent, null included, and returns only once the login
     * fragment is resumed in the container.
     */
    private ActivityController<ActivityIntro> launch(Intent intent) {
        ActivityController<ActivityIntro> c = Robolectric.buildActivity(ActivityIntro.class, intent).setup();
        assertTrue(waitFor(() -> {
            Fragment f = fm(c.get()).findFragmentById(R.id.container);
            return f instanceof FragmentLogin && f.isResumed();
        }, 10000));
        return c;
    }

    private void tapLogin(ActivityIntro intro, int id, int password) {
        // Fills and taps only after up to ten seconds of waiting for a dispatch connection, so the
        // login request has a socket to go out on.
        waitFor(() -> h.dispatch.connections() > 0, 10000);
        ((EditText) intro.findViewById(R.id.editTextId)).setText(Integer.toString(id));
        ((EditText) intro.findViewById(R.id.editTextPassWd)).setText(Integer.toString(password));
        intro.findViewById(R.id.buttonLogin).performClick();
    }

    /** Logs in (or waits for the auto-login) and starts the MainActivity the login screen asks for. */
    private ActivityController<MainActivity> toMain(ActivityIntro intro, boolean tap) {
        if (tap) tapLogin(intro, USER_ID, PASSWORD);
        // A one-element array lets the lambda keep the intent it found; each poll removes one
        // recorded start, so any other activity started first is dropped and the wait goes on.
        Intent[] next = new Intent[1];
        assertTrue("MainActivity not started", waitFor(() -> (next[0] = shadowOf(intro).getNextStartedActivity()) != null
                && MainActivity.class.getName().equals(next[0].getComponent().getClassName()), 15000));
        // Robolectric does not open started activities itself, so MainActivity is built from the
        // intent the app asked for.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        idle(100);
        return c;
    }

    private static FragmentManager fm(ActivityRoot a) {
        return a.getSupportFragmentManager();
    }

    /**
     * Returns null until the dialog under FraDialogConfirm.TAG has a view, so instanceof checks in
     * waitFor stay false and callers may use getView at once.
     */
    private static FraDialogConfirm confirm(ActivityIntro intro) {
        Fragment f = fm(intro).findFragmentByTag(FraDialogConfirm.TAG);
        return f instanceof FraDialogConfirm && f.getView() != null ? (FraDialogConfirm) f : null;
    }

    /** JSON of the request with this command, waiting while the app runs. */
    private String request(byte cmd) throws InterruptedException {
        // The wait fails the test after 15 seconds; only then is the request's JSON fetched from
        // the dispatch server.
        assertTrue("no request " + cmd, waitFor(() -> sent(cmd), 15000));
        return h.dispatch.awaitRequest(cmd, 1000);
    }

    private boolean sent(byte cmd) {
        return h.dispatch.received().stream().anyMatch(r -> r.cmd == cmd);
    }

    private String savedCentre() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("ItemCenter", "");
    }

    private static String log() {
        try {
            // Only today's file is read, and a missing file counts as empty text; read errors
            // become assertion failures, so the helper declares no checked exception.
            File f = new File(MyApplication.mLogFilePwd, "log_" + day(0) + ".log");
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String day(int offset) {
        // The day count is multiplied as long, since 25 days, 2,160,000,000 ms, would overflow an
        // int.
        return new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    private static int count(String haystack, String needle) {
        // Splitting with limit -1 keeps trailing empty parts, so a needle at the very end still
        // counts: "a X b X" splits into three parts, giving 2. An empty haystack gives one part,
        // so 0.
        return haystack.split(Pattern.quote(needle), -1).length - 1;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static ActivityManager.RecentTaskInfo task(String packageName, int id) {
        ActivityManager.RecentTaskInfo t = new ActivityManager.RecentTaskInfo();
        // The id and persistentId share one value so the task matches by either.
        t.id = t.persistentId = id;
        t.baseIntent = new Intent().setComponent(new ComponentName(packageName, packageName + ".Main"));
        return t;
    }

    /**
     * Reads the private static lock field by reflection, so get takes null; the result is null
     * until the app first creates the lock.
     */
    private static PowerManager.WakeLock wakeLock() {
        try {
            Field f = util.PushWakeLock.class.getDeclaredField("sCpuWakeLock");
            f.setAccessible(true);
            return (PowerManager.WakeLock) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
