package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the taxi centre's web API server, which can't be had here. It serves the paths the
 * app posts to (centre list, driver info and update, photo upload, FAQ, inquiries) from its own
 * in-memory data and from what it receives, and serves the uploaded pictures by their path.
 * Parameter values arrive encrypted by the app's LocalEncrypter (AES with the same key); this
 * stand-in decrypts them to do its work. Parameter names the app gives in an unreadable form are
 * taken as opaque names. Replies are JSON in UTF-8.
 */
public class WebApiServer {

    private static final byte[] KEY = "tElTaTrAjAvAtAxI".getBytes(StandardCharsets.US_ASCII);
    private static final int PAGE_SIZE = 10;

    private final int port;
    private HttpServer server;
    private final Gson gson = new Gson();

    private final List<JsonObject> centers = new ArrayList<>();
    private final Map<Integer, JsonObject> profiles = new HashMap<>();
    private final Map<String, Integer> driverByLogin = new HashMap<>();     // login user id -> driver id
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, String> askCategories = new LinkedHashMap<>();
    private final Map<String, String> faqCategories = new LinkedHashMap<>();
    private final Map<String, List<String[]>> faqs = new HashMap<>();
    private final List<JsonObject> inquiries = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private int nextInquiry = 1;

    public WebApiServer(int port) {
        this.port = port;
    }

    public WebApiServer() {
        this(18080);
    }

    /** The value for the app's "api.base" setting. */
    public String base() {
        return "http://127.0.0.1:" + port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized void addCenter(String code, String name, String ip, String tel, List<String> applist) {
        JsonObject c = new JsonObject();
        c.addProperty("code", code);
        c.addProperty("centerName", name);
        c.addProperty("centerIP", ip);
        c.addProperty("centerTEL", tel);
        c.addProperty("callondrive", false);
        c.add("applist", applist == null ? JsonNull.INSTANCE : gson.toJsonTree(applist));
        centers.add(c);
    }

    public synchronized void addDriver(int driverId, int userId, String name, String carType, String carNumber, String greeting) {
        driverByLogin.put(Integer.toString(userId), driverId);
        JsonObject p = new JsonObject();
        p.addProperty("driverName", name);
        p.addProperty("driverType", carType);
        p.addProperty("driverNumber", carNumber);
        p.addProperty("driverGreeting", greeting);
        p.addProperty("picture", "");
        profiles.put(driverId, p);
    }

    public synchronized void addAskCategory(String code, String name) {
        askCategories.put(code, name);
    }

    public synchronized void addFaq(String categoryCode, String categoryName, String question, String answer) {
        faqCategories.put(categoryCode, categoryName);
        faqs.computeIfAbsent(categoryCode, k -> new ArrayList<>()).add(new String[]{question, answer});
    }

    /** Marks an inquiry answered, as the centre's staff would. */
    public synchronized void answer(String index) {
        for (JsonObject q : inquiries) {
            if (q.get("index").getAsString().equals(index)) q.addProperty("category", "1");
        }
    }

    public synchronized JsonObject profile(int driverId) {
        return profiles.get(driverId);
    }

    /** Gives the driver a stored picture, as an earlier upload would have. */
    public synchronized void addPhoto(int driverId, String path, byte[] image) {
        photos.put(path, image);
        profiles.get(driverId).addProperty("picture", path);
    }

    public synchronized byte[] photo(String path) {
        return photos.get(path);
    }

    public synchronized List<JsonObject> inquiries() {
        return new ArrayList<>(inquiries);
    }

    /** Paths received, in order. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        received.add(path);
        byte[] body = readAll(ex.getRequestBody());
        byte[] picture = photo(path);
        if (picture != null) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, picture.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(picture);
            }
            return;
        }
        String reply;
        int status = 200;
        try {
            synchronized (this) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    reply = upload(multipart(body, type.substring(type.indexOf("boundary=") + 9)));
                } else {
                    reply = route(path, form(new String(body, StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception e) {
            reply = null;
        }
        if (reply == null) {
            status = 404;
            reply = "{}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String route(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/jbcenterlist_4.jsp": {
                JsonObject r = new JsonObject();
                JsonArray list = new JsonArray();
                centers.forEach(list::add);
                r.add("centerlist", list);
                return r.toString();
            }
            case "/jvregdriverinfo_4.jsp":
                return driverInfo(Integer.parseInt(dec(p.get("memidx"))));
            case "/jvregdriverinfomod_4.jsp": {
                JsonObject prof = profiles.get(Integer.parseInt(dec(p.get("memidx"))));
                if (prof != null) {
                    prof.addProperty("driverNumber", dec(p.get("carnum")));
                    prof.addProperty("driverType", dec(p.get("cartype")));
                    if (p.get("greet") != null) prof.addProperty("driverGreeting", p.get("greet"));
                }
                return driverInfo(Integer.parseInt(dec(p.get("memidx"))));
            }
            case "/jvregdrivercomplaintdiv_URL.jsp":
            case "/jvregdrivercomplaintdiv_4.jsp":
                return categories(askCategories);
            case "/jvregdriverfaqdiv_4.jsp":
                return categories(faqCategories);
            case "/jvregdriverfaqlist_4.jsp":
            case "/jvregdriverfaqlist_URL.jsp": {
                JsonArray list = new JsonArray();
                for (String[] qa : faqs.getOrDefault(dec(p.get("code")), new ArrayList<>())) {
                    JsonObject o = new JsonObject();
                    o.addProperty("question", qa[0]);
                    o.addProperty("answer", qa[1]);
                    list.add(o);
                }
                JsonObject r = new JsonObject();
                r.add("list", list);
                return r.toString();
            }
            case "/jvregdrivercomplaintlist_URL.jsp":
                return inquiryPage(dec(p.get("memidx")), Integer.parseInt(dec(p.get("page"))));
            case "/jvregdrivercomplaintsend_4.jsp": {
                String code = dec(p.get("code"));
                String contents = p.get("contents");
                if (!askCategories.containsKey(code) || contents == null || contents.trim().isEmpty()) {
                    return result("1", "문의 유형과 내용을 확인해 주세요.");
                }
                JsonObject q = new JsonObject();
                q.addProperty("index", Integer.toString(nextInquiry++));
                q.addProperty("memidx", dec(p.get("memidx")));
                q.addProperty("categorycode", code);
                q.addProperty("title", askCategories.get(code));
                q.addProperty("detailcontents", contents);
                q.addProperty("category", "0");
                q.addProperty("regdate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                inquiries.add(0, q);
                return result("0", "");
            }
            case "/jvregdrivercomplaintreplace_4.jsp": {
                String memidx = dec(p.get("memidx"));
                String index = dec(p.get("complaintidx"));
                for (JsonObject q : inquiries) {
                    if (q.get("index").getAsString().equals(index) && q.get("memidx").getAsString().equals(memidx)) {
                        if ("1".equals(q.get("category").getAsString())) return result("1", "답변된 문의는 수정할 수 없습니다.");
                        q.addProperty("detailcontents", p.get("contents"));
                        String code = p.get("code") == null ? null : dec(p.get("code"));
                        if (code != null && askCategories.containsKey(code)) {
                            q.addProperty("categorycode", code);
                            q.addProperty("title", askCategories.get(code));
                        }
                        return result("0", "");
                    }
                }
                return result("1", "문의를 찾을 수 없습니다.");
            }
            default:
                return null;
        }
    }

    private String driverInfo(int driverId) {
        JsonObject r = new JsonObject();
        JsonObject prof = profiles.get(driverId);
        r.addProperty("message", prof == null ? "" : "OK");
        r.add("profile", prof == null ? JsonNull.INSTANCE : prof);
        return r.toString();
    }

    private String categories(Map<String, String> cats) {
        JsonArray list = new JsonArray();
        cats.forEach((code, name) -> {
            JsonObject o = new JsonObject();
            o.addProperty("categorycode", code);
            o.addProperty("contents", name);
            list.add(o);
        });
        JsonObject r = new JsonObject();
        r.add("category", list);
        r.addProperty("count", Integer.toString(list.size()));
        r.addProperty("tCount", Integer.toString(list.size()));
        return r.toString();
    }

    private String inquiryPage(String memidx, int page) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject q : inquiries) {
            if (q.get("memidx").getAsString().equals(memidx)) mine.add(q);
        }
        int from = Math.min((page - 1) * PAGE_SIZE, mine.size());
        int to = Math.min(from + PAGE_SIZE, mine.size());
        JsonArray list = new JsonArray();
        mine.subList(from, to).forEach(list::add);
        JsonObject r = new JsonObject();
        r.add("list", list);
        r.addProperty("page", Integer.toString(page));
        r.addProperty("count", Integer.toString(to));
        r.addProperty("tCount", Integer.toString(mine.size()));
        return r.toString();
    }

    private String upload(Map<String, Object> parts) {
        Object file = parts.get("filename");
        String memid = (String) parts.get("memid");
        Integer driverId = memid == null ? null : driverByLogin.get(memid);
        if (!(file instanceof byte[]) || driverId == null) {
            return "{\"success\":1,\"fileinfo\":\"\",\"message\":\"파일이 없습니다.\"}";
        }
        String path = "/drvpic/" + parts.get("cenid") + "_" + memid + "_" + (photos.size() + 1) + ".png";
        photos.put(path, (byte[]) file);
        profiles.get(driverId).addProperty("picture", path);
        JsonObject r = new JsonObject();
        r.addProperty("success", 0);
        r.addProperty("fileinfo", path);
        r.addProperty("message", "");
        return r.toString();
    }

    private static String result(String success, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("success", success);
        r.addProperty("message", message);
        return r.toString();
    }

    /** Undoes LocalEncrypter: the URL form carries one more URL-encoding than the plain one. */
    static String dec(String value) throws Exception {
        if (value == null) return null;
        if (value.contains("%")) value = URLDecoder.decode(value, "UTF-8");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    /** Text parts as String (EUC-KR, as the app sends them), file parts as byte[]. */
    private static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> parts = new HashMap<>();
        Charset latin = StandardCharsets.ISO_8859_1;
        String all = new String(body, latin);
        for (String part : all.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            String content = part.substring(head + 4, part.length() - 2);
            if (headers.contains("filename=\"")) {
                parts.put(name, content.getBytes(latin));
            } else {
                parts.put(name, new String(content.getBytes(latin), Charset.forName("EUC-KR")));
            }
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
