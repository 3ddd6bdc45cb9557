/*
 * Binds the app's remote service in-process and registers a callback that records every state JSON
 * and every frame. The tests check the login round trip and how a dropped server connection is
 * reported. setUp must reach state 1 before any test runs. Replies arrive asynchronously, so each
 * test waits with Harness.waitFor and then reads what the callback collected.
 */
package com.brivaza.aidl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.brivaza.aidl.IRemoteService;
import com.brivaza.aidl.IServiceCallback;
import com.brivaza.packet.PKCMD44;
import com.brivaza.packet.PKCMD44CB;
import com.google.gson.Gson;
import com.teltatra.incheonjavataxi.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.UTILString;

@RunWith(RobolectricTestRunner.class)
public class AIDLServiceTest {

    private final Harness h = new Harness();
    /**
     * CopyOnWriteArrayList lets the waiting lambdas iterate while callbacks append without a
     * ConcurrentModificationException.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<Object[]> frames = new CopyOnWriteArrayList<>();
    private IRemoteService remote;

    private final IServiceCallback.Stub callback = new IServiceCallback.Stub() {
        @Override public void execute(String json) { states.add(json); }
        @Override public void basicTypes(int a, long b, boolean c, float d, double e, String f) { }
        @Override public void callback() { }
        // Each frame is stored as {command byte, raw data, JSON}, so login can check the command
        // and parse the JSON.
        @Override public void executeReadCallBack(byte cmd, byte[] data, String json) { frames.add(new Object[]{cmd, data, json}); }
    };

    @Before
    public void setUp() throws Exception {
        h.up();
        // onBind's binder is wrapped by asInterface; in the same process this yields the Stub
        // itself, so calls run without IPC.
        remote = IRemoteService.Stub.asInterface(h.service.onBind(new Intent()));
        remote.registerCB(callback);
        // the centre's own address: the center.host setting points it at the stand-in
        remote.basicTypes(0xFF04, 0, false, 0, 0, "203.0.113.10");
        assertTrue(Harness.waitFor(() -> states.contains("{\"state\":1}"), 5000));
    }

    @After
    public void tearDown() {
        h.down();
    }

    private PKCMD44CB login(int password) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PKCMD44 login = new PKCMD44();
        login.setGcmkey("gcmKey".getBytes());
        login.setSizeofgcm((short) 6);
        login.setUserid(Harness.USER_ID);
        login.setUserpasswd(password);
        login.setCentercd("02".getBytes());
        // Cleared right before sending, so frames.get(0) is the reply to this login and not to an
        // earlier one.
        frames.clear();
        remote.requestWithCallBack(null, login.composePacketByOder(ctx, null), null);
        assertTrue(Harness.waitFor(() -> !frames.isEmpty(), 5000));
        // Replies to a login must carry command 0x11, the same order code PacketBuilderTest finds
        // in the request.
        assertEquals((byte) 0x11, frames.get(0)[0]);
        return new Gson().fromJson((String) frames.get(0)[2], PKCMD44CB.class);
    }

    @Test
    public void loginReplyReachesTheCallback() throws Exception {
        PKCMD44CB ok = login(Harness.PASSWORD);
        // A correct password returns the driver id as result, and the service agreement flag as 1.
        assertEquals(Harness.DRIVER_ID, ok.getResult());
        assertEquals(1, ok.getIsAggreeService());

        // A wrong password, 1111, gives result 0 and an EUC-KR message containing 비밀번호.
        PKCMD44CB wrong = login(1111);
        assertEquals(0, wrong.getResult());
        assertTrue(UTILString.getStringEUCKR(wrong.getMessage()).contains("비밀번호"));
    }

    @Test
    public void stoppingTheServerIsReportedAndTheStateAskedAgain() throws Exception {
        h.dispatch.stop();
        assertTrue(Harness.waitFor(() -> states.contains("{\"state\":0}"), 5000));
        // The list is cleared first, so the second state 0 must be a new report for the 0xFF05
        // call, not the one from the stop.
        states.clear();
        remote.basicTypes(0xFF05, 0, false, 0, 0, null);
        assertTrue(Harness.waitFor(() -> states.contains("{\"state\":0}"), 2000));
    }
}
