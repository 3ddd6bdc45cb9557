/*
 * Runs whole call flows against MainActivity under Robolectric with a DispatchServer behind it.
 * Each test pushes an offer, auto-dispatch, allocation, cancel or car state from the server and
 * waits for the fragment in R.id.container to change. It then checks what the driver sees and
 * hears (texts, dialogs, toasts, TextToSpeech lines), which requests reach the server, which
 * intents start, and the car state stored in DAOUser. Helpers wait with Harness.waitFor or
 * Harness.idle, so the app's looper and timers keep running meanwhile. Every test starts from a
 * freshly logged-in driver on the main screen.
 */
package com.teltatra.incheonjavataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivaza.dao.DAOUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltatra.incheonjavataxi.fra.FragmentAutoDrive;
import com.teltatra.incheonjavataxi.fra.FragmentCallConfrim;
import com.teltatra.incheonjavataxi.fra.FragmentCallFail;
import com.teltatra.incheonjavataxi.fra.FragmentKtMap;
import com.teltatra.incheonjavataxi.fra.FragmentUIMain;
import com.teltatra.incheonjavataxi.item.ENRecogNation;
import com.teltatra.incheonjavataxi.item.ENUMLeftMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.DispatchServer;

/** Call offers, auto-dispatch and the trip, run from a logged-in driver on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    private final Harness h = new Harness();
    /**
     * The DispatchServer belongs to the Harness, so settings made on it before h.up() are in place
     * when the app connects.
     */
    private final DispatchServer d = h.dispatch;
    private MainActivity main;
    private TextToSpeech tts;

    @Before
    public void setUp() throws Exception {
        // Both timings are set before h.up(); the offer and auto-dispatch countdowns asserted
        // below start at 3.
        d.setAllocWaitInterval(3);
        d.setCancelSec(3);
        h.up();
        main = h.loginToMain();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is called here with SUCCESS so the app treats its TextToSpeech as ready. The loop
        // after it discards every activity started during login, so started() later sees only
        // intents caused by the test.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    @After
    public void tearDown() {
        h.down();
    }

    // ---------------------------------------------------------------- helpers

    private Fragment screen() {
        // The fragment shown in the main container, or null; every screen check in these tests
        // goes through it.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private <T extends Fragment> T await(Class<T> cls) {
        // A screen counts only once it is resumed, so a fragment still being added or already
        // leaving does not match. The failure message names the screen actually shown.
        assertTrue("no " + cls.getSimpleName() + " but " + screen(),
                Harness.waitFor(() -> cls.isInstance(screen()) && screen().isResumed(), 10000));
        return cls.cast(screen());
    }

    private void spoke(String text) {
        // Both sides are trimmed, and any line spoken since setUp may match, not only the latest.
        assertTrue("not spoken: " + text + " in " + spoken(),
                Harness.waitFor(() -> spoken().stream().anyMatch(s -> s.trim().equals(text.trim())), 5000));
    }

    private List<String> spoken() {
        return shadowOf(tts).getSpokenTextList();
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    private static void click(Fragment f, int id) {
        // performClick returns true only when a click listener is attached, so this also fails the
        // test for a view that ignores clicks.
        assertTrue(f.requireView().findViewById(id).performClick());
    }

    /** Taps on the trip and auto-dispatch screens count only 2 s after the last one. */
    private static void tap(Fragment f, int id) {
        // 2100 ms is just over the 2-second window, so the previous tap never swallows this one.
        Harness.idle(2100);
        click(f, id);
    }

    private DialogFragment dialog(String tag) {
        // The wait's result is ignored; a missing dialog comes back as null, which callers check
        // with assertNotNull or by using it.
        Harness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message id belongs to UI.showAlert's dialog_alert layout, so this reads only alerts
        // made by that helper.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.textAlertMessage)).getText().toString();
    }

    private static void alertOk() {
        // UI.showAlert's OK button dismisses the dialog before it runs the app's listener.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAlertOK).performClick();
    }

    /** Text of the latest toast, plain or in the titled toast layout. */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Null means no toast has been shown. A toast from UI.showToast has its own view and is
        // read through textToastMessage, while a plain Toast.makeText toast is read from the
        // shadow's text.
        if (t == null) return null;
        View v = t.getView();
        return v == null ? ShadowToast.getTextOfLatestToast() : ((TextView) v.findViewById(R.id.textToastMessage)).getText().toString();
    }

    private Intent started() {
        // A one-element array serves as the holder because the lambda cannot assign a local. After
        // 5 s without a new intent the result is null.
        Intent[] next = new Intent[1];
        Harness.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    private int carState() {
        // Reads the active user's car state from the database, not from the screen.
        return DAOUser.queryActivateUser(main).getCarState();
    }

    /** The next request with this command that reached the stand-in (the app runs meanwhile), or null. */
    private String next(int cmd, long ms) {
        String[] json = new String[1];
        Harness.waitFor(() -> {
            try {
                // awaitRequest is asked with a zero wait and polled through Harness.waitFor, so
                // the app keeps running between polls. An interrupt ends the wait, and the result
                // stays null.
                return (json[0] = d.awaitRequest((byte) cmd, 0)) != null;
            } catch (InterruptedException e) {
                return true;
            }
        }, ms);
        return json[0];
    }

    private JsonObject request(int cmd) {
        String json = next(cmd, 10000);
        // Fails with the command in hex, e.g. "no request 0xb2", when nothing arrives within 10 s.
        assertNotNull("no request 0x" + Integer.toHexString(cmd), json);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static int num(JsonObject o, String field) {
        return o.get(field).getAsInt();
    }

    /** A text field of a request: EUC-KR bytes as a JSON array, or a plain string. */
    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        // Text fields arrive either as a JSON string or as an array of EUC-KR byte values.
        // String.trim removes every character up to U+0020, so it also strips NUL padding.
        if (!e.isJsonArray()) return e.getAsString().trim();
        JsonArray a = e.getAsJsonArray();
        byte[] b = new byte[a.size()];
        for (int i = 0; i < b.length; i++) b[i] = a.get(i).getAsByte();
        return new String(b, DispatchServer.EUC_KR).trim();
    }

    private static DispatchServer.Order order(int index, String clientnum, boolean destinationCoords) {
        // Coordinates use the server's degrees × 1,000,000 scale: latitude 450000 and longitude
        // 180000 are 0.45 and 0.18, the values the navigation tests find in the route.
        DispatchServer.Order o = new DispatchServer.Order(index);
        o.passengerCallAddress = "인천시 중구 공항로 272";
        o.callplace = "인천공항";
        o.place = "인천공항";
        o.placeDetail = "3번 출구";
        o.destinationdestination = "시청";
        o.targetAddress = "인천시 남동구 정각로 29";
        o.clientnum = clientnum;
        o.distanceWithPassenger = 750;
        o.latitude = 450000;
        o.longitude = 180000;
        // Without destinationCoords the destination coordinates are not set here;
        // destinationRouteOrPlainLaunch uses this for its no-coordinates path.
        if (destinationCoords) {
            o.destinationlatitude = 440000;
            o.destinationlongtitude = 190000;
        }
        return o;
    }

    private void offer(int index, String targetAddress, String destination) {
        // Fails the test when pushCallOffer returns false; every offer uses the same passenger
        // number, distance 750 and final 0.
        assertTrue(d.pushCallOffer(index, "인천시청", "정문 앞", destination, targetAddress, "01098765432", 750, 0));
    }

    private FragmentCallConfrim offerScreen(int index) {
        offer(index, "인천시 남동구 정각로 29", "시청");
        FragmentCallConfrim cc = await(FragmentCallConfrim.class);
        // The accept label starts with "수락 " once the countdown shows, so clicks after this reach
        // a live offer.
        assertTrue(Harness.waitFor(() -> text(cc, R.id.sectionButtonAccept).startsWith("수락 "), 5000));
        return cc;
    }

    /** The driver accepts an offer of the order and the stand-in allocates it: the trip screen. */
    private FragmentKtMap trip(DispatchServer.Order o) {
        assertTrue(d.pushCallOffer(o));
        FragmentCallConfrim cc = await(FragmentCallConfrim.class);
        assertTrue(Harness.waitFor(() -> text(cc, R.id.sectionButtonAccept).startsWith("수락 "), 5000));
        // Accepting lets the server allocate the order, and the allocation replaces the offer with
        // the trip screen.
        click(cc, R.id.sectionButtonAccept);
        return await(FragmentKtMap.class);
    }

    /**
     * Builds a full order, with a passenger number and destination coordinates.
     */
    private FragmentKtMap trip(int index) {
        return trip(order(index, "01098765432", true));
    }

    private void installNavi() throws Exception {
        PackageManager pm = main.getPackageManager();
        PackageInfo p = new PackageInfo();
        p.packageName = "kt.navi";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = "kt.navi";
        // A package with a launcher activity makes the navigation app both installed and
        // launchable. Without it the store prompt appears instead, as
        // noNavigationAppOffersTheStore shows.
        shadowOf(pm).installPackage(p);
        ComponentName c = new ComponentName("kt.navi", "kt.navi.Main");
        shadowOf(pm).addActivityIfNotPresent(c);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(c, launcher);
    }

    /** The phone turns; the activity handles the change itself (configChanges). */
    private void rotate() {
        Configuration land = new Configuration(main.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Calling onConfigurationChanged directly keeps the same activity and fragments, so tests
        // can compare instances across the turn. The 100 ms idle lets posted work run.
        main.onConfigurationChanged(land);
        Harness.idle(100);
    }

    private static int flipPage(Fragment f) {
        // Page 0 is shown before pickup and page 1 after it, as pickupTurnsToDriving checks.
        return ((ViewFlipper) f.requireView().findViewById(R.id.actionLayoutFlipTop2)).getDisplayedChild();
    }

    // ---------------------------------------------------------------- call offer (FragmentCallConfrim)

    @Test
    public void offerOpensTheOfferScreen() {
        // Offer 501 must show "수락 3" first and "수락 2" one idle second later, and the distance 750
        // appears as "예상 750m / 4분".
        offer(501, "인천시 남동구 정각로 29", "시청");
        FragmentCallConfrim cc = await(FragmentCallConfrim.class);
        assertTrue(Harness.waitFor(() -> text(cc, R.id.sectionButtonAccept).equals("수락 3"), 5000));
        assertEquals("예상 750m / 4분", text(cc, R.id.textViewTopUserDistance));
        assertEquals("인천시청", text(cc, R.id.textViewTopAddress));
        assertEquals("정문 앞", text(cc, R.id.textViewTopDestiNationInfo));
        assertEquals("인천시 남동구 정각로 29, 시청", text(cc, R.id.textViewDestinationAdd));
        spoke("콜 받으시겠습니까?");
        Harness.idle(1000);
        assertEquals("수락 2", text(cc, R.id.sectionButtonAccept));

        // address only, longer than 20 characters: not enlarged (size chosen from the shown text)
        String longAddress = "인천광역시 남동구 정각로 29 인천광역시청 본관 앞";
        offer(502, longAddress, null);
        // screen() != cc requires a new confirmation fragment to replace the first, rather than
        // the old one being updated.
        assertTrue(Harness.waitFor(() -> screen() != cc && screen() instanceof FragmentCallConfrim && screen().isResumed()
                && text(screen(), R.id.textViewDestinationAdd).equals(longAddress), 5000));
        TextView destination = screen().requireView().findViewById(R.id.textViewDestinationAdd);
        // The long destination keeps the normal tv_nationInfo size, compared within 0.01 px.
        assertEquals(main.getResources().getDimension(R.dimen.tv_nationInfo), destination.getTextSize(), 0.01f);
    }

    @Test
    public void acceptIsAnsweredByTheAllocation() {
        FragmentCallConfrim cc = offerScreen(511);
        click(cc, R.id.sectionButtonAccept);
        // The accept goes out as 0xB2 with callstate 1. The tests below show reject sending 2 and
        // the countdown's end sending 3.
        JsonObject b2 = request(0xB2);
        assertEquals(511, num(b2, "allocindex"));
        assertEquals(1, num(b2, "callstate"));
        spoke("수락하셨습니다");
        await(FragmentKtMap.class);
    }

    @Test
    public void acceptFailsOrWaitsInVain() {
        // the offer is gone at the centre: 0xB0, the fail notice, the main screen
        FragmentCallConfrim cc = offerScreen(512);
        // Withdrawing the offer at the server before the click makes the accept fail.
        d.withdrawOffer(512);
        click(cc, R.id.sectionButtonAccept);
        assertNotNull(dialog("FragmentCallFail"));
        await(FragmentUIMain.class);

        // no answer at all (connection lost): the waiting dialog, the main screen 30 s after the accept
        FragmentCallConfrim cc2 = offerScreen(513);
        // With the server stopped, no allocation can come back, so only the app's own timeout is
        // left.
        d.stop();
        click(cc2, R.id.sectionButtonAccept);
        Harness.idle(100);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("FraDialogWaitAlloc"));
        // a turn of the phone after the accept starts no countdown again, nor frees the buttons
        rotate();
        assertFalse(cc2.requireView().findViewById(R.id.sectionButtonAccept).isEnabled());
        // The accept came about 0.2 s earlier (two 100 ms idles). After these 29 s the offer
        // screen must still show, just short of the 30 s limit, and one more second passes it.
        Harness.idle(29000);
        assertTrue(screen() instanceof FragmentCallConfrim);
        Harness.idle(1000);
        assertTrue(screen() instanceof FragmentUIMain);
    }

    @Test
    public void rejectAsksThenSendsTheRefusal() {
        FragmentCallConfrim cc = offerScreen(521);
        click(cc, R.id.sectionButtonReject);
        DialogFragment confirm = dialog("FraDialogConfirm");
        assertEquals("이 콜을 거절하시겠습니까?", text(confirm, R.id.textConfirmMessage));
        click(confirm, R.id.buttonConfirmOK);
        JsonObject b2 = request(0xB2);
        assertEquals(521, num(b2, "allocindex"));
        assertEquals(2, num(b2, "callstate"));
        spoke("거절 하셨습니다");
        await(FragmentUIMain.class);
    }

    @Test
    public void countdownEndSendsTimeOver() {
        FragmentCallConfrim cc = offerScreen(531);
        // a turn of the phone restarts the one countdown, one step a second
        rotate();
        assertTrue(Harness.waitFor(() -> text(cc, R.id.sectionButtonAccept).equals("수락 3"), 2000));
        // One idle second later the label reads 2, so only one countdown runs after the turn; two
        // countdowns would step twice.
        Harness.idle(1000);
        assertEquals("수락 2", text(cc, R.id.sectionButtonAccept));
        // 5.5 s is well past the end of a 3-second countdown.
        Harness.idle(5500);
        spoke("콜 수락 시간이 초과됐습니다.");
        JsonObject b2 = request(0xB2);
        assertEquals(531, num(b2, "allocindex"));
        assertEquals(3, num(b2, "callstate"));
        await(FragmentUIMain.class);
    }

    private long failNotices() {
        // Counts FragmentCallFail instances among all fragments, to show a second fail push adds
        // no second notice.
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentCallFail).count();
    }

    @Test
    public void callFailShowsOneNotice() {
        // on the offer screen: 0xB0 then 0x70, one notice, closing by itself after 5 s
        offerScreen(541);
        // Both 0xB0 and 0x70 are pushed, so two fail signals arrive for one offer.
        d.pushCallFail((byte) 0xB0);
        assertNotNull(dialog("FragmentCallFail"));
        d.pushCallFail((byte) 0x70);
        // A condition that is never true turns waitFor into a one-second pause while the app keeps
        // running; its result is ignored.
        Harness.waitFor(() -> false, 1000);
        assertEquals(1, failNotices());
        spoke("배차에 실패하였습니다.");
        // After 5 s the notice has closed by itself, and the main screen returns.
        Harness.idle(5000);
        await(FragmentUIMain.class);
        assertEquals(0, failNotices());

        // on the trip screen: one notice, closed with OK
        trip(542);
        d.pushCallFail((byte) 0xB0);
        assertNotNull(dialog("FragmentCallFail"));
        d.pushCallFail((byte) 0x70);
        Harness.waitFor(() -> false, 1000);
        assertEquals(1, failNotices());
        // On the trip screen the notice stays until its OK button is pressed.
        click(dialog("FragmentCallFail"), R.id.buttonCallFailOk);
        await(FragmentUIMain.class);
        Harness.idle(100);
        assertEquals(0, failNotices());
    }

    @Test
    public void serverCancelClosesTheOffer() {
        offerScreen(551);
        d.pushCancel(551, "고객이 콜을 취소하였습니다.");
        spoke("고객이 콜을 취소하였습니다.");
        // The cancel text is both spoken and shown as a toast. The offer screen stays for about a
        // second before the main screen returns.
        assertEquals("고객이 콜을 취소하였습니다.", toast());
        assertTrue(screen() instanceof FragmentCallConfrim);
        Harness.idle(1000);
        await(FragmentUIMain.class);
    }

    @Test
    public void voiceCallGoesThroughTheCentre() {
        // no speech recogniser exists in the app: the spoken answer is handed to the screen as it would be
        FragmentKtMap kt = trip(561);
        // With call result 1 the call stays in the centre's callback system: 0x77 carries the
        // passenger number, a toast explains, and no dialler starts.
        d.setCallResult(1);
        kt.getmHandler().sendEmptyMessage(ENRecogNation.RECOG_PHONE.getnId());
        spoke("통화를 시작합니다.");
        assertEquals("01098765432", str(request(0x77), "customercallnumber"));
        assertTrue(Harness.waitFor(() -> String.valueOf(toast()).startsWith("콜백 시스템 사용 중입니다."), 5000));
        Harness.idle(1500);
        assertNull(shadowOf(main).getNextStartedActivity());

        // With result 0 the app falls back to a direct call. The toast ends with the number's last
        // four digits (5432 of 01098765432), and ACTION_CALL dials the full number.
        d.setCallResult(0);
        kt.getmHandler().sendEmptyMessage(ENRecogNation.RECOG_PHONE.getnId());
        request(0x77);
        assertTrue(Harness.waitFor(() -> "일반전화로 연결합니다.: 5432".equals(toast()), 5000));
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01098765432", call.getDataString());
    }

    @Test
    public void backToMainAsksFirst() {
        FragmentCallConfrim cc = offerScreen(571);
        rotate();
        // The back-to-main button must still be visible after the rotation.
        assertEquals(View.VISIBLE, cc.requireView().findViewById(R.id.btn_carState).getVisibility());
        click(cc, R.id.btn_carState);
        assertEquals("메인으로 돌아가시겠습니까?", alertText());
        alertOk();
        await(FragmentUIMain.class);
    }

    @Test
    public void emptyCarReportWhileDrivingSendsDropOff() {
        // Tapping the main state label switches the car to driving, state 1, which the next
        // assertion waits for.
        click(screen(), R.id.textMainState);
        assertTrue(Harness.waitFor(() -> carState() == 1, 5000));
        offerScreen(581);
        // With the car driving, an empty-car push from the server makes the app send a 0x34
        // drop-off report for the current offer, 581.
        d.pushCarState(0);
        assertEquals(581, num(request(0x34), "allocindex"));
    }

    // ---------------------------------------------------------------- auto-dispatch (FragmentAutoDrive)

    @Test
    public void autoDispatchOpensItsScreen() {
        assertTrue(d.pushAutoDispatch(order(601, "01098765432", true)));
        FragmentAutoDrive ad = await(FragmentAutoDrive.class);
        // Auto-dispatch sets car state 4 at once, the same value a won order gives in
        // wonOrderOpensTheTrip.
        assertEquals(4, carState());
        assertEquals("인천공항\n인천시 중구 공항로 272", text(ad, R.id.tvPassengerLocation));
        assertEquals("3번 출구", text(ad, R.id.tvPassengerDetail));
        spoke("자동배차 당첨되었습니다. 고객 위치를 확인 후에 이동해 주시기 바랍니다.");
        assertTrue(Harness.waitFor(() -> text(ad, R.id.tvAutoNoti).equals("자동 배차되었습니다.\n3초 후 자동 취소됩니다."), 3000));
        View frame = ad.requireView().findViewById(R.id.auto_layout);
        // The background colour is read on the 3-second notice and again on the 2-second one; the
        // two must differ, so the frame's colour changes as the countdown steps.
        int first = ((android.graphics.drawable.ColorDrawable) frame.getBackground()).getColor();
        assertTrue(Harness.waitFor(() -> text(ad, R.id.tvAutoNoti).equals("자동 배차되었습니다.\n2초 후 자동 취소됩니다."), 3000));
        assertFalse(first == ((android.graphics.drawable.ColorDrawable) frame.getBackground()).getColor());
    }

    private void cancelled(int index, int code) {
        // Each cancel is a 0x35 request carrying the order index and the cancel code.
        JsonObject c = request(0x35);
        assertEquals(index, num(c, "allocindex"));
        assertEquals(code, num(c, "cancelcode"));
    }

    @Test
    public void autoDispatchCancels() {
        // the cancel button: code 5, the centre's 51, the main screen
        d.pushAutoDispatch(order(611, null, true));
        click(await(FragmentAutoDrive.class), R.id.btn_CallCancle);
        cancelled(611, 5);
        assertTrue(Harness.waitFor(() -> "배차 취소 응답: 51".equals(toast()), 5000));
        await(FragmentUIMain.class);

        // the centre says driving: code 9
        d.pushAutoDispatch(order(612, null, true));
        await(FragmentAutoDrive.class);
        d.pushCarState(1);
        cancelled(612, 9);
        await(FragmentUIMain.class);

        // the countdown's end: code 8, once
        d.pushAutoDispatch(order(613, null, true));
        await(FragmentAutoDrive.class);
        cancelled(613, 8);
        await(FragmentUIMain.class);
        // A second 0x35 within 1.5 s would mean the countdown cancel went out twice.
        assertNull(next(0x35, 1500));

        // another answer: shown, and the call goes on
        d.pushAutoDispatch(order(614, null, true));
        FragmentAutoDrive ad = await(FragmentAutoDrive.class);
        // dropAllocation and setCancelErrCode(7) make the server answer the cancel with 7 instead
        // of 51. The app shows that answer and moves to the trip screen rather than the main one.
        d.dropAllocation(614);
        d.setCancelErrCode(7);
        click(ad, R.id.btn_CallCancle);
        cancelled(614, 5);
        assertTrue(Harness.waitFor(() -> "배차 취소 응답: 7".equals(toast()), 5000));
        await(FragmentKtMap.class);
    }

    @Test
    public void goToClientStartsNavigationAndTheTrip() throws Exception {
        installNavi();
        d.pushAutoDispatch(order(621, "01098765432", true));
        click(await(FragmentAutoDrive.class), R.id.btn_CallClient);
        // Going to the client reports 0xE2 with the call index before the navigation app starts.
        assertEquals(621, num(request(0xE2), "callIndex"));
        Intent navi = started();
        assertEquals("one.navi.action.NAVI_EXTERNAL_SERVICE", navi.getAction());
        assertEquals("kt.navi", navi.getPackage());
        assertEquals("lonlat", navi.getStringExtra("one.navi.extra.NAVI_EXTRA_KIND"));
        // The route puts longitude before latitude: first 126.7052 / 37.4563, then the pickup 0.18
        // / 0.45 from order()'s 180000 / 450000.
        double[] route = navi.getDoubleArrayExtra("one.navi.extra.NAVI_EXTRA_VALUE");
        assertEquals(126.7052, route[0], 1e-6);
        assertEquals(37.4563, route[1], 1e-6);
        assertEquals(0.18, route[2], 1e-6);
        assertEquals(0.45, route[3], 1e-6);
        FragmentKtMap kt = await(FragmentKtMap.class);
        assertEquals("인천공항\n인천시 중구 공항로 272", text(kt, R.id.textViewLoadWaitPassengerLocation));
        // No 0x35 arrives within 4 s, longer than the 3-second countdown, so leaving for the
        // client stopped the automatic cancel.
        assertNull(next(0x35, 4000));
    }

    // ---------------------------------------------------------------- trip (FragmentKtMap)

    @Test
    public void wonOrderOpensTheTrip() {
        FragmentKtMap kt = trip(701);
        // A won order sets car state 4 locally and at the server, shows pickup page 0 and stores
        // the index under call_index in the default preferences.
        assertEquals(4, carState());
        assertEquals(0, flipPage(kt));
        assertEquals("인천공항\n인천시 중구 공항로 272", text(kt, R.id.textViewLoadWaitPassengerLocation));
        assertEquals("3번 출구", text(kt, R.id.textViewLoadWaitCustomerDetail2));
        spoke("콜 당첨되었습니다. 고객 위치를 확인 후에 이동해 주시기 바랍니다.");
        assertTrue(Harness.waitFor(() -> d.carState(Harness.DRIVER_ID) == 4, 5000));
        assertEquals(701, PreferenceManager.getDefaultSharedPreferences(main).getInt("call_index", 0));
    }

    @Test
    public void toPassengerStartsNavigation() throws Exception {
        installNavi();
        FragmentKtMap kt = trip(711);
        tap(kt, R.id.textPassenger);
        assertEquals(711, num(request(0xE2), "callIndex"));
        Intent navi = started();
        assertEquals("one.navi.action.NAVI_EXTERNAL_SERVICE", navi.getAction());
        assertEquals("kt.navi", navi.getPackage());
        double[] route = navi.getDoubleArrayExtra("one.navi.extra.NAVI_EXTRA_VALUE");
        // Four values, two points, with the pickup coordinates last.
        assertEquals(4, route.length);
        assertEquals(0.18, route[2], 1e-6);
        assertEquals(0.45, route[3], 1e-6);
        spoke("내비게이션을 실행합니다.");
    }

    @Test
    public void destinationRouteOrPlainLaunch() throws Exception {
        installNavi();
        // destination with coordinates: the label of the driving page (bound after a rotation) starts the route
        FragmentKtMap kt = trip(721);
        tap(kt, R.id.sectionButtonLoad);
        assertTrue(Harness.waitFor(() -> flipPage(kt) == 1, 5000));
        rotate();
        assertEquals("목적지 길안내", text(kt, R.id.textClientNavi));
        tap(kt, R.id.textClientNavi);
        Intent route = started();
        assertNotNull(route);
        assertEquals("one.navi.action.NAVI_EXTERNAL_SERVICE", route.getAction());
        // A cancel from the server returns to the main screen, so the second order starts from
        // there.
        d.pushCancel(721, "배차가 취소되었습니다.");
        await(FragmentUIMain.class);

        // no coordinates: the navigation app is only launched
        FragmentKtMap kt2 = trip(order(722, "01098765432", false));
        tap(kt2, R.id.sectionButtonLoad);
        assertTrue(Harness.waitFor(() -> flipPage(kt2) == 1, 5000));
        tap(kt2, R.id.layoutClientNavi);
        Intent launch = started();
        assertNotNull(launch);
        // Without coordinates the intent is a plain launch of the navigation package's activity,
        // not the route action, and the app says that there is no destination.
        assertEquals("kt.navi", launch.getComponent().getPackageName());
        spoke("목적지 정보가 없습니다.");
    }

    @Test
    public void noNavigationAppOffersTheStore() {
        FragmentKtMap kt = trip(731);
        tap(kt, R.id.textPassenger);
        request(0xE2);
        // Without installNavi the navigation package is absent. Instead of an intent, the app
        // shows an AlertDialog offering the store, and its positive button opens a store search
        // with ACTION_VIEW.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("원내비를  설치하시겠습니까?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/search?q=원내비", store.getDataString());
    }

    @Test
    public void callingThePassenger() {
        FragmentKtMap kt = trip(order(741, null, true));
        // Order 741 has no passenger number, so the call button shows an alert and starts nothing;
        // order 742 has one and dials it.
        tap(kt, R.id.buttonPassengerCall);
        assertEquals("승객의 전화번호를 얻는데 실패하였습니다.\n콜센터에 문의해주세요", alertText());
        assertNull(shadowOf(main).getNextStartedActivity());
        d.pushCancel(741, "배차가 취소되었습니다.");
        await(FragmentUIMain.class);

        FragmentKtMap kt2 = trip(742);
        tap(kt2, R.id.buttonPassengerCall);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01098765432", call.getDataString());
    }

    /** A push (act 3) asks for the winning SMS and shows the SMS button; both open the SMS app. */
    @Test
    public void pushedSmsRequest() {
        FragmentKtMap kt = trip(743);
        assertEquals(View.GONE, kt.getView().findViewById(R.id.ll_Sms).getVisibility());
        // Harness.push delivers a push with act "3" and the body that becomes the SMS text.
        Harness.push(main, "3", "기사님이 곧 도착합니다");
        assertEquals("\n고객에게 당첨 문자를 보내주세요.\n", alertText());
        alertOk();
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:01098765432", sms.getDataString());
        assertEquals("기사님이 곧 도착합니다", sms.getStringExtra("sms_body"));

        // After the push, the SMS button stays visible and opens the same SMS intent again.
        assertEquals(View.VISIBLE, kt.getView().findViewById(R.id.ll_Sms).getVisibility());
        tap(kt, R.id.ll_Sms);
        Intent again = started();
        assertEquals("sms:01098765432", again.getDataString());
        assertEquals("기사님이 곧 도착합니다", again.getStringExtra("sms_body"));
    }

    @Test
    public void pickupTurnsToDriving() {
        FragmentKtMap kt = trip(751);
        tap(kt, R.id.sectionButtonLoad);
        // Pickup is reported as 0x33. The page flips to 1, the car state becomes 1 on both sides,
        // and the server's stage for 751 turns to carrying.
        assertEquals(751, num(request(0x33), "allocindex"));
        assertTrue(Harness.waitFor(() -> flipPage(kt) == 1, 5000));
        spoke("승차보고 했습니다.");
        assertEquals("인천시 남동구 정각로 29, 시청", text(kt, R.id.guideNoDestinationViewMapText).trim());
        assertEquals(1, carState());
        assertTrue(Harness.waitFor(() -> d.carState(Harness.DRIVER_ID) == 1, 5000));
        assertEquals(DispatchServer.STAGE_CARRYING, d.allocationStage(751));
    }

    @Test
    public void dropOffEndsWithTheRating() {
        FragmentKtMap kt = trip(761);
        tap(kt, R.id.sectionButtonLoad);
        assertTrue(Harness.waitFor(() -> flipPage(kt) == 1, 5000));
        // Drop-off is reached from page 1, so the pickup has to come first.
        tap(kt, R.id.sectionButtonUnLoad);
        assertEquals(761, num(request(0x34), "allocindex"));
        spoke("하차보고 했습니다.");
        // Drop-off shows the rating dialog, empties the car and clears the allocation at the
        // server. The main screen follows a second later.
        assertNotNull(dialog("FraDialogReputaion"));
        assertEquals(0, carState());
        assertEquals(DispatchServer.STAGE_NONE, d.allocationStage(761));
        Harness.idle(1000);
        await(FragmentUIMain.class);
        // the centre holds the car empty too: a report period later (0x13 answered) it is still 빈차
        assertTrue(Harness.waitFor(() -> d.carState(Harness.DRIVER_ID) == 0, 5000));
        // The number of requests so far is kept, so skip(n) looks only at requests sent after this
        // point.
        int n = d.received().size();
        // Idling one full report period must produce a new 0x13.
        Harness.idle(MainActivity.VALUE_SCHEDULE_REPORT);
        assertTrue(Harness.waitFor(() -> d.received().stream().skip(n).anyMatch(r -> r.cmd == 0x13), 5000));
        TextView label = main.findViewById(R.id.textMainState);
        // assertFalse over a 2-second wait means neither the label nor the stored state left empty
        // (빈차 / 0) during that time.
        assertFalse(Harness.waitFor(() -> !"빈차".equals(label.getText().toString()) || carState() != 0, 2000));
    }

    @Test
    public void cancelAllocation() {
        FragmentKtMap kt = trip(771);
        tap(kt, R.id.buttonCallCancel);
        // The close button only dismisses the dialog and keeps the trip.
        click(dialog("FraDialogCallCancel"), R.id.buttonCallCancelClose);
        Harness.idle(500);
        assertTrue(screen() == kt && kt.isResumed());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FraDialogCallCancel"));

        tap(kt, R.id.buttonCallCancel);
        // The report button sends cancel code 5, returns to main, and frees the allocation and the
        // car at the server.
        click(dialog("FraDialogCallCancel"), R.id.buttonCallCancelReport);
        cancelled(771, 5);
        await(FragmentUIMain.class);
        assertEquals(DispatchServer.STAGE_NONE, d.allocationStage(771));
        assertEquals(0, d.carState(Harness.DRIVER_ID));
    }

    @Test
    public void carStateFromTheCentre() {
        FragmentKtMap kt = trip(781);
        d.pushCarState(1);
        assertTrue(Harness.waitFor(() -> flipPage(kt) == 1, 5000));
        assertEquals(1, carState());
        // A driving state pushed by the centre flips the page without the app sending its own 0x33
        // pickup report, which is checked for half a second.
        assertNull(next(0x33, 500));
        assertEquals(View.GONE, kt.requireView().findViewById(R.id.ll_Sms).getVisibility());

        d.pushCarState(0);
        // An empty state from the centre ends the trip through the rating dialog, as a drop-off
        // does.
        assertNotNull(dialog("FraDialogReputaion"));
        Harness.idle(1000);
        await(FragmentUIMain.class);
    }

    @Test
    public void updatedOrderIsKept() {
        FragmentKtMap kt = trip(791);
        DispatchServer.Order updated = order(791, "01055556666", true);
        updated.placeDetail = "5번 출구";
        // An allocation pushed again with the same index, 791, replaces the stored order
        // (lastallocation) without changing the screen. The call button then dials the new number.
        assertTrue(d.pushAllocation(updated));
        assertTrue(Harness.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main)
                .getString("lastallocation", "").contains("\"allocindex\":791"), 5000));
        assertTrue(screen() == kt);
        tap(kt, R.id.buttonPassengerCall);
        assertEquals("tel:01055556666", started().getDataString());
    }

    @Test
    public void backKeyStaysOnTheTrip() throws Exception {
        FragmentKtMap kt = trip(801);
        // Back is ignored on the trip: the fragment stays resumed and the activity does not
        // finish.
        main.onBackPressed();
        Harness.idle(500);
        assertTrue(screen() == kt && kt.isResumed());
        assertFalse(main.isFinishing());

        // the side menu may be swiped open on the trip; its notices open the trip's message panel
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is unlocked on the trip. The notice item is clicked through the adapter's own
        // view at its ENUMLeftMenu position.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        drawer.openDrawer(GravityCompat.START, false);
        ListView menu = drawer.findViewById(R.id.listNavigationMenu);
        int notice = ENUMLeftMenu.NOTICE.ordinal();
        menu.performItemClick(menu.getAdapter().getView(notice, null, menu), notice, notice);
        Harness.idle(200);
        FragmentManager fm = kt.getChildFragmentManager();
        Fragment panel = fm.findFragmentById(R.id.fragment_msg_gongi_kt);
        // The notice opens the message panel in the trip's child fragment manager.
        assertFalse(panel.isHidden());
        // closing hides it with the closing animation
        panel.getView().findViewById(R.id.buttonMsgListClose).performClick();
        // Right after the click the hide is pending with the raseup exit animation; 50 ms later
        // the panel is hidden.
        assertEquals(R.anim.raseup, Harness.pendingExitAnim(fm));
        Harness.idle(50);
        assertTrue(panel.isHidden());
    }
}
