/*
 * STAND-IN: the vendor's assignment server and customer orchestrator (sign-in, OAuth2, SMS and OTP
 * second factors, password reset, connect, filter, heartbeat, log upload, upgrade, error texts)
 * can't be had here, so this small loopback-only HTTP server plays both for tests and the start
 * command. Every answer is computed from stubs/orch-data.json (key list in its "_about") and
 * what the request carries; the RSA key pair for the sign-in password is generated at start.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves a loopback HTTP API that answers assignment, OAuth2 authorize and the per-customer
 * /api/orch actions from the loaded JSON data, which it also changes in memory when a password is
 * reset or an OTP key is bound. Each request passes through handle, which records "METHOD path" in
 * events, lets route pick a handler, and turns the returned or thrown Answer into the response,
 * defaulting to JSON. Sign-in returns either a token or a middle token for the SMS or OTP step.
 * Tokens, middle tokens and authorization codes all share the sessions map, tagged by kind.
 * Session checks drop a token once the user's stored password no longer matches the one recorded
 * when it was issued, while tokens from the OAuth2 exchange record an empty password and so skip
 * that check.
 */
public class OrchStub {
    private static final String REDIRECT = "com.sinnet://redirect";
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "orch-stub");
        t.setDaemon(true);
        return t;
    });
    private final JSONObject data;
    private final KeyPair keys;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    /** token / middle token / authorization code -> {customer, user, kind, password or challenge} */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> resetSms = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final Map<String, Long> lockedUntil = new ConcurrentHashMap<>();

    private static class Answer extends Exception {
        final int status;
        final String body;
        final Map<String, String> headers = new HashMap<>();

        Answer(int status, String body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private OrchStub(int port, JSONObject data) throws Exception {
        this.data = data;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static OrchStub start(int port) throws Exception {
        String file = System.getProperty("orch.data", "stubs/orch-data.json");
        return new OrchStub(port, new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public JSONObject data() {
        return data;
    }

    public List<String> events() {
        return events;
    }

    public String lastSmsCode(String username) {
        return smsCodes.get(username);
    }

    public List<String> uploadedLogs() {
        return logs;
    }

    public static void main(String[] args) throws Exception {
        OrchStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("orchestration stand-in at " + s.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        events.add(ex.getRequestMethod() + " " + path);
        Answer answer;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            answer = route(ex, path, new String(in, StandardCharsets.UTF_8));
        } catch (Answer a) {
            answer = a;
        } catch (Exception e) {
            answer = new Answer(500, "{\"code\":1999,\"message\":" + JSONObject.quote("Internal error. " + e) + "}");
        }
        byte[] out = answer.body.getBytes(StandardCharsets.UTF_8);
        answer.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        if (!answer.headers.containsKey("Content-Type")) {
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(answer.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Answer ok(Object json) {
        return new Answer(200, json.toString());
    }

    private Answer error(int status, int code, String message, JSONObject params) throws JSONException {
        JSONObject p = params == null ? new JSONObject() : params;
        JSONObject res = data.getJSONObject("errorResource");
        p.put("errorResourceVersion", res.getString("version"));
        p.put("errorResourceDownloadUrl", resourceUrl());
        return new Answer(status, new JSONObject().put("code", code).put("message", message).put("parameters", p).toString());
    }

    private String resourceUrl() throws JSONException {
        return baseUrl() + "/static/errres-" + data.getJSONObject("errorResource").getString("version") + ".json";
    }

    private static Answer tokenInvalid(String message) {
        return new Answer(401, "{\"code\":401,\"message\":\"" + message + "\"}");
    }

    private Answer route(HttpExchange ex, String path, String body) throws Exception {
        String[] seg = path.substring(1).split("/");
        if (path.equals("/api/assign")) {
            return assign(new JSONObject(body).getString("customerId"));
        } else if (path.equals("/oauth2/authorize")) {
            return authorize(query(ex.getRequestURI().getRawQuery()));
        } else if (path.equals("/static/app.apk")) {
            Answer a = new Answer(200, "PK stand-in apk " + data.getJSONObject("upgrade").getString("newVersion"));
            a.headers.put("Content-Type", "application/vnd.android.package-archive");
            return a;
        } else if ((baseUrl() + path).equals(resourceUrl())) {
            return ok(resourceFile());
        } else if (seg.length < 4 || !seg[0].equals("api") || !seg[1].equals("orch")) {
            throw new Answer(404, "");
        }
        String cid = seg[2];
        JSONObject customer = customer(cid);
        String action = String.join("/", java.util.Arrays.copyOfRange(seg, 3, seg.length));
        if (seg[3].equals("filter") && seg.length == 7) {
            JSONObject f = customer.getJSONObject("filter");
            if (f.getString("version").equals(seg[4]) && String.valueOf(f.getInt("revision")).equals(seg[5])) {
                return ok(f.getJSONObject("config"));
            }
            throw error(404, 1049, "no such filter version", null);
        }
        JSONObject in = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        String sn = ex.getRequestHeaders().getFirst("sn");
        String token = ex.getRequestHeaders().getFirst("X-LW-AUTH-HEADER");
        switch (action) {
            case "auth": return signIn(cid, customer, in, sn, token);
            case "oauth2": return tokenExchange(cid, in);
            case "sms/send": return smsSend(cid, in);
            case "sms/verify": return smsVerify(cid, customer, in, sn);
            case "otp": return otp(cid, customer, in);
            case "resetpass/check": return resetCheck(cid, customer, in);
            case "resetpass/query":
                if (resetSms.containsKey(in.optString("smsId"))) {
                    return ok(new JSONObject().put("code", 0));
                }
                throw error(404, 1048, "reset session unknown", null);
            case "resetpass/reset": return reset(cid, customer, in);
            case "errres":
                return ok(new JSONObject().put("errorResourceVersion", data.getJSONObject("errorResource").getString("version"))
                        .put("errorResourceDownloadUrl", resourceUrl()));
            case "upgrade": return upgrade();
            default: break;
        }
        String[] session = session(cid, token);
        switch (action) {
            case "connect": requireSn(sn); return connect(cid, customer, session[1]);
            case "disconnect": return ok(new JSONObject().put("code", 0));
            case "signout": sessions.remove(token); return ok(new JSONObject().put("code", 0));
            case "heartbeat": {
                requireSn(sn);
                JSONObject hb = customer.getJSONObject("heartbeat");
                Thread.sleep(hb.optLong("delayMs", 0));
                Answer a = ok(new JSONObject().put("actionDataList", hb.getJSONArray("actions")));
                if (hb.optBoolean("logfile")) {
                    hb.put("logfile", false);
                    a.headers.put("orch-logfile", "true");
                }
                return a;
            }
            case "uploadlog": logs.add(body); return ok(new JSONObject().put("code", 0));
            default: throw new Answer(404, "");
        }
    }

    private JSONObject customer(String cid) throws JSONException, Answer {
        JSONObject customers = data.getJSONObject("customers");
        if (!customers.has(cid)) {
            throw error(404, 1002, "customer " + cid + " not found", null);
        }
        return customers.getJSONObject(cid);
    }

    private Answer assign(String cid) throws Exception {
        JSONObject c = customer(cid);
        String host = c.optString("orchHost", "127.0.0.1:" + server.getAddress().getPort());
        JSONObject a = new JSONObject()
                .put("customerId", Integer.parseInt(cid))
                .put("orchUrl", "http://" + host + "/api/orch/" + cid + "/auth")
                .put("loginStyle", c.getString("style"))
                .put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))
                .put("privacyVersion", data.getJSONObject("privacy").getString("version"))
                .put("privacyDate", data.getJSONObject("privacy").getString("date"))
                .put("errorResource", "api/orch/" + cid + "/errres");
        if (c.has("oauth2")) {
            JSONObject o = new JSONObject(c.getJSONObject("oauth2").toString());
            o.put("authorizeUrl", baseUrl() + "/oauth2/authorize");
            a.put("oauth2", o);
        }
        return ok(a);
    }

    private String decrypt(String b64) throws Answer, JSONException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw error(400, 1108, "invalid credentials", null);
        }
    }

    private void requireSn(String sn) throws Answer, JSONException {
        if (sn == null || sn.isEmpty()) {
            throw error(400, 1010, "sn missing", null);
        }
    }

    private String newToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private Answer issueToken(String cid, String user, JSONObject u) throws JSONException {
        String token = newToken(24);
        sessions.put(token, new String[]{cid, user, "token", u.getString("password")});
        return ok(new JSONObject().put("X-LW-AUTH-HEADER", token).put("accountName", user));
    }

    private String[] session(String cid, String token) throws Answer {
        String[] s = token == null ? null : sessions.get(token);
        if (s == null || !s[2].equals("token") || !s[0].equals(cid)) {
            throw tokenInvalid("token invalid");
        }
        JSONObject u;
        try {
            u = customer(cid).getJSONObject("users").optJSONObject(s[1]);
        } catch (JSONException e) {
            throw tokenInvalid("token invalid");
        }
        if (u != null && !s[3].isEmpty() && !u.optString("password").equals(s[3])) {
            sessions.remove(token);
            throw tokenInvalid("password changed, please sign in again");
        }
        return s;
    }

    private String[] middle(String cid, String token, String kind) throws Answer, JSONException {
        String[] s = token == null ? null : sessions.get(token);
        if (s == null || !s[2].equals(kind) || !s[0].equals(cid)) {
            throw error(401, 1043, "verification expired", null);
        }
        return s;
    }

    private Answer signIn(String cid, JSONObject c, JSONObject in, String sn, String oldToken) throws Exception {
        Thread.sleep(c.optLong("delayMs", 0));
        if (c.optBoolean("maintenance")) {
            throw error(503, 1999, "Service under maintenance. Please try again later", null);
        }
        if (c.has("expires") && LocalDate.now().isAfter(LocalDate.parse(c.getString("expires")))) {
            throw error(403, 1007, "service expired", null);
        }
        requireSn(sn);
        if (oldToken != null) {
            sessions.remove(oldToken);
        }
        String user = in.optString("username");
        String key = cid + "/" + user;
        Long until = lockedUntil.get(key);
        if (until != null && until > System.currentTimeMillis()) {
            long minutes = (until - System.currentTimeMillis() + 59999) / 60000;
            throw error(403, 1019, "account locked", new JSONObject().put("duration", minutes));
        }
        JSONObject users = c.getJSONObject("users");
        String password = decrypt(in.optString("password"));
        if (!users.has(user) || !users.getJSONObject(user).getString("password").equals(password)) {
            int fails = counts.merge("fail/" + key, 1, Integer::sum);
            if (fails >= data.getInt("lockAfter")) {
                counts.remove("fail/" + key);
                lockedUntil.put(key, System.currentTimeMillis() + data.getLong("lockMinutes") * 60000);
                throw error(403, 1019, "account locked", new JSONObject().put("duration", data.getLong("lockMinutes")));
            }
            throw error(400, 1108, "invalid credentials", null);
        }
        counts.remove("fail/" + key);
        JSONObject u = users.getJSONObject(user);
        String factor = u.optString("factor");
        if (factor.equals("sms")) {
            String mt = newToken(16);
            sessions.put(mt, new String[]{cid, user, "sms", ""});
            sendSms(user);
            String phone = u.getString("phone");
            return ok(new JSONObject().put("phoneNumber", phone.substring(0, 3) + "****" + phone.substring(7))
                    .put("middleToken", mt));
        } else if (factor.equals("otp")) {
            String mt = newToken(16);
            sessions.put(mt, new String[]{cid, user, "otp", ""});
            JSONObject a = new JSONObject().put("otpMiddleToken", mt).put("accountName", user);
            if (!u.optBoolean("otpBound")) {
                if (u.optString("otpKey").isEmpty()) {
                    byte[] k = new byte[10];
                    random.nextBytes(k);
                    u.put("otpKey", base32(k));
                }
                a.put("otpKey", u.getString("otpKey"));
            }
            return ok(a);
        }
        return issueToken(cid, user, u);
    }

    /**
     * Makes a six-digit code and stores it under the user name, replacing any earlier code, but no
     * text message is sent; tests read the code back through lastSmsCode instead.
     */
    private void sendSms(String user) {
        String code = digits(6);
        smsCodes.put(user, code);
    }

    private Answer smsSend(String cid, JSONObject in) throws Exception {
        String[] s = middle(cid, in.optString("middleToken"), "sms");
        sendSms(s[1]);
        return ok(new JSONObject().put("code", 0));
    }

    private Answer smsVerify(String cid, JSONObject c, JSONObject in, String sn) throws Exception {
        String[] s = middle(cid, in.optString("middleToken"), "sms");
        if (!in.optString("code").equals(smsCodes.get(s[1]))) {
            throw error(400, 1044, "wrong code", null);
        }
        JSONObject u = c.getJSONObject("users").getJSONObject(s[1]);
        if (u.optBoolean("deviceBinding") && !u.optString("boundSn").equals(sn)) {
            return tokenInvalid("device binding required");
        }
        sessions.remove(in.optString("middleToken"));
        smsCodes.remove(s[1]);
        return issueToken(cid, s[1], u);
    }

    private Answer otp(String cid, JSONObject c, JSONObject in) throws Exception {
        String[] s = middle(cid, in.optString("otpMiddleToken"), "otp");
        JSONObject u = c.getJSONObject("users").getJSONObject(s[1]);
        String code = in.optString("code");
        boolean good;
        if (in.optBoolean("recovery")) {
            good = u.optBoolean("otpBound") && code.equals(u.optString("recoveryCode"));
        } else {
            good = in.optBoolean("bind") != u.optBoolean("otpBound") && totpMatches(u.optString("otpKey"), code);
        }
        if (!good) {
            throw error(400, 1044, "wrong code", null);
        }
        sessions.remove(in.optString("otpMiddleToken"));
        Answer a = issueToken(cid, s[1], u);
        if (in.optBoolean("bind")) {
            u.put("otpBound", true);
            u.put("recoveryCode", digits(8));
            a = ok(new JSONObject(a.body).put("recoveryCode", u.getString("recoveryCode")));
        }
        return a;
    }

    /** RFC 6238: HmacSHA1, 30 s steps, 6 digits; one step either side is accepted. */
    static boolean totpMatches(String base32Key, String code) {
        try {
            byte[] key = unbase32(base32Key);
            long step = System.currentTimeMillis() / 30000;
            for (long t = step - 1; t <= step + 1; t++) {
                if (totp(key, t).equals(code)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static String totp(byte[] key, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%06d", bin % 1000000);
    }

    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    static String base32(byte[] b) {
        StringBuilder sb = new StringBuilder();
        int buf = 0;
        int bits = 0;
        for (byte x : b) {
            buf = (buf << 8) | (x & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(B32.charAt((buf >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            sb.append(B32.charAt((buf << (5 - bits)) & 31));
        }
        return sb.toString();
    }

    public static byte[] unbase32(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buf = 0;
        int bits = 0;
        for (char ch : s.toUpperCase().replace("=", "").replace(" ", "").toCharArray()) {
            buf = (buf << 5) | B32.indexOf(ch);
            bits += 5;
            if (bits >= 8) {
                out.write((buf >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    private JSONObject resetUser(JSONObject c, JSONObject in) throws Exception {
        JSONObject users = c.getJSONObject("users");
        String user = in.optString("username");
        if (!users.has(user) || !users.getJSONObject(user).optString("phone").equals(in.optString("phoneNumber"))) {
            throw error(404, 1046, "user or phone unknown", null);
        }
        return users.getJSONObject(user);
    }

    private Answer resetCheck(String cid, JSONObject c, JSONObject in) throws Exception {
        resetUser(c, in);
        String user = in.optString("username");
        if (counts.merge("reset/" + cid + "/" + user, 1, Integer::sum) > data.getInt("resetSmsMax")) {
            throw error(429, 3012, "sms limit", null);
        }
        sendSms(user);
        String smsId = newToken(8);
        resetSms.put(smsId, cid + "/" + user);
        return ok(new JSONObject().put("smsId", smsId));
    }

    private Answer reset(String cid, JSONObject c, JSONObject in) throws Exception {
        JSONObject u = resetUser(c, in);
        String user = in.optString("username");
        if (!in.optString("code").equals(smsCodes.get(user))) {
            throw error(400, 1044, "wrong code", null);
        }
        smsCodes.remove(user);
        resetSms.values().remove(cid + "/" + user);
        u.put("password", decrypt(in.optString("newPassword")));
        return ok(new JSONObject().put("code", 0));
    }

    private Answer connect(String cid, JSONObject c, String user) throws Exception {
        JSONObject a = new JSONObject(c.getJSONObject("connect").toString());
        JSONObject u = c.getJSONObject("users").optJSONObject(user);
        JSONObject over = u == null ? null : u.optJSONObject("connect");
        if (over != null) {
            for (Iterator<String> it = over.keys(); it.hasNext(); ) {
                String k = it.next();
                a.put(k, over.get(k));
            }
        }
        JSONObject f = c.getJSONObject("filter");
        String orch = baseUrl() + "/api/orch/" + cid;
        a.put("customerId", Integer.parseInt(cid))
                .put("filterVersion", f.getString("version"))
                .put("filterRevision", f.getInt("revision"))
                .put("filterConfigUrl", orch + "/filter/" + f.getString("version") + "/" + f.getInt("revision") + "/config")
                .put("heartbeatUrl", orch + "/heartbeat");
        return ok(a);
    }

    private Answer upgrade() throws JSONException {
        JSONObject u = data.getJSONObject("upgrade");
        return ok(new JSONObject(u.toString()).put("downloadUrl", baseUrl() + "/static/app.apk"));
    }

    private JSONObject resourceFile() throws JSONException {
        JSONObject texts = data.getJSONObject("errorResource").getJSONObject("texts");
        JSONObject file = new JSONObject();
        for (Iterator<String> it = texts.keys(); it.hasNext(); ) {
            String code = it.next();
            file.put("err" + code, new JSONObject().put("error_Code", Integer.parseInt(code))
                    .put("error_Desc", texts.getJSONObject(code)));
        }
        return file;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    static String s256(String verifier) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(h);
    }

    /**
     * Unlike a real OAuth2 authorization server, this shows no sign-in page. It issues a code at
     * once for the user named in the login query parameter, provided that quoted name occurs in
     * the JSON text of the customer's oauthUsers array. The matching customer is the last one
     * whose oauth2 clientId equals client_id.
     */
    private Answer authorize(Map<String, String> q) throws Exception {
        String cid = null;
        JSONObject customers = data.getJSONObject("customers");
        for (Iterator<String> it = customers.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject o = customers.getJSONObject(id).optJSONObject("oauth2");
            if (o != null && o.getString("clientId").equals(q.get("client_id"))) {
                cid = id;
            }
        }
        if (cid == null || !REDIRECT.equals(q.get("redirect_uri")) || !"code".equals(q.get("response_type"))) {
            return new Answer(400, "{\"error\":\"invalid_request\"}");
        }
        JSONObject o = customers.getJSONObject(cid).getJSONObject("oauth2");
        String state = "&state=" + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8);
        String location;
        JSONArray users = customers.getJSONObject(cid).getJSONArray("oauthUsers");
        boolean known = users.toString().contains("\"" + q.get("login") + "\"");
        String challenge = q.getOrDefault("code_challenge", "");
        if (o.optBoolean("pkce", true) && (challenge.isEmpty() || !"S256".equals(q.get("code_challenge_method")))) {
            location = REDIRECT + "?error=invalid_request&error_description=code%20challenge%20required" + state;
        } else if (!known) {
            location = REDIRECT + "?error=access_denied&error_description=unknown%20user" + state;
        } else {
            String code = newToken(16);
            sessions.put(code, new String[]{cid, q.get("login"), "code", challenge});
            location = REDIRECT + "?code=" + code + state;
        }
        Answer a = new Answer(302, "");
        a.headers.put("Location", location);
        return a;
    }

    private Answer tokenExchange(String cid, JSONObject in) throws Exception {
        String[] s = sessions.remove(in.optString("code"));
        if (s == null || !s[2].equals("code") || !s[0].equals(cid) || !REDIRECT.equals(in.optString("redirectUri"))
                || (!s[3].isEmpty() && !s256(in.optString("codeVerifier")).equals(s[3]))) {
            throw error(400, 1050, "invalid authorization code", null);
        }
        String token = newToken(24);
        sessions.put(token, new String[]{cid, s[1], "token", ""});
        return ok(new JSONObject().put("X-LW-AUTH-HEADER", token).put("accountName", s[1]));
    }
}
