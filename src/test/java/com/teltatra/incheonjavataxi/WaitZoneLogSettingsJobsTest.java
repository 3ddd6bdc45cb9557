/*
 * Drives a logged-in MainActivity through the wait-zone dialog, the call-history screen and the
 * settings boxes, checking both the UI and what reaches h.dispatch. Each test starts from the
 * activity returned by h.loginToMain. Actions are real clicks on views found by id. Results are
 * read by polling with Harness.waitFor, by draining server requests with request, by reading the
 * DAOCalls table through calls, and through Robolectric shadows for toasts, dialogs and started
 * activities. Helpers such as openMenu, setBox and awaitScreen treat the fragment in
 * R.id.container as shared state and wait for the expected one to be resumed before a test goes
 * on.
 */
package com.teltatra.incheonjavataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivaza.dao.DAOCalls;
import com.brivaza.dao.DAOUser;
import com.brivaza.dao.DatabaseHelper;
import com.brivaza.packet.data.EnumCarState;
import com.google.gson.JsonParser;
import com.teltatra.incheonjavataxi.fra.FraDialogWaitZone;
import com.teltatra.incheonjavataxi.fra.FragmentCallConfrim;
import com.teltatra.incheonjavataxi.fra.FragmentCallLog;
import com.teltatra.incheonjavataxi.fra.FragmentConfig;
import com.teltatra.incheonjavataxi.fra.FragmentKtMap;
import com.teltatra.incheonjavataxi.fra.FragmentUIMain;
import com.teltatra.incheonjavataxi.item.ENUMLeftMenu;
import com.teltatra.incheonjavataxi.item.ItemWaitZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.DispatchServer;

/** Wait zones, call history and settings, from a logged-in app. */
@RunWith(RobolectricTestRunner.class)
public class WaitZoneLogSettingsJobsTest {

    private final Harness h = new Harness();
    /**
     * Set in setUp and used by every helper; all screens, dialogs and database lookups go through
     * it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        h.up();
        main = h.loginToMain();
    }

    @After
    public void tearDown() {
        h.down();
    }

    // ---------------------------------------------------------------- wait zone

    @Test
    public void waitZoneOpenListsServerZones() throws Exception {
        // openWaitZone drains older requests first, so the 0x39 and 0x42 seen here are the ones
        // this opening sends.
        FraDialogWaitZone dialog = openWaitZone();
        assertNotNull(request((byte) 0x39, 5000));
        assertNotNull(request((byte) 0x42, 5000));
        ListView list = zoneList(dialog);
        // The list fills after the replies arrive, so the count is polled; 2 means both server
        // zones are shown.
        assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
        ItemWaitZone first = (ItemWaitZone) list.getAdapter().getItem(0), second = (ItemWaitZone) list.getAdapter().getItem(1);
        // Rows keep the server's order: 인천공항 with count 3 first, 송도 with count 1 second. Later
        // tests rely on these counts as the number of cars ahead.
        assertEquals("인천공항", first.getName());
        assertEquals(3, first.getCount());
        assertEquals("송도", second.getName());
        assertEquals(1, second.getCount());
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.textViewNoData).getVisibility());
        dialog.getView().findViewById(R.id.buttonPopClose).performClick();
        // Lets the dismissal run so the next openMenu starts from the main screen.
        Harness.idle(100);

        // the server offers no wait zones: 0x39 says so, no 0x42, the no-data toast
        clearZones();
        // Without this reset, toastText could still return a toast from the first half.
        ShadowToast.reset();
        dialog = openWaitZone();
        assertNotNull(request((byte) 0x39, 5000));
        assertTrue(Harness.waitFor(() -> str(R.string.text_waitzone_no_data).equals(toastText()), 5000));
        // A short limit is enough here: request returns null once the time runs out, which shows
        // no 0x42 was sent.
        assertNull(request((byte) 0x42, 500));
        assertEquals(0, zoneList(dialog).getAdapter().getCount());
    }

    @Test
    public void waitZoneRequestQueuesTheDriver() throws Exception {
        // openLoadedWaitZone waits until both rows are listed, so picking by row index is valid.
        FraDialogWaitZone dialog = openLoadedWaitZone();
        View request = dialog.getView().findViewById(R.id.buttonWaitCallReq);

        request.performClick();                                            // nothing picked
        // No waitFor here: the need-select toast must already exist when performClick returns.
        assertEquals(str(R.string.text_title_wait_zone_need_select), toastText());

        setCentre("99");                                                   // a driver of centre 99
        pick(dialog, 1);
        request.performClick();
        // With centre 99 the click only toasts; the 500 ms check shows no 0x40 request goes out.
        assertEquals(str(R.string.text_waitzone_not_service_user), toastText());
        assertNull(request((byte) 0x40, 500));
        setCentre("02");

        request.performClick();                                            // 송도, one car ahead
        String json40 = request((byte) 0x40, 5000);
        // allocwiatcode is the field name as the app sends it; it is 1 for the 송도 row picked
        // above.
        assertEquals(1, JsonParser.parseString(json40).getAsJsonObject().get("allocwiatcode").getAsInt());
        // 송도 has count 1, so the driver joins behind one car and gets queue number 2, the same
        // position the server reports on the next line.
        assertTrue(Harness.waitFor(() -> "대기콜 성공했습니다 [2]".equals(toastText()), 5000));
        assertEquals(2, h.dispatch.queuePosition(1, Harness.DRIVER_ID));
        assertEquals("송도", FraDialogWaitZone.OnGetSelectedWaitZone(main).getName());
        // The local user row switches to CAR_WAIT. The server's copy is polled because it only
        // changes once the app's request arrives.
        assertEquals(EnumCarState.CAR_WAIT.getCode(), DAOUser.queryActivateUser(main).getCarState());
        assertTrue(Harness.waitFor(() -> h.dispatch.carState(Harness.DRIVER_ID) == EnumCarState.CAR_WAIT.getCode(), 5000));
        // A successful request closes the dialog by itself.
        assertTrue(Harness.waitFor(() -> waitZoneDialog() == null, 2000));

        // the zone is gone at the server when asked: queue number 0, out-of-area toast, dialog stays
        dialog = openLoadedWaitZone();
        // Zones are cleared only after the dialog has listed them, so a row can still be picked
        // while the server no longer has it.
        clearZones();
        pick(dialog, 0);
        dialog.getView().findViewById(R.id.buttonWaitCallReq).performClick();
        assertNotNull(request((byte) 0x40, 5000));
        assertTrue(Harness.waitFor(() -> String.valueOf(toastText()).startsWith("현재 기사님의 위치가 해당 지역을 벗어나 있습니다."), 5000));
        // On this failure the dialog stays open, unlike the success case above.
        assertNotNull(waitZoneDialog());
    }

    @Test
    public void waitZoneCancelLeavesTheQueue() throws Exception {
        FraDialogWaitZone dialog = openLoadedWaitZone();
        pick(dialog, 0);
        dialog.getView().findViewById(R.id.buttonWaitCallReq).performClick();
        // Row 0 is 인천공항 with count 3, so the driver lands at position 4.
        assertTrue(Harness.waitFor(() -> h.dispatch.queuePosition(0, Harness.DRIVER_ID) == 4, 5000));
        assertTrue(Harness.waitFor(() -> waitZoneDialog() == null, 5000));

        dialog = openLoadedWaitZone();
        // No row is picked in this dialog; cancel still sends 0x41, and the driver's position in
        // zone 0 drops to 0.
        dialog.getView().findViewById(R.id.buttonWaitCallCancel).performClick();
        assertNotNull(request((byte) 0x41, 5000));
        assertTrue(Harness.waitFor(() -> h.dispatch.queuePosition(0, Harness.DRIVER_ID) == 0, 5000));
    }

    // ---------------------------------------------------------------- call history

    @Test
    public void receivedOrdersAreStored() throws Exception {
        // Both pushes must report true. The notice is stored with code 0xB9 and the auto-dispatch
        // with 0xB8, each carrying its allocindex in the JSON body.
        assertTrue(h.dispatch.pushNotice(order(501, "부평역", "인천공항")));
        assertTrue(h.dispatch.pushAutoDispatch(order(502, "주안역", null)));
        // Storing happens after delivery, so the row count is polled.
        assertTrue(Harness.waitFor(() -> calls().size() == 2, 5000));
        List<DAOCalls> rows = calls();
        assertEquals((byte) 0xB9, rows.get(0).getCode());
        assertEquals(501, JsonParser.parseString(rows.get(0).getCmdBody()).getAsJsonObject().get("allocindex").getAsInt());
        assertEquals((byte) 0xB8, rows.get(1).getCode());
        assertEquals(502, JsonParser.parseString(rows.get(1).getCmdBody()).getAsJsonObject().get("allocindex").getAsInt());
    }

    @Test
    public void callLogListsStoredOrders() throws Exception {
        Fragment log = openMenu(ENUMLeftMenu.CALLLOG, FragmentCallLog.class);
        // With an empty table, the screen shows textViewNoData and the "콜 내역이 없습니다." text.
        assertTrue(Harness.waitFor(() -> visible(log, R.id.textViewNoData), 5000));
        assertTrue(Harness.screenText(main).contains("콜 내역이 없습니다."));
        log.getView().findViewById(R.id.buttonPopClose).performClick();
        // Gives the close time to finish before the next openMenu inspects the container.
        Harness.idle(100);

        h.dispatch.pushNotice(order(601, "부평역", "인천공항"));
        h.dispatch.pushNotice(order(602, "주안역", "송도"));
        assertTrue(Harness.waitFor(() -> calls().size() == 2, 5000));
        // the first order came in eight days ago
        DatabaseHelper.getHelper(main).getDaoCall().updateRaw("UPDATE DAOCalls SET date = date - ? WHERE allocIndex = ?",
                String.valueOf(8L * 24 * 3600 * 1000), "601");
        // The raw UPDATE above subtracts 8 × 24 × 3600 × 1000 = 691,200,000 ms from row 601's
        // date. The screen is reopened so that it reloads from the table.
        Fragment log2 = openMenu(ENUMLeftMenu.CALLLOG, FragmentCallLog.class);
        // The default view shows both rows, including the eight-day-old one.
        assertTrue(Harness.waitFor(() -> cards(log2) == 2, 5000));
        String screen = Harness.screenText(main);
        assertTrue(screen, screen.contains("주안역") && screen.contains("목적지:송도") && screen.contains("부평역"));
        // Each card shows a timestamp of four digits, then two and two, a hyphen, then three
        // two-digit groups joined by colons.
        assertTrue(screen, screen.matches("(?s).*\\d{4}:\\d{2}:\\d{2}-\\d{2}:\\d{2}:\\d{2}.*"));

        log2.getView().findViewById(R.id.btn_weekday).performClick();
        // btn_weekday leaves out row 601, which is eight days old, so one card remains.
        assertTrue(Harness.waitFor(() -> cards(log2) == 1, 5000));
        assertFalse(Harness.screenText(main).contains("부평역"));

        String body = calls().get(1).getCmdBody();
        // Adds 30 copies of 602's body with allocIndex 700 to 729, for 32 rows in all.
        for (int i = 0; i < 30; i++) DAOCalls.insertCall(main, (byte) 0xB9, body, 700 + i);
        log2.getView().findViewById(R.id.btn_30cnt).performClick();
        assertTrue(Harness.waitFor(() -> cards(log2) == 30, 5000));
        log2.getView().findViewById(R.id.btn_weekday).performClick();
        // btn_30cnt caps the list at 30 of the 32 rows. btn_weekday shows 31: the 30 new rows plus
        // 602, with 601 still excluded by its age.
        assertTrue(Harness.waitFor(() -> cards(log2) == 31, 5000));
    }

    @Test
    public void callLogDeletesOneAndAll() throws Exception {
        h.dispatch.pushNotice(order(801, "부평역", "인천공항"));
        h.dispatch.pushNotice(order(802, "주안역", "송도"));
        assertTrue(Harness.waitFor(() -> calls().size() == 2, 5000));
        Fragment log = openMenu(ENUMLeftMenu.CALLLOG, FragmentCallLog.class);
        RecyclerView list = main.findViewById(R.id.cardLog_List);
        // Both the adapter count and the laid-out children are checked, because the long click
        // needs a child view to exist.
        assertTrue(Harness.waitFor(() -> cards(log) == 2 && list.getChildCount() == 2, 5000));

        list.getChildAt(0).performLongClick();                             // newest first: 802
        Dialog ask = ShadowDialog.getLatestDialog();
        // Only the end of the message is fixed text.
        assertTrue(((TextView) ask.findViewById(R.id.textAlertMessage)).getText().toString().endsWith(str(R.string.text_call_delete)));
        ask.findViewById(R.id.buttonAlertOK).performClick();
        assertTrue(Harness.waitFor(() -> cards(log) == 1, 5000));
        assertEquals(1, calls().size());
        // The remaining row is 801, so the long click on the first child deleted the newer order.
        assertEquals(801, JsonParser.parseString(calls().get(0).getCmdBody()).getAsJsonObject().get("allocindex").getAsInt());

        log.getView().findViewById(R.id.btn_delete).performClick();
        ask = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.text_call_all_delete), ((TextView) ask.findViewById(R.id.textAlertMessage)).getText().toString());
        ask.findViewById(R.id.buttonAlertOK).performClick();
        // After delete-all, the no-data view returns and both the table and the list are empty.
        assertTrue(Harness.waitFor(() -> visible(log, R.id.textViewNoData), 5000));
        assertEquals(0, calls().size());
        assertEquals(0, cards(log));
    }

    // ---------------------------------------------------------------- settings

    @Test
    public void largeAcceptAreaAcceptsTheCall() throws Exception {
        setBox(R.id.checkBoxCall_Large, false);
        h.dispatch.pushCallOffer(901, "부평역", null, "인천공항", null, "01099998888", 300, 0);
        FragmentCallConfrim offer = awaitScreen(FragmentCallConfrim.class);
        // With checkBoxCall_Large off, performClick on the middle address area returns false and
        // no 0xB2 follows within 300 ms.
        assertFalse(offer.getView().findViewById(R.id.ll_middleAddress).performClick());
        assertNull(request((byte) 0xB2, 300));
        // Twenty idle seconds let the offer expire, and the app then reports callstate 3 in its
        // 0xB2.
        Harness.idle(20000);                                               // the offer times out
        String timeOver = request((byte) 0xB2, 5000);
        assertEquals(3, JsonParser.parseString(timeOver).getAsJsonObject().get("callstate").getAsInt());
        awaitScreen(FragmentUIMain.class);

        setBox(R.id.checkBoxCall_Large, true);
        h.dispatch.pushCallOffer(902, "부평역", null, "인천공항", null, "01099998888", 300, 0);
        offer = awaitScreen(FragmentCallConfrim.class);
        assertEquals(str(R.string.text_system_call_area), ((TextView) offer.getView().findViewById(R.id.tv_call_area)).getText().toString());
        // With the box on, the area shows text_system_call_area and a tap accepts: 0xB2 carries
        // allocindex 902 and callstate 1, and the map screen follows.
        assertTrue(offer.getView().findViewById(R.id.ll_middleAddress).performClick());
        String accept = request((byte) 0xB2, 5000);
        assertEquals(902, JsonParser.parseString(accept).getAsJsonObject().get("allocindex").getAsInt());
        assertEquals(1, JsonParser.parseString(accept).getAsJsonObject().get("callstate").getAsInt());
        awaitScreen(FragmentKtMap.class);
    }

    @Test
    public void backKeyEndsDrivingOrGoesToBackground() throws Exception {
        // Clears earlier kills so wasKilled at the end reflects only this test.
        ShadowProcess.clearKilledProcesses();
        setBox(R.id.checkBoxCall_BackKey, false);
        main.onBackPressed();
        Harness.idle(500);
        // With the box off, back moves the task to the background while the activity and the main
        // screen stay.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentUIMain);

        setBox(R.id.checkBoxCall_BackKey, true);
        main.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        String question = ((TextView) ask.findViewById(R.id.textAlertMessage)).getText().toString();
        assertTrue(question, question.contains("운행을 종료"));
        ask.findViewById(R.id.buttonAlertOK).performClick();
        // After OK, the server sees CAR_LOGOFF first, and only then does the activity finish.
        assertTrue(Harness.waitFor(() -> h.dispatch.carState(Harness.DRIVER_ID) == EnumCarState.CAR_LOGOFF.getCode(), 5000));
        assertTrue(Harness.waitFor(main::isFinishing, 2000));
        assertTrue(main.backKeyPressDestory);
        main.onDestroy();                                                  // what the system does after finish()
        // The process kill happens in onDestroy, which is why it is called by hand above.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void pushDialsAtOnceWhenBoxOn() throws Exception {
        setBox(R.id.checkBoxCallPush, false);
        startTrip(903);
        Harness.push(main, "2", "");
        Harness.idle(100);
        // With checkBoxCallPush off, the push only raises a confirm dialog and no call intent is
        // started.
        assertNull(nextCall());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.buttonAlertOK).performClick();              // "고객 통화"
        // The dialed number is the clientnum given in the offer from startTrip.
        assertEquals("tel:01099998888", nextCall().getData().toString());

        setBox(R.id.checkBoxCallPush, true);
        // setBox returns to the map screen it left; this waits until that screen is resumed again
        // before the push.
        awaitScreen(FragmentKtMap.class);
        Harness.push(main, "2", "");
        Intent call = nextCall();
        assertNotNull(call);
        assertEquals("tel:01099998888", call.getData().toString());
    }

    @Test
    public void settingsShowVersionAndClose() {
        Fragment config = openMenu(ENUMLeftMenu.CONFIG, FragmentConfig.class);
        // The settings screen shows "VER 1.0".
        assertTrue(Harness.screenText(main).contains("VER 1.0"));
        config.getView().findViewById(R.id.buttonPopClose).performClick();
        awaitScreen(FragmentUIMain.class);
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the left menu from the current screen and picks the item; returns the screen it opens. */
    private <T extends Fragment> T openMenu(ENUMLeftMenu item, Class<T> screen) {
        if (main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentUIMain) {
            Harness.idle(2100);                                            // the main screen ignores taps within 2 s
            main.findViewById(R.id.textViewMenuLeft).performClick();      // the main screen's menu button
        } else {
            // On any other screen, the drawer is opened through MainActivity directly.
            main.GetDrawerLayout(android.view.Gravity.LEFT);
        }
        ListView menu = main.findViewById(R.id.listNavigationMenu);
        // The failure message lists the fragments and the drawer's visibility to show why the menu
        // is hidden.
        assertTrue("menu not shown: " + main.getSupportFragmentManager().getFragments() + " " + main.findViewById(R.id.navigation_drawer).getVisibility(), menu.isShown());
        // The row view is built from the adapter at the enum's ordinal, so menu rows must follow
        // ENUMLeftMenu's order; position and id are both that ordinal.
        menu.performItemClick(menu.getAdapter().getView(item.ordinal(), null, menu), item.ordinal(), item.ordinal());
        // A null screen is for items like WAITZONE, which show a dialog instead of replacing the
        // container.
        return screen == null ? null : awaitScreen(screen);
    }

    private <T extends Fragment> T awaitScreen(Class<T> screen) {
        // A one-element array lets the lambda pass out the fragment it found; up to 10 s is
        // allowed for it to be resumed.
        Fragment[] f = new Fragment[1];
        assertTrue("no " + screen.getSimpleName(), Harness.waitFor(() -> screen.isInstance(f[0] = main.getSupportFragmentManager()
                .findFragmentById(R.id.container)) && f[0].isResumed(), 10000));
        return screen.cast(f[0]);
    }

    private FraDialogWaitZone openWaitZone() throws Exception {
        // Each loop drains every queued request for these commands with a zero wait, so later
        // request calls only see requests sent after this point.
        for (byte cmd : new byte[]{0x39, 0x42, 0x40, 0x41}) {             // the main screen asks 0x39/0x42 itself
            while (h.dispatch.awaitRequest(cmd, 0) != null) ;
        }
        openMenu(ENUMLeftMenu.WAITZONE, null);
        // The dialog's view is waited for too, because zoneList and the click helpers read
        // getView.
        assertTrue(Harness.waitFor(() -> waitZoneDialog() != null && waitZoneDialog().getView() != null, 5000));
        return waitZoneDialog();
    }

    private FraDialogWaitZone openLoadedWaitZone() throws Exception {
        FraDialogWaitZone dialog = openWaitZone();
        assertTrue(Harness.waitFor(() -> zoneList(dialog).getAdapter().getCount() == 2, 5000));
        return dialog;
    }

    private FraDialogWaitZone waitZoneDialog() {
        // The dialog is found by a tag equal to its class name, so it must be shown with that tag.
        return (FraDialogWaitZone) main.getSupportFragmentManager().findFragmentByTag(FraDialogWaitZone.class.getName());
    }

    private static ListView zoneList(FraDialogWaitZone dialog) {
        return dialog.getView().findViewById(R.id.listviewWait);
    }

    private static void pick(FraDialogWaitZone dialog, int row) {
        ListView list = zoneList(dialog);
        // Like the menu click, row index serves as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private void clearZones() throws Exception {
        h.dispatch.clearWaitZones();
    }

    private void setCentre(String code) throws Exception {
        DAOUser user = DAOUser.queryActivateUser(main);
        user.setCenterCode(code);
        // Writes the centre code straight into the active user's row; the next wait-zone request
        // runs with it.
        DatabaseHelper.getHelper(main).getDaoUser().update(user);
    }

    /** Sets a settings box through the settings screen (opened from the menu) and closes it again. */
    private void setBox(int box, boolean on) {
        // Remembers the current screen class so that, after closing settings, awaitScreen can
        // confirm the test is back where it started.
        Class<? extends Fragment> back = main.getSupportFragmentManager().findFragmentById(R.id.container).getClass();
        Fragment config = openMenu(ENUMLeftMenu.CONFIG, FragmentConfig.class);
        CheckBox check = config.getView().findViewById(box);
        // A click toggles the box, so it is clicked only when the state differs.
        if (check.isChecked() != on) check.performClick();
        assertEquals(on, check.isChecked());
        config.getView().findViewById(R.id.buttonPopClose).performClick();
        awaitScreen(back);
    }

    private FragmentKtMap startTrip(int allocindex) throws Exception {
        h.dispatch.pushCallOffer(allocindex, "부평역", null, "인천공항", null, "01099998888", 300, 0);
        FragmentCallConfrim offer = awaitScreen(FragmentCallConfrim.class);
        // The offer is accepted with sectionButtonAccept and must be answered with an 0xB2.
        offer.getView().findViewById(R.id.sectionButtonAccept).performClick();
        assertNotNull(request((byte) 0xB2, 5000));
        FragmentKtMap trip = awaitScreen(FragmentKtMap.class);
        // After two idle seconds, the started-activity queue is drained so nextCall only finds
        // calls made later.
        Harness.idle(2000);
        while (shadowOf(main).getNextStartedActivity() != null) ;         // navigation launches etc.
        return trip;
    }

    /** JSON of the next request with this command that reaches the stand-in (the app's looper runs meanwhile), or null. */
    private String request(byte cmd, long ms) throws Exception {
        String[] json = new String[1];
        Harness.waitFor(() -> {
            try {
                // Each poll asks with a zero wait. An interrupt returns true to stop polling,
                // leaving json[0] null.
                return (json[0] = h.dispatch.awaitRequest(cmd, 0)) != null;
            } catch (InterruptedException e) {
                return true;
            }
        }, ms);
        // This is null when no matching request arrived within ms.
        return json[0];
    }

    /** Next phone call the app started, or null. */
    private Intent nextCall() {
        Intent i;
        // Checks the activity's started activities, then the application's, consuming non-call
        // intents on the way.
        while ((i = shadowOf(main).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(i.getAction())) return i;
        }
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(i.getAction())) return i;
        }
        return null;
    }

    private List<DAOCalls> calls() {
        try {
            // Ascending id is insertion order, so index 0 is the first stored order.
            return DatabaseHelper.getHelper(main).getDaoCall().queryBuilder().orderBy("id", true).query();
        } catch (Exception e) {
            // Wrapped as an AssertionError so callers and lambdas need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    private static int cards(Fragment log) {
        RecyclerView list = log.getActivity().findViewById(R.id.cardLog_List);
        // Counts 0 when there is no adapter or LogData_layout is hidden, so an empty screen with
        // an old adapter still reads as zero.
        return list.getAdapter() == null || !visible(log, R.id.LogData_layout) ? 0 : list.getAdapter().getItemCount();
    }

    private static boolean visible(Fragment f, int id) {
        // Returns false instead of failing before the fragment's view exists.
        return f.getView() != null && f.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static DispatchServer.Order order(int index, String place, String destination) {
        DispatchServer.Order o = new DispatchServer.Order(index);
        o.place = place;
        // The field name is used as declared; a null destination is allowed, as in the
        // auto-dispatch order.
        o.destinationdestination = destination;
        // The same number is expected in the tel: intents checked by the push test.
        o.clientnum = "01099998888";
        return o;
    }

    private String str(int id) {
        return main.getString(id);
    }

    /** Text of the latest toast: the message line of the app's titled toast, or a plain toast's text. */
    private static String toastText() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        // The app's titled toast has a custom view holding textToastMessage; other toasts fall
        // back to their plain text.
        if (t.getView() != null && t.getView().findViewById(R.id.textToastMessage) != null) {
            return ((TextView) t.getView().findViewById(R.id.textToastMessage)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
