package standin;

import com.brivaza.aidl.service.AIDLService;
import com.brivaza.packet.PK;
import com.brivaza.packet.PKACKItem;
import com.brivaza.packet.PKRoot;
import com.brivaza.packet.PKService;
import com.brivaza.packet.PacketBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the taxi dispatch centre's TCP server, which can't be had here. It listens on
 * 127.0.0.1, reads frames (4 bytes little-endian total length, header included; command at byte 4)
 * with the app's own PacketBuilder/PKService, answers from its in-memory state (driver table, car
 * states, wait-zone queues, offers, allocations) and lets tests push what the real server pushes
 * (call offer 0xB7, allocation 0xB8, cancel 0xB3, notice 0xB9, call failure 0xB0/0x70, car state 0x13).
 * Texts are EUC-KR bytes. Wait-zone data of 0x42 (allocNumber): "name,count;name,count;..." in
 * zone order (row index = wait code of 0x40), count = cars queued in that zone.
 */
public class DispatchServer {

    public static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final Gson GSON = new Gson();
    private static final int MAX_PACKET = 64 * 1024;
    /** Allocation stages, see {@link #allocationStage(int)}. */
    public static final int STAGE_NONE = 0, STAGE_ALLOCATED = 1, STAGE_TO_CLIENT = 2, STAGE_CARRYING = 3;

    /** One request as it arrived: command byte and the JSON PacketBuilder made of it. */
    public static final class Received {
        public final byte cmd;
        public final String json;
        private boolean taken;

        Received(byte cmd, String json) {
            this.cmd = cmd;
            this.json = json;
        }

        @Override
        public String toString() {
            return String.format("0x%02X %s", cmd & 0xFF, json);
        }
    }

    /** An order as the server holds it (0xB7 offer, 0xB8 allocation, 0xB9 notice); null texts are left out. */
    public static final class Order {
        public final int allocindex;
        public int allocationType;
        public int distanceWithPassenger;
        public int latitude, longitude, destinationlatitude, destinationlongtitude;
        public String passengerCallAddress, callplace, place, placeDetail, destinationdestination, targetAddress, clientnum;

        public Order(int allocindex) {
            this.allocindex = allocindex;
        }
    }

    private static final class Driver {
        final int password, driverId;
        final String centerCode;
        final boolean consents;

        Driver(int password, int driverId, String centerCode, boolean consents) {
            this.password = password;
            this.driverId = driverId;
            this.centerCode = centerCode;
            this.consents = consents;
        }
    }

    private static final class Zone {
        final String name;
        final List<Integer> queue = new ArrayList<>();

        Zone(String name) {
            this.name = name;
        }
    }

    private static final class Alloc {
        final Order order;
        final int driverId;
        int stage = STAGE_ALLOCATED;

        Alloc(Order order, int driverId) {
            this.order = order;
            this.driverId = driverId;
        }
    }

    private final int port;
    private ServerSocket server;
    private Thread acceptThread;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<Received> received = new ArrayList<>();

    // state, guarded by this
    private final Map<Integer, Driver> drivers = new HashMap<>();          // by user id
    private final Map<Integer, Byte> carStates = new HashMap<>();          // by driver id
    private final Set<Integer> suspended = new HashSet<>();
    private final List<Zone> zones = new ArrayList<>();
    private final Map<Integer, Order> offers = new HashMap<>();            // open offers by allocindex
    private final Map<Integer, Alloc> allocations = new HashMap<>();       // by allocindex
    private int cancelSec = 30, cicleempCar = 60, ciclerealCar = 180, allocwaitinterval = 6;
    private int callResult = 0, cancelErrCode = 0;
    private int loginCount = 0, placeholderId = Integer.MIN_VALUE;

    public DispatchServer() {
        this(AIDLService.PORT);
    }

    public DispatchServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port), 50);
        acceptThread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Session s = new Session(server.accept());
                    sessions.add(s);
                    Thread t = new Thread(s, "DispatchServer-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop(), or a failed accept
                }
            }
        }, "DispatchServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        if (acceptThread != null) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (Session s : sessions) s.close();
    }

    /** Clients connected now. */
    public int connections() {
        return sessions.size();
    }

    public int getPort() {
        return server != null ? server.getLocalPort() : port;
    }

    // ---------------------------------------------------------------- set-up

    public synchronized void addDriver(int userId, int password, int driverId, String centerCode, boolean consentsGiven) {
        drivers.put(userId, new Driver(password, driverId, centerCode, consentsGiven));
    }

    /** Adds a wait zone (its index is its wait code) with that many other cars already queued. */
    public synchronized void addWaitZone(String name, int carsWaiting) {
        Zone z = new Zone(name);
        for (int i = 0; i < carsWaiting; i++) z.queue.add(placeholderId++);
        zones.add(z);
    }

    /** Drops every wait zone (the server then reports wait zones unavailable). */
    public synchronized void clearWaitZones() {
        zones.clear();
    }

    public synchronized void setSuspended(int driverId, boolean isSuspended) {
        if (isSuspended) suspended.add(driverId);
        else suspended.remove(driverId);
    }

    /** The car state the server holds for the driver (as the meter or an operator changes it); 0x13 answers it. */
    public synchronized void setCarState(int driverId, int carState) {
        carStates.put(driverId, (byte) carState);
    }

    public synchronized void setCancelSec(int seconds) {
        cancelSec = seconds;
    }

    /** Report periods of 0x39: empty car and occupied car, in seconds. */
    public synchronized void setReportCycles(int emptySeconds, int drivingSeconds) {
        cicleempCar = emptySeconds;
        ciclerealCar = drivingSeconds;
    }

    public synchronized void setAllocWaitInterval(int seconds) {
        allocwaitinterval = seconds;
    }

    /** callresult of the 0x77 reply (1 = the server places the call). */
    public synchronized void setCallResult(int result) {
        callResult = result;
    }

    /** errCode of the 0x35 reply when the allocation does not exist (51 is sent when it does). */
    public synchronized void setCancelErrCode(int errCode) {
        cancelErrCode = errCode;
    }

    // ---------------------------------------------------------------- observation

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** JSON of the first request with this command not yet taken (waits up to timeoutMs), or null. */
    public String awaitRequest(byte cmd, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Received r : received) {
                    if (r.cmd == cmd && !r.taken) {
                        r.taken = true;
                        return r.json;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    /** The car state the centre holds: last reported with 0x31, empty once an allocation ended; or -1. */
    public synchronized int carState(int driverId) {
        Byte b = carStates.get(driverId);
        return b == null ? -1 : b;
    }

    /** Stage of an allocation: STAGE_NONE when gone (dropped off, cancelled or never made). */
    public synchronized int allocationStage(int allocindex) {
        Alloc a = allocations.get(allocindex);
        return a == null ? STAGE_NONE : a.stage;
    }

    /** 1-based queue position of the driver in the zone, 0 if not queued there. */
    public synchronized int queuePosition(int zoneIndex, int driverId) {
        return zoneIndex < zones.size() ? zones.get(zoneIndex).queue.indexOf(driverId) + 1 : 0;
    }

    // ---------------------------------------------------------------- pushes (to the client that logged in last)

    public boolean pushCallOffer(int allocindex, String place, String placeDetail, String destinationdestination,
                                 String targetAddress, String clientnum, int distanceWithPassenger, int allocationType) {
        Order o = new Order(allocindex);
        o.place = place;
        o.placeDetail = placeDetail;
        o.destinationdestination = destinationdestination;
        o.targetAddress = targetAddress;
        o.clientnum = clientnum;
        o.distanceWithPassenger = distanceWithPassenger;
        o.allocationType = allocationType;
        return pushCallOffer(o);
    }

    /** 0xB7; the offer stays open until the driver answers (0xB2) or it is withdrawn. */
    public boolean pushCallOffer(Order o) {
        Session t;
        byte[] p;
        synchronized (this) {
            offers.put(o.allocindex, o);
            t = target();
            p = build(PKService.PKB7CB, orderJson(o));
        }
        return t != null && t.send(p);
    }

    /** The offer is gone: an accept for it gets 0xB0. */
    public synchronized boolean withdrawOffer(int allocindex) {
        return offers.remove(allocindex) != null;
    }

    /** 0xB8 with allocationType 1, sent without an offer; the allocation is held for the target driver. */
    public boolean pushAutoDispatch(Order o) {
        o.allocationType = 1;
        return pushAllocation(o);
    }

    /** 0xB8 as given (e.g. an updated order of an allocation the driver holds); the allocation is held for the target driver. */
    public boolean pushAllocation(Order o) {
        Session t;
        byte[] p;
        synchronized (this) {
            t = target();
            allocations.put(o.allocindex, new Alloc(o, t != null ? t.driverId : 0));
            p = build(PKService.PKB8CB, orderJson(o));
        }
        return t != null && t.send(p);
    }

    /** The allocation ends at the centre without a push: a 0x35 for it gets the cancel error code. */
    public synchronized boolean dropAllocation(int allocindex) {
        return allocations.remove(allocindex) != null;
    }

    /** An allocation ends at the centre (driver's or centre's cancel): its driver's car is empty again. */
    private boolean endAllocation(int allocindex) {
        Alloc a = allocations.remove(allocindex);
        if (a != null) carStates.put(a.driverId, (byte) 0);
        return a != null;
    }

    /** 0x13 pushed: the driver's car state changed at the centre (e.g. by the taximeter). */
    public boolean pushCarState(int carstate) {
        Session t;
        byte[] p;
        synchronized (this) {
            t = target();
            if (t == null) return false;
            carStates.put(t.driverId, (byte) carstate);
            p = carStateReply(t.driverId);
        }
        return t.send(p);
    }

    /** 0xB3: the server cancels the allocation (or offer). */
    public boolean pushCancel(int allocindex, String message) {
        Session t;
        byte[] p;
        synchronized (this) {
            endAllocation(allocindex);
            offers.remove(allocindex);
            JsonObject r = new JsonObject();
            text(r, PKService.PKB3CB, "cancelMessage", message);
            t = target();
            p = build(PKService.PKB3CB, r);
        }
        return t != null && t.send(p);
    }

    /** 0xB9 in the 0xB8 layout. */
    public boolean pushNotice(Order o) {
        Session t;
        byte[] p;
        synchronized (this) {
            t = target();
            p = build(PKService.PKB9CB, orderJson(o));
        }
        return t != null && t.send(p);
    }

    /** 0xB0 or 0x70, header only. */
    public boolean pushCallFail(byte cmd) {
        PKService s = new PacketBuilder().findEachCmdAtCode(cmd, true);
        if (s == null) throw new IllegalArgumentException("no reply entry for " + cmd);
        Session t;
        byte[] p;
        synchronized (this) {
            t = target();
            p = build(s, new JsonObject());
        }
        return t != null && t.send(p);
    }

    // ---------------------------------------------------------------- requests

    private void handle(Session s, byte[] pkt) {
        PacketBuilder pb = new PacketBuilder();
        PKService svc = pb.findEachCmdAtData(pkt, false);
        String json = svc == null ? null : pb.toReceivePacketToObject(pkt, svc);
        if (json == null) json = "{}";
        JsonObject req = JsonParser.parseString(json).getAsJsonObject();
        byte[] reply;
        synchronized (this) {
            reply = answer(s, pkt[4], req);
        }
        synchronized (received) {
            received.add(new Received(pkt[4], json));
            received.notifyAll();
        }
        if (reply != null) s.send(reply);
    }

    private byte[] answer(Session s, byte cmd, JsonObject req) {
        int driver = s.driverId > 0 ? s.driverId : num(req, "driverId");
        JsonObject r = new JsonObject();
        switch (cmd) {
            case 0x11:
                return login(s, req);
            case 0x13:
                return carStateReply(driver);
            case 0x31:
                carStates.put(driver, (byte) num(req, "carstate"));
                return build(PKService.PK31CB, r);
            case 0x33: {
                Alloc a = allocations.get(num(req, "allocindex"));
                if (a != null) a.stage = STAGE_CARRYING;
                return build(PKService.PK33CB, r);
            }
            case 0x34:
                allocations.remove(num(req, "allocindex"));
                carStates.put(driver, (byte) 0);                // dropped off: the car is empty
                return build(PKService.PK34CB, r);
            case (byte) 0xE2: {
                Alloc a = allocations.get(num(req, "callIndex"));
                if (a != null && a.stage == STAGE_ALLOCATED) a.stage = STAGE_TO_CLIENT;
                return build(PKService.PKE2CB, r);
            }
            case 0x35:
                r.addProperty("errCode", endAllocation(num(req, "allocindex")) ? 51 : cancelErrCode);
                return build(PKService.PK35CB, r);
            case 0x39:
                r.addProperty("allocwaitavable", zones.isEmpty() ? 0 : 1);
                r.addProperty("cicleempCar", cicleempCar);
                r.addProperty("ciclerealCar", ciclerealCar);
                r.addProperty("allocwaitinterval", allocwaitinterval);
                return build(PKService.PK39CB, r);
            case 0x42: {
                StringBuilder sb = new StringBuilder();
                for (Zone z : zones) {
                    if (sb.length() > 0) sb.append(';');
                    sb.append(z.name).append(',').append(z.queue.size());
                }
                text(r, PKService.PK42CB, "allocNumber", sb.toString());
                return build(PKService.PK42CB, r);
            }
            case 0x40: {
                int code = num(req, "allocwiatcode") & 0xFF;
                int position = 0;
                if (code < zones.size()) {
                    Zone z = zones.get(code);
                    if (!z.queue.contains(driver)) {
                        leaveQueues(driver);
                        z.queue.add(driver);
                    }
                    position = z.queue.indexOf(driver) + 1;
                }
                r.addProperty("allicwaitnumber", position);
                return build(PKService.PK40CB, r);
            }
            case 0x41:
                leaveQueues(driver);
                return null;
            case 0x77:
                r.addProperty("callresult", callResult);
                return build(PKService.PK77CB, r);
            case (byte) 0xB2: {
                int index = num(req, "allocindex");
                Order o = offers.remove(index);
                if (num(req, "callstate") != 1) return null;      // 2 reject, 3 time over: offer dropped
                if (o == null) return build(PKService.PKB0CB, r);  // offer gone
                allocations.put(index, new Alloc(o, driver));
                return build(PKService.PKB8CB, orderJson(o));
            }
            default:
                return null;
        }
    }

    private byte[] carStateReply(int driver) {
        JsonObject r = new JsonObject();
        r.addProperty("carstate", carStates.getOrDefault(driver, (byte) 0));
        r.addProperty("userState", suspended.contains(driver) ? 2 : 1);
        r.addProperty("allocIndex", currentAllocation(driver));
        return build(PKService.PK13CB, r);
    }

    private byte[] login(Session s, JsonObject req) {
        Driver d = drivers.get(num(req, "userid"));
        String fail = null;
        if (d == null || d.password != num(req, "userpasswd")) fail = "아이디 또는 비밀번호가 틀립니다.";
        else if (!d.centerCode.equals(text(req, "centercd"))) fail = "소속 센터가 아닙니다.";
        JsonObject r = new JsonObject();
        r.addProperty("isCancleSec", cancelSec);
        if (fail != null) {
            s.driverId = 0;
            r.addProperty("result", 0);
            text(r, PKService.PK11CB, "message", fail);
            return build(PKService.PK11CB, r);
        }
        for (Session other : sessions) {
            if (other != s && other.driverId == d.driverId) other.driverId = 0;
        }
        s.driverId = d.driverId;
        s.loginOrder = ++loginCount;
        int consent = d.consents ? 1 : 0;
        r.addProperty("result", d.driverId);
        r.addProperty("isAggreeLocationUse", consent);
        r.addProperty("isAggreePrivateInfoUse", consent);
        r.addProperty("isAggreeService", consent);
        return build(PKService.PK11CB, r);
    }

    private int currentAllocation(int driverId) {
        for (Map.Entry<Integer, Alloc> e : allocations.entrySet()) {
            if (e.getValue().driverId == driverId) return e.getKey();
        }
        return 0;
    }

    private void leaveQueues(int driverId) {
        for (Zone z : zones) z.queue.remove(Integer.valueOf(driverId));
    }

    /** Open session of the driver that logged in last, or null. */
    private Session target() {
        Session t = null;
        for (Session s : sessions) {
            if (s.driverId > 0 && (t == null || s.loginOrder > t.loginOrder)) t = s;
        }
        return t;
    }

    // ---------------------------------------------------------------- packet helpers

    private static JsonObject orderJson(Order o) {
        JsonObject r = new JsonObject();
        r.addProperty("allocindex", o.allocindex);
        r.addProperty("allocationType", o.allocationType);
        r.addProperty("distanceWithPassenger", o.distanceWithPassenger);
        r.addProperty("latitude", o.latitude);
        r.addProperty("longitude", o.longitude);
        r.addProperty("destinationlatitude", o.destinationlatitude);
        r.addProperty("destinationlongtitude", o.destinationlongtitude);
        // the same JSON serves 0xB7, 0xB8 and 0xB9; fields a class lacks are ignored by Gson
        for (PKService s : new PKService[]{PKService.PKB7CB, PKService.PKB8CB}) {
            text(r, s, "passengerCallAddress", o.passengerCallAddress);
            text(r, s, "callplace", o.callplace);
            text(r, s, "place", o.place);
            text(r, s, "placeDetail", o.placeDetail);
            text(r, s, "destinationdestination", o.destinationdestination);
            text(r, s, "targetAddress", o.targetAddress);
            text(r, s, "clientnum", o.clientnum);
        }
        return r;
    }

    /** Puts the EUC-KR bytes of value under field and their count into the field that precedes it in the entry. */
    private static void text(JsonObject o, PKService s, String field, String value) {
        if (value == null) return;
        byte[] bytes = value.getBytes(EUC_KR);
        JsonArray a = new JsonArray();
        for (byte b : bytes) a.add(b);
        String previous = null;
        for (PKACKItem item : s.getPkarray()) {
            for (PK pk : item.getPacket()) {
                if (pk.getField().equals(field)) {
                    o.add(field, a);
                    if (previous != null) o.addProperty(previous, bytes.length);
                    return;
                }
                previous = pk.getField();
            }
        }
    }

    /** Text of a received field (a JSON number array of EUC-KR bytes), "" when absent. */
    private static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (e == null || !e.isJsonArray()) return e == null || e.isJsonNull() ? "" : e.getAsString();
        JsonArray a = e.getAsJsonArray();
        byte[] bytes = new byte[a.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = a.get(i).getAsByte();
        return new String(bytes, EUC_KR).replace("\0", "").trim();
    }

    private static int num(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : 0;
    }

    private static byte[] build(PKService s, JsonObject o) {
        o.addProperty("orderCode", s.getCmd());
        PKRoot packet = (PKRoot) GSON.fromJson(o, s.getCls());
        return new PacketBuilder().fromObjectToPacketByteArrayWithSize(packet, s);
    }

    // ---------------------------------------------------------------- connections

    private final class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        volatile int driverId;
        volatile int loginOrder;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                byte[] head = new byte[4];
                while (true) {
                    in.readFully(head);
                    int n = PacketBuilder.byteToInt(head, ByteOrder.LITTLE_ENDIAN);
                    if (n < 5 || n > MAX_PACKET) break;
                    byte[] pkt = Arrays.copyOf(head, n);
                    in.readFully(pkt, 4, n - 4);
                    try {
                        handle(this, pkt);
                    } catch (RuntimeException e) {
                        e.printStackTrace();    // a stand-in fault; keep the connection
                    }
                }
            } catch (IOException e) {
                // closed
            } finally {
                close();
            }
        }

        synchronized boolean send(byte[] packet) {
            if (packet == null) return false;
            try {
                out.write(packet);
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
