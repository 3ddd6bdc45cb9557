/*
 * Runs an end-to-end session of the app under Robolectric against the local dispatch and web API
 * servers. up() seeds and starts both servers, points the app at them through system properties,
 * prepares the device (permissions, line number, locked keyguard, GPS fix) and wires the app's
 * service behind bindService. Tests then drive the screens with startIntro, loginToMain and push,
 * which step the main looper through waitFor and idle while the server threads answer. down() must
 * follow each test to stop the servers and clear the static state through reset.
 */
package com.teltatra.incheonjavataxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivaza.aidl.IRemoteService;
import com.brivaza.aidl.service.AIDLService;
import com.brivaza.aidl.service.GPSManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;
import com.teltatra.incheonjavataxi.util.MyVolley;
import com.teltatra.incheonjavataxi.fra.FragmentLogin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.DispatchServer;
import util.PushWakeLock;
import standin.WebApiServer;

/**
 * Runs the app as it is used here: both stand-ins up on this machine, the settings pointing the app
 * at them, a phone number and a GPS fix on the device, and the app's own service behind bindService.
 */
public class Harness {

    /**
     * loginToMain types USER_ID and PASSWORD into the login fields, and up() registers the same
     * pair with the dispatch server. DRIVER_ID is the value that both the dispatch driver and the
     * web driver record are given.
     */
    public static final int USER_ID = 1234, PASSWORD = 5678, DRIVER_ID = 77;
    public static final String PHONE = "01012345678";

    /**
     * Listens on AIDLService.PORT, the port constant the service code itself names, rather than on
     * a separate test port.
     */
    public final DispatchServer dispatch = new DispatchServer(AIDLService.PORT);
    public final WebApiServer web = new WebApiServer(18080);
    public AIDLService service;
    private ActivityController<ActivityIntro> introController;

    public Harness up() throws Exception {
        // Set before any app component is built further down, so the values are already in place
        // when the app reads them.
        System.setProperty("center.host", "127.0.0.1");
        System.setProperty("api.base", web.base());
        // The centre code "02" is the same one passed to web.addCenter below, so the dispatch
        // login and the centre record refer to one centre.
        dispatch.addDriver(USER_ID, PASSWORD, DRIVER_ID, "02", true);
        dispatch.addWaitZone("인천공항", 3);
        dispatch.addWaitZone("송도", 1);
        dispatch.start();
        web.addCenter("02", "인천센터", "203.0.113.10", "0321234567", null);
        web.addDriver(DRIVER_ID, USER_ID, "홍길동", "쏘나타", "12가3456", "안녕하세요");
        web.start();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
        // the phone is locked: the screens ask to dismiss the keyguard (Robolectric's shadow needs it locked for a null callback)
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.4563);
        fix.setLongitude(126.7052);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        Intent intent = new Intent(IRemoteService.class.getName());
        ComponentName name = new ComponentName(app, AIDLService.class);
        intent.setComponent(name);
        // create() runs onCreate once. The instance is kept in service so that down() can destroy
        // it.
        service = Robolectric.buildService(AIDLService.class, intent).create().get();
        // Ties this exact intent to the binder from onBind. When the app binds with an intent
        // naming IRemoteService and AIDLService, it gets this instance's binder instead of a new
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        return this;
    }

    public void down() {
        // service stays null if up() failed before the service was built. The servers are still
        // stopped in that case.
        if (service != null) service.onDestroy();
        dispatch.stop();
        web.stop();
        reset();
    }

    /**
     * Robolectric gives each test a new application but keeps the classes: the process-wide
     * singletons (database helper, GPS manager, Volley queue) must not outlive their test.
     */
    public static void reset() {
        // Clears the ORMLite helper and the cached DAOs so they are rebuilt against the next
        // test's application.
        OpenHelperManager.setHelper(null);
        DaoManager.clearCache();
        try {
            for (Class<?> c : new Class<?>[]{GPSManager.class, MyVolley.class, PushWakeLock.class}) {
                for (Field f : c.getDeclaredFields()) {
                    // Finals are skipped because Field.set on a static final throws. Every other
                    // static field of these classes is set to null.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // The test fails here rather than running on with leftover singletons.
            throw new AssertionError(e);
        }
    }

    /** Starts the app at ActivityIntro and waits for its login screen. */
    public ActivityIntro startIntro() {
        // setup() drives the activity through create, start and resume. The controller is kept so
        // that loginToMain can pause and destroy the intro later.
        introController = Robolectric.buildActivity(ActivityIntro.class).setup();
        ActivityIntro intro = introController.get();
        // The screen counts as ready only when the resumed FragmentLogin's area view has a tag.
        // The wait lasts up to 10 s of wall time.
        if (!waitFor(() -> {
            Fragment f = intro.getSupportFragmentManager().findFragmentById(R.id.container);
            return f instanceof FragmentLogin && f.isResumed() && f.getView().findViewById(R.id.textViewChoicdArea).getTag() != null;
        }, 10000)) throw new AssertionError("no login screen with its centre");
        return intro;
    }

    /** Logs in from the login screen as the driver would, and starts the MainActivity the app asks for. */
    public MainActivity loginToMain() {
        ActivityIntro intro = startIntro();
        // The result is ignored. If no client connects within 5 s, the login still goes ahead and
        // the MainActivity wait below decides the outcome.
        waitFor(() -> dispatch.connections() > 0, 5000);
        ((EditText) intro.findViewById(R.id.editTextId)).setText(Integer.toString(USER_ID));
        ((EditText) intro.findViewById(R.id.editTextPassWd)).setText(Integer.toString(PASSWORD));
        intro.findViewById(R.id.buttonLogin).performClick();
        // A one-element array lets the lambda hand out the intent it found, because a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns. Any activity started before
        // MainActivity is therefore dropped on the way.
        if (!waitFor(() -> (next[0] = shadowOf(intro).getNextStartedActivity()) != null
                && MainActivity.class.getName().equals(next[0].getComponent().getClassName()), 15000)) {
            throw new AssertionError("MainActivity not started");
        }
        // As on a phone: the finished intro pauses before the main screen resumes, then stops.
        boolean finished = intro.isFinishing();
        // Pausing before MainActivity is built, and stopping and destroying after it, keeps the
        // device's order. An intro that did not finish stays resumed.
        if (finished) introController.pause();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        if (finished) introController.stop().destroy();
        // Runs the work MainActivity posted during setup, advancing the looper clock by 100 ms.
        idle(100);
        return main;
    }

    /** A push message as the push service delivers it; the app hands it on to its running MainActivity. */
    public static void push(MainActivity main, String act, String clientMsg) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        push.putExtra("act", act).putExtra("clientMsg", clientMsg);
        app.sendBroadcast(push);
        // idle(0) runs the receiver and anything it posts as due now, without moving the clock.
        idle(0);
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null || !MainActivity.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("push not handed to MainActivity: " + started);
        }
        main.onNewIntent(started);      // singleTop: the running activity gets it
        idle(0);
    }

    /** The exit animation of the first operation of the manager's first pending transaction. */
    public static int pendingExitAnim(FragmentManager fm) throws ReflectiveOperationException {
        // The private androidx fields are looked up by name. An empty pending list throws
        // IndexOutOfBoundsException, so call this after commit and before the looper runs the
        // transaction.
        Field pending = FragmentManager.class.getDeclaredField("mPendingActions");
        Field ops = FragmentTransaction.class.getDeclaredField("mOps");
        pending.setAccessible(true);
        ops.setAccessible(true);
        Object op = ((List<?>) ops.get(((List<?>) pending.get(fm)).get(0))).get(0);
        Field exit = op.getClass().getDeclaredField("mExitAnim");
        exit.setAccessible(true);
        return (int) exit.get(op);
    }

    /** Lets the main looper and the socket/HTTP threads run until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The timeout is wall-clock time. Each round also advances the looper clock by 50 ms and
        // sleeps 20 ms, so a 10000 ms timeout gives at most about 140 rounds.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            try {
                // The sleep gives the socket and HTTP threads, which run outside the looper, time
                // to answer between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** Runs the main looper for the given time of the app's clock. */
    public static void idle(long ms) {
        // Advances only the looper's own clock and runs the tasks due within it. No wall time
        // passes, so server threads get no extra time here.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** The texts of the visible text views of the activity's window, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped. Order is depth-first with parents first, and EditTexts count as
        // TextViews, so typed input appears too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /**
     * Checks every start position for a contiguous run; for example {1,2,3} contains {2,3} at i =
     * 1. An empty needle matches any haystack.
     */
    public static boolean contains(byte[] haystack, byte[] needle) {
        // Stopping when i + needle.length passes haystack.length keeps copyOfRange in range. A
        // needle longer than the haystack gives no rounds and false.
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(haystack, i, i + needle.length), needle)) return true;
        }
        return false;
    }
}
