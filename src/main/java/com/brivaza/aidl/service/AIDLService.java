/*
 * Keeps one TCP connection to the dispatch centre alive and relays traffic both ways. A daemon
 * socket thread loops: wait for a host, connect, read length-prefixed frames into the registered
 * callback, then pause and retry. connectTo wakes it early by closing the socket and notifying the
 * shared lock. Outgoing packets go through a single writer thread, so callers never block on the
 * network. Connection changes reach the callback as state JSON on the main thread; received frames
 * reach it on the socket thread.
 */
package com.brivaza.aidl.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.brivaza.aidl.IRemoteService;
import com.brivaza.aidl.IServiceCallback;
import com.brivaza.packet.PKService;
import com.brivaza.packet.PacketBuilder;
import com.brivaza.packet.data.ENUiSate;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.Logging;

/**
 * Holds the one socket to the dispatch centre (same process as the screens).
 * basicTypes(0xFF04, .., host) connects to host (null = last host; the system property
 * "center.host" replaces it when set), basicTypes(0xFF05, ..) reports the connection state again.
 * A dropped connection is retried every RETRY_MS until the service is destroyed.
 * Frames: 4 bytes little-endian total length N, then N-4 bytes; the command sits at index 4.
 */
public class AIDLService extends Service {
    public static final int PORT = 7000;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int RETRY_MS = 3000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so packets are written to the socket in the order they were submitted.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> daemon(r, "AIDLService-writer"));
    private final Object lock = new Object();
    /** guarded by lock: target host, the socket while connecting or connected, skip the retry pause */
    private String host;
    private Socket socket;
    private boolean reconnectNow;
    /**
     * Written only by the socket thread through setConnected; volatile so binder calls and send
     * see a change at once.
     */
    private volatile boolean connected;
    /**
     * Set first in onDestroy; every loop and wait checks it, so the socket thread ends instead of
     * reconnecting.
     */
    private volatile boolean stopped;
    private volatile IServiceCallback callback;
    private Thread worker;

    private final IRemoteService.Stub binder = new IRemoteService.Stub() {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {
            Logging.TraceLog(AIDLService.class, "basicTypes " + Integer.toHexString(anInt) + " host=" + aString);
            if (anInt == 0xFF04) {
                connectTo(aString);
            } else if (anInt == 0xFF05) {
                reportState(connected);
            }
        }

        @Override
        public void registerCB(IServiceCallback cb) {
            // 마지막으로 등록한 화면(재개된 ActivityRoot)만 받는다.
            callback = cb;
        }

        @Override
        public void requestWithCallBack(String json, byte[] data, IServiceCallback cb) {
            send(data);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        worker = daemon(this::runConnection, "AIDLService-socket");
        worker.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        // Closing the socket breaks a blocking connect or read, and notifyAll ends a wait for a
        // host or a retry pause.
        synchronized (lock) {
            closeQuietly(socket);
            lock.notifyAll();
        }
        worker.interrupt();
        writer.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** (Re)connects to host unless already connected or connecting to it. */
    private void connectTo(String newHost) {
        String forced = System.getProperty("center.host");
        synchronized (lock) {
            // The property comes first, then the argument, then the current host; e.g. with host A
            // connected, connectTo(null) resolves to A and returns on the next check.
            String target = (forced != null && !forced.isEmpty()) ? forced : (newHost != null ? newHost : host);
            if (target == null) return;
            // socket is non-null while connecting as well as while connected, so a repeated
            // request during a connect attempt does not restart it.
            if (target.equals(host) && socket != null) return;
            host = target;
            // Makes the socket thread skip its retry pause after the close below ends the current
            // attempt.
            reconnectNow = true;
            closeQuietly(socket);
            lock.notifyAll();
        }
    }

    /** Writes one packet on the writer thread; throws when no connection is up. */
    private void send(final byte[] data) {
        final Socket s;
        synchronized (lock) {
            s = socket;
        }
        if (s == null || !connected) throw new IllegalStateException("socket not connected");
        writer.execute(() -> {
            try {
                OutputStream out = s.getOutputStream();
                out.write(data);
                out.flush();
            } catch (IOException e) {
                Logging.TraceLog(AIDLService.class, "send failed " + e.getMessage());
                // Closing the socket makes the reader fail too, which starts the reconnect cycle.
                closeQuietly(s);
            }
        });
    }

    private void runConnection() {
        while (!stopped) {
            String h;
            // Created before it is published, so that connectTo or onDestroy can close it while
            // connect is still blocking.
            Socket s = new Socket();
            synchronized (lock) {
                try {
                    while (!stopped && host == null) lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
                if (stopped) return;
                h = host;
                socket = s;
                reconnectNow = false;
            }
            try {
                s.connect(new InetSocketAddress(h, PORT), CONNECT_TIMEOUT_MS);
                setConnected(true);
                Logging.TraceLog(AIDLService.class, "connected " + h + ":" + PORT);
                readFrames(new DataInputStream(new BufferedInputStream(s.getInputStream())));
            } catch (IOException e) {
                Logging.TraceLog(AIDLService.class, "socket " + h + ":" + PORT + " " + e.getMessage());
            } finally {
                closeQuietly(s);
                synchronized (lock) {
                    if (socket == s) socket = null;
                }
                setConnected(false);
            }
            synchronized (lock) {
                try {
                    // wait releases the lock, so the notifyAll in connectTo can cut the pause
                    // short; a request made during the attempt has already set reconnectNow, so
                    // the pause is skipped.
                    if (!stopped && !reconnectNow) lock.wait(RETRY_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void readFrames(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        while (!stopped) {
            // readFully throws EOFException when the peer closes; like any IOException it ends
            // this connection and leads to a retry.
            in.readFully(head);
            // n counts the 4 length bytes too: head 09 00 00 00 gives n = 9, so 5 more bytes are
            // read and the command is data[4].
            int n = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // dataLen는 short 범위; 그 밖이면 스트림을 더 읽을 수 없다
            if (n < 4 || n > Short.MAX_VALUE) throw new IOException("bad frame length " + n);
            byte[] data = new byte[n];
            System.arraycopy(head, 0, data, 0, 4);
            in.readFully(data, 4, n - 4);
            // A 4-byte frame carries no command, so it is read but not delivered.
            if (n >= 5) deliver(data);
        }
    }

    private void deliver(byte[] data) {
        byte cmd = data[4];
        PKService pks = new PacketBuilder().findEachCmdAtData(data, true);
        String json = new PacketBuilder().toReceivePacketToObject(data, pks);
        Logging.TraceLog(AIDLService.class, "recv cmd=" + String.format("%02X", cmd) + " len=" + data.length + " " + pks);
        IServiceCallback cb = callback;
        if (cb == null) return;
        // Runs on the socket thread, not the main thread; exceptions are caught so one failing
        // handler does not end the read loop.
        try {
            cb.executeReadCallBack(cmd, data, json);
        } catch (Exception e) {
            Logging.TraceLog(AIDLService.class, "executeReadCallBack except " + e.getMessage());
        }
    }

    private void setConnected(boolean now) {
        // Only changes are reported; a screen registered later asks for the current state with
        // 0xFF05.
        if (connected == now) return;
        connected = now;
        if (!stopped) reportState(now);
    }

    /** Sends {"state":1|0} to the registered callback on the main thread. */
    private void reportState(boolean isConnected) {
        final String json = new Gson().toJson((isConnected ? ENUiSate.UISATE_CONNECT : ENUiSate.UISATE_DISCONNECT).getSateRoot());
        // The callback is looked up when the post runs, so a screen registered in between receives
        // it.
        mainHandler.post(() -> {
            IServiceCallback cb = callback;
            if (cb == null) return;
            try {
                cb.execute(json);
            } catch (Exception e) {
                Logging.TraceLog(AIDLService.class, "execute except " + e.getMessage());
            }
        });
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void closeQuietly(Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
