/*
 * Sends every request in order on the one QUEUE thread. Each request gets a fresh Apache client
 * with 5-second timeouts, an "sn" header, and the token header when a token is given. assign asks
 * the assignment server for the customer's orchestrator. It also caches privacy dates and the
 * OAuth2 settings in static fields, which openBrowser and OuterAuthNotifyOrch read later, so the
 * OAuth path depends on an earlier assign in the same process. Results go back through the
 * callback interfaces or as Handler messages with code, content and type. failStatus maps
 * exceptions to AuthStatus codes.
 */
package com.dalraria.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalraria.BuildConfig;
import com.dalraria.LoginActivity;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.enums.OAuthDigest;
import com.dalraria.interfaces.DoWithAuthResult;
import com.dalraria.interfaces.DoWithConnResult;
import com.dalraria.interfaces.DoWithFilterResult;
import com.dalraria.interfaces.DoWithLogResult;
import com.dalraria.interfaces.DoWithLogoutResult;
import com.dalraria.interfaces.DoWithPrivacyVersion;
import com.dalraria.interfaces.DoWithUpgradeResult;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Talks to the assignment server and the customer's orchestrator. The requests run one after another
 * on one background thread; the callbacks are called from it (the logout result from the main looper).
 */
public class HttpClient {
    /**
     * Milliseconds; execute uses this value for both the connect timeout and the socket read
     * timeout.
     */
    private static final int TIMEOUT = 5000;
    /**
     * A single worker thread, so a slow request delays every task queued behind it.
     */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();
    /**
     * Every message from sendMsg carries this same what value. Receivers tell the results apart by
     * the "type" string in the bundle.
     */
    private static final int SMS_MSG = 12288;
    /**
     * The request header that carries the session token. It is also the field OuterAuthNotifyOrch
     * looks for in the oauth2 answer.
     */
    private static final String AUTH_HEADER = "X-LW-AUTH-HEADER";
    /**
     * Written on the caller's thread in validateUser before the task is queued, so getTmpUser sees
     * the newest attempt even before that task runs.
     */
    private static volatile String tmpUser = "";
    private static volatile String identityProvider = "";
    private static volatile String upgradeUrl = "";
    /**
     * Replaced only when an assign answer contains "oauth2"; otherwise it keeps the last value.
     */
    private static volatile JSONObject oauthSettings;
    /**
     * Maps a privacy version to its date. It is guarded by its own monitor because the QUEUE
     * thread writes it and other threads read it.
     */
    private static final Map<String, String> privacyDates = new HashMap<>();
    private final Context context;

    /**
     * Holds the status code and the full body text; the body is "" when the response has no
     * entity.
     */
    static class Resp {
        int code;
        String body;
    }

    public HttpClient(Context context) {
        this.context = context;
    }

    public static String getIdentityProvider() {
        return identityProvider;
    }

    public static String getTmpUser() {
        return tmpUser;
    }

    /**
     * Returns "" for a version that no assign answer has named.
     */
    public static String getPrivacyUpdateDate(String version) {
        synchronized (privacyDates) {
            String date = privacyDates.get(version);
            return date == null ? "" : date;
        }
    }

    public static String getUpgradeUrl() {
        return upgradeUrl;
    }

    private static String assignUrl(boolean backup) {
        String url = System.getProperty("dalraria.assign.url");
        if (url == null || url.isEmpty()) {
            url = "https://" + (backup ? BuildConfig.BACKUP_ASSIGN_AUTH_ORCH_URL : BuildConfig.ASSIGN_AUTH_ORCH_URL);
        }
        return url + "/api/assign";
    }

    /**
     * The orchestrator URL with its last path segment replaced, e.g. ".../auth" to ".../sms/send".
     */
    private static String orchPath(String authUrl, String path) {
        int lastIndex = authUrl.lastIndexOf("/");
        if (lastIndex != -1) {
            return authUrl.substring(0, lastIndex) + "/" + path;
        }
        // With no slash in authUrl, the path is simply appended, e.g. "host" becomes
        // "host/sms/send".
        return authUrl + "/" + path;
    }

    private static int failStatus(Exception e) {
        // The timeout and unknown-host types are all IOException subclasses, so they must be
        // tested before the general IOException branch. Anything that is not an IOException, such
        // as a JSON or cast error, ends up as JSONERROR.
        if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
            return AuthStatus.TIMEOUT.getValue();
        } else if (e instanceof UnknownHostException) {
            return AuthStatus.UNKNOWNHOST.getValue();
        } else if (e instanceof IOException) {
            return AuthStatus.CONNECTERROR.getValue();
        }
        return AuthStatus.JSONERROR.getValue();
    }

    private static String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (IOException e) {
            // MalformedURLException is an IOException, so an unparsable URL, including "", is
            // returned as it was given.
            return url;
        }
    }

    Resp execute(HttpRequestBase request, String token) throws IOException {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        // A new client per call means no connection is shared between requests.
        DefaultHttpClient client = new DefaultHttpClient(params);
        request.addHeader("sn", DeviceUtil.getSn(context));
        if (token != null && !token.isEmpty()) {
            request.addHeader(AUTH_HEADER, token);
        }
        try {
            HttpResponse response = client.execute(request);
            Resp resp = new Resp();
            resp.code = response.getStatusLine().getStatusCode();
            // The body is read in full here, before the finally block shuts the connection manager
            // down.
            resp.body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            return resp;
        } finally {
            // Runs on success and on failure alike, so an exception still releases the
            // connections.
            client.getConnectionManager().shutdown();
        }
    }

    private Resp post(String url, JSONObject body, String token) throws IOException {
        HttpPost post = new HttpPost(url);
        // A null body is sent as an empty string, but still labelled as JSON.
        StringEntity entity = new StringEntity(body == null ? "" : body.toString(), "UTF-8");
        entity.setContentType("application/json");
        post.setEntity(entity);
        return execute(post, token);
    }

    private static JSONObject parse(String body) throws JSONException {
        // A body that is a JSON array or a bare value makes the cast throw ClassCastException, and
        // an empty body makes nextValue throw JSONException. Callers catch both.
        return (JSONObject) new JSONTokener(body).nextValue();
    }

    /**
     * A refused token: a 401 that mentions the password asks for a password change, any other logs out.
     */
    static void tokenRefused(String body, DoWithLogResult cb) {
        // The match is case-sensitive: a body containing only "Password" leads to the logout
        // branch.
        if (body.contains("password")) {
            cb.doCreateChangePassDlg();
        } else {
            cb.doLogoutForTokenInvalid();
        }
    }

    private String errText(Resp resp) {
        // Turns the orchestrator's error body into display text through OrchErrResUtil, whose
        // resources validateUser loads.
        return OrchErrResUtil.getOrchErrContent(resp.body, context);
    }

    /**
     * Asks the assignment server where the customer's orchestrator is; the backup server is tried
     * when the first can't be reached.
     */
    private Resp assign(String customerId) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("customerId", customerId);
        Resp resp;
        try {
            resp = post(assignUrl(false), body, null);
        } catch (SocketTimeoutException e) {
            // A read timeout is rethrown, so the backup server is not tried. A connect timeout, an
            // unknown host or a refused connection does fall through to the backup. An error from
            // the backup propagates to the caller.
            throw e;
        } catch (IOException e) {
            LogUtil.w("assignment server unreachable, trying backup: " + e.getMessage());
            resp = post(assignUrl(true), body, null);
        }
        // The caches are updated only from a 200 answer; a missing privacyDate is stored as "".
        if (resp.code == 200) {
            JSONObject answer = parse(resp.body);
            if (answer.has("privacyVersion")) {
                synchronized (privacyDates) {
                    privacyDates.put(answer.getString("privacyVersion"), answer.optString("privacyDate", ""));
                }
            }
            if (answer.has("oauth2")) {
                oauthSettings = answer.getJSONObject("oauth2");
                identityProvider = oauthSettings.optString("identityProvider", "");
            }
        }
        return resp;
    }

    /**
     * Queues the whole login. It calls assign, loads the error resources, and checks the accepted
     * privacy version. It then compares the orchestrator's login style with the UI style, and
     * finally either opens the browser for OAuth2 or POSTs the user name with the RSA-encrypted
     * password. Each outcome reaches cb as an AuthStep, a status code (0 on success) and a JSON or
     * text payload.
     */
    public void validateUser(final String customerId, final String password, final String username, String middleToken,
                             final String token, final DoWithAuthResult cb, String s1, String s2, boolean changePass,
                             final LoginUIStyle style, boolean manual, final DoWithPrivacyVersion privacy, String unused) {
        tmpUser = username;
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                String sn = DeviceUtil.getSn(context);
                // step records how far the login got, so the catch block can report failures
                // against the right stage.
                AuthStep step = AuthStep.CUSTOMERID;
                String orchUrl = "";
                try {
                    Resp resp = assign(customerId);
                    if (resp.code != 200) {
                        // An assign error is reported under CUSTOMERID, with the HTTP status from
                        // the assignment server as the code.
                        cb.doWithAuthResult(step, resp.code, customerId, password, username, "", errText(resp), sn);
                        return;
                    }
                    JSONObject answer = parse(resp.body);
                    // A missing orchUrl or loginStyle throws JSONException, which reaches the
                    // callback as JSONERROR.
                    orchUrl = answer.getString("orchUrl");
                    String loginStyle = answer.getString("loginStyle");
                    OrchErrResUtil.loadRes(answer.optString("errorResource", ""), orchUrl, context);

                    String version = answer.optString("privacyVersion", "");
                    String accepted = PreferenceUtil.getValue("PRIVACY_VER", "");
                    if ("newest".equals(accepted) && !version.isEmpty()) {
                        // "newest" was accepted on first run: that is the version the orchestrator names now.
                        PreferenceUtil.setValue("PRIVACY_VER", accepted = version);
                    }
                    // The dialog appears only when some version was accepted before and it differs
                    // from the current one. For example, accepted "2" against version "3" shows
                    // the privacy text and stops the login. An accepted value of "" carries on.
                    if (privacy != null && !accepted.isEmpty() && !version.isEmpty() && !accepted.equals(version)) {
                        privacy.showPrivacy(answer.optString("privacyDate", ""), version, password, customerId, username);
                        return;
                    }

                    // loginStyle travels in the payload slot so the UI can rebuild itself for that
                    // style.
                    if (style == LoginUIStyle.CUSTOMER_UI) {
                        cb.doWithAuthResult(step, AuthStatus.CHANGE_LOGIN_UI.getValue(), customerId, password, username,
                                orchUrl, loginStyle, sn);
                        return;
                    }
                    boolean mixed = "MIXED".equals(loginStyle);
                    // Both sides must agree on mixed login. A "MIXED" style with a non-mix UI
                    // style, or a mix UI style with any other loginStyle, returns
                    // ORCH_CONFIG_CHAGNE.
                    if (mixed != (style == LoginUIStyle.MIX_THIRD_PART_UI || style == LoginUIStyle.MIX_USER_NAME_UI)) {
                        cb.doWithAuthResult(step, AuthStatus.ORCH_CONFIG_CHAGNE.getValue(), customerId, password, username,
                                orchUrl, loginStyle, sn);
                        return;
                    }
                    if (style == LoginUIStyle.MIX_THIRD_PART_UI) {
                        // step is set before the call, so a JSONException thrown inside
                        // openBrowser is reported as an OAUTH2 failure carrying the orchestrator
                        // host.
                        step = AuthStep.OAUTH2;
                        openBrowser(customerId, orchUrl, cb, sn);
                        return;
                    }

                    step = AuthStep.USER;
                    JSONObject body = new JSONObject();
                    body.put("customerId", customerId);
                    body.put("username", username);
                    body.put("password", RSAUtil.encrypt(password, answer.getString("publicKey")));
                    body.put("sn", sn);
                    // The password login POSTs to orchUrl itself rather than to a path derived
                    // from it, and sends the caller's token.
                    resp = post(orchUrl, body, token);
                    if (resp.code == 200) {
                        cb.doWithAuthResult(step, 0, customerId, password, username, orchUrl, resp.body, sn);
                    } else {
                        cb.doWithAuthResult(step, resp.code, customerId, password, username, orchUrl, errText(resp), sn);
                    }
                } catch (IOException | JSONException | ClassCastException e) {
                    LogUtil.e("validate user: " + e.getMessage());
                    // For OAuth2 failures the payload is the orchestrator host; for other failures
                    // it is "".
                    String json = step == AuthStep.OAUTH2 ? hostOf(orchUrl) : "";
                    cb.doWithAuthResult(step, failStatus(e), customerId, password, username, orchUrl, json, sn);
                }
            }
        });
    }

    /**
     * Builds the authorization URL from the orchestrator's OAuth2 settings and opens the browser.
     */
    private void openBrowser(String customerId, String orchUrl, DoWithAuthResult cb, String sn) throws JSONException {
        // The volatile field is read once, so every check below uses the same settings object.
        JSONObject settings = oauthSettings;
        if (settings == null || settings.optString("authorizeUrl", "").isEmpty() || !settings.has("params")) {
            cb.doWithAuthResult(AuthStep.OAUTH2, AuthStatus.MISSING_PARAM.getValue(), customerId, "", "", orchUrl, "", sn);
            return;
        }
        int codeLength = settings.optInt("codeVerifierLength", 64);
        // The verifier length must be between 43 and 128 and defaults to 64. A value of 30, for
        // example, returns INVALID_CODE_LENGTH with "30" as the payload.
        if (codeLength < 43 || codeLength > 128) {
            cb.doWithAuthResult(AuthStep.OAUTH2, AuthStatus.INVALID_CODE_LENGTH.getValue(), customerId, "", "", orchUrl,
                    String.valueOf(codeLength), sn);
            return;
        }
        boolean pkce = settings.optBoolean("pkce", true);
        // The challenge is computed even when pkce is false; an empty result only stops the flow
        // when pkce is on.
        String challenge = OAuthUtil.getCodeChallenge(OAuthUtil.getOriginCode(codeLength), 43, OAuthDigest.SHA256);
        if (pkce && challenge.isEmpty()) {
            cb.doWithAuthResult(AuthStep.OAUTH2, AuthStatus.INVALID_CODE_CHALLENGE.getValue(), customerId, "", "", orchUrl, "", sn);
            return;
        }
        String state = OAuthUtil.GetRandomState(settings.optInt("stateLength", 16));
        // LinkedHashMap keeps the parameters in the order the JSON keys were iterated.
        Map<String, String> params = new LinkedHashMap<>();
        JSONObject jParams = settings.getJSONObject("params");
        Iterator<String> keys = jParams.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, jParams.getString(key));
        }
        String url = OAuthUtil.produceAuthCodeUrl(settings.getString("authorizeUrl"), pkce, challenge, state, params);
        // The flag is set before the browser start is posted, so it is already true when the
        // activity launches.
        LoginActivity.m_ReceiveBrowserReturn = true;
        final Intent intent = OAuthUtil.startDefaultBrowser(url);
        // startActivity is posted to the main looper because this code runs on the QUEUE thread.
        // OPEN_BROWSER is therefore reported before the browser has actually started.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
        cb.doWithAuthResult(AuthStep.OAUTH2, AuthStatus.OPEN_BROWSER.getValue(), customerId, "", "", orchUrl, "", sn);
    }

    /**
     * Handles the URL the browser returns to. It reads state, code and error from that URL, calls
     * assign again to get orchUrl, and POSTs the code to the orchestrator's "oauth2" path without
     * a token. It then reports the answer through cb under step OAUTH2.
     */
    public void OuterAuthNotifyOrch(final String customerId, final String returnUrl, final DoWithAuthResult cb) {
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                String sn = DeviceUtil.getSn(context);
                AuthStep step = AuthStep.OAUTH2;
                String orchUrl = "";
                JSONObject settings = oauthSettings;
                String state = OAuthUtil.getAuthCodeOrErrFromUrl(returnUrl, "state");
                String code = OAuthUtil.getAuthCodeOrErrFromUrl(returnUrl, "code");
                String error = OAuthUtil.getAuthCodeOrErrFromUrl(returnUrl, "error");
                // If no assign has run in this process, settings is null and the return is treated
                // as an invalid state.
                if (settings == null || !state.equals(OAuthUtil.GetRandomState(settings.optInt("stateLength", 16)))) {
                    cb.doWithAuthResult(step, AuthStatus.INVALID_STATE_PARAM.getValue(), customerId, "", "", "", "", sn);
                    return;
                }
                if (!error.isEmpty()) {
                    String desc = OAuthUtil.getAuthCodeOrErrFromUrl(returnUrl, "error_description");
                    // error_description is preferred, and the bare error code is used only when
                    // the description is empty.
                    cb.doWithAuthResult(step, AuthStatus.OAUTH2_FAILED.getValue(), customerId, "", "", "", desc.isEmpty() ? error : desc, sn);
                    return;
                }
                if (code.isEmpty()) {
                    // A return URL with neither a code nor an error gives
                    // NO_RESULT_RETURN_BROWSER.
                    cb.doWithAuthResult(step, AuthStatus.NO_RESULT_RETURN_BROWSER.getValue(), customerId, "", "", "", "", sn);
                    return;
                }
                try {
                    // This assign refreshes oauthSettings, but the local settings variable keeps
                    // the object read above.
                    Resp resp = assign(customerId);
                    if (resp.code != 200) {
                        cb.doWithAuthResult(step, resp.code, customerId, "", "", "", errText(resp), sn);
                        return;
                    }
                    orchUrl = parse(resp.body).getString("orchUrl");
                    JSONObject body = new JSONObject();
                    body.put("customerId", customerId);
                    body.put("code", code);
                    // This produces the form "<applicationId>://<OAuthUtil.HOST>".
                    body.put("redirectUri", BuildConfig.APPLICATION_ID + "://" + OAuthUtil.HOST);
                    if (settings.optBoolean("pkce", true)) {
                        body.put("codeVerifier", OAuthUtil.getOriginCode(settings.optInt("codeVerifierLength", 64)));
                    }
                    body.put("sn", sn);
                    resp = post(orchPath(orchUrl, "oauth2"), body, null);
                    if (resp.code != 200) {
                        cb.doWithAuthResult(step, resp.code, customerId, "", "", orchUrl, errText(resp), sn);
                        return;
                    }
                    JSONObject answer = parse(resp.body);
                    // Success needs either a non-empty token field or an otpMiddleToken. For
                    // example, {"otpMiddleToken":"x"} passes, while {} gives OAUTH2_EMPTY_TOKEN.
                    if (answer.optString(AUTH_HEADER, "").isEmpty() && !answer.has("otpMiddleToken")) {
                        cb.doWithAuthResult(step, AuthStatus.OAUTH2_EMPTY_TOKEN.getValue(), customerId, "", "", orchUrl, "", sn);
                    } else {
                        // The username slot carries accountName, and the password slot stays "".
                        String account = answer.optString("accountName", "");
                        cb.doWithAuthResult(step, 0, customerId, "", account, orchUrl, resp.body, sn);
                    }
                } catch (IOException | JSONException | ClassCastException e) {
                    LogUtil.e("oauth2 token: " + e.getMessage());
                    cb.doWithAuthResult(step, failStatus(e), customerId, "", "", orchUrl, hostOf(orchUrl), sn);
                }
            }
        });
    }

    private void sendMsg(Handler handler, int code, String content, String type, Bundle extra) {
        // Without a handler, the result is dropped without any notice.
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(SMS_MSG);
        // A given extra bundle is reused, and its code, content and type keys are overwritten.
        Bundle data = extra == null ? new Bundle() : extra;
        data.putInt("code", code);
        data.putString("content", content);
        data.putString("type", type);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * POSTs the body and answers the handler: 200 with type, or the error code and its text.
     */
    private void postForHandler(final String url, final JSONObject body, final Handler handler, final String type) {
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Resp resp = post(url, body, null);
                    // content is "" on 200 and the orchestrator's error text otherwise.
                    sendMsg(handler, resp.code, resp.code == 200 ? "" : errText(resp), type, null);
                } catch (IOException e) {
                    LogUtil.e(type + ": " + e.getMessage());
                    sendMsg(handler, failStatus(e), "", type, null);
                }
            }
        });
    }

    /**
     * The body is built on the caller's thread. A JSON failure is therefore sent to the handler at
     * once from that thread, without going through QUEUE.
     */
    public void smsSend(String url, String customerId, String username, String middleToken, Handler handler) {
        try {
            JSONObject body = new JSONObject();
            body.put("customerId", customerId);
            body.put("username", username);
            body.put("middleToken", middleToken);
            postForHandler(orchPath(url, "sms/send"), body, handler, "SEND_SMS");
        } catch (JSONException e) {
            sendMsg(handler, AuthStatus.JSONERROR.getValue(), "", "SEND_SMS", null);
        }
    }

    /**
     * Sends a second-factor request and answers like validateUser does.
     */
    private void postForAuth(final String url, final JSONObject body, final String customerId, final String password,
                             final String username, final String authUrl, final DoWithAuthResult cb) {
        // Runs on QUEUE; "sn" is added to the caller's body object just before it is sent.
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                String sn = DeviceUtil.getSn(context);
                try {
                    body.put("sn", sn);
                    Resp resp = post(url, body, null);
                    String json = resp.code == 200 ? resp.body : errText(resp);
                    // As in validateUser, success is reported as code 0 and the raw body is the
                    // payload.
                    cb.doWithAuthResult(AuthStep.USER, resp.code == 200 ? 0 : resp.code, customerId, password, username,
                            authUrl, json, sn);
                } catch (IOException | JSONException e) {
                    LogUtil.e("second factor: " + e.getMessage());
                    cb.doWithAuthResult(AuthStep.USER, failStatus(e), customerId, password, username, authUrl, "", sn);
                }
            }
        });
    }

    public void smsVerify(String url, String customerId, String username, String password, String middleToken,
                          String code, DoWithAuthResult cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("customerId", customerId);
            body.put("username", username);
            body.put("middleToken", middleToken);
            body.put("code", code);
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        // A put failure above is only logged; the request is still sent with whatever body was
        // built. The original url comes back to cb as the auth URL.
        postForAuth(orchPath(url, "sms/verify"), body, customerId, password, username, url, cb);
    }

    public void otpVerify(String url, String customerId, String username, String otpMiddleToken, String code,
                          boolean bind, boolean recovery, DoWithAuthResult cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("customerId", customerId);
            body.put("username", username);
            body.put("otpMiddleToken", otpMiddleToken);
            body.put("code", code);
            body.put("bind", bind);
            body.put("recovery", recovery);
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        // OTP verification reports an empty password to the callback.
        postForAuth(orchPath(url, "otp"), body, customerId, "", username, url, cb);
    }

    public void querySMS(String url, String smsId, Handler handler) {
        JSONObject body = new JSONObject();
        try {
            body.put("smsId", smsId);
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        // The result is tagged "SEND_SMS", just as smsSend tags its results, so the handler
        // receives both alike.
        postForHandler(orchPath(url, "resetpass/query"), body, handler, "SEND_SMS");
    }

    public void resetPassCheckUser(final String customerId, final String username, final String phoneNumber,
                                   final Handler handler, final boolean resend) {
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                // A resend is tagged "SEND_SMS"; a first check is tagged "CHECK_USER".
                String type = resend ? "SEND_SMS" : "CHECK_USER";
                try {
                    Resp resp = assign(customerId);
                    if (resp.code != 200) {
                        sendMsg(handler, resp.code, errText(resp), type, null);
                        return;
                    }
                    String orchUrl = parse(resp.body).getString("orchUrl");
                    JSONObject body = new JSONObject();
                    body.put("customerId", customerId);
                    body.put("username", username);
                    body.put("phoneNumber", phoneNumber);
                    resp = post(orchPath(orchUrl, "resetpass/check"), body, null);
                    if (resp.code != 200) {
                        sendMsg(handler, resp.code, errText(resp), type, null);
                        return;
                    }
                    // On success, the orchestrator URL and smsId go back in the bundle for the
                    // later querySMS and resetPassword calls.
                    Bundle extra = new Bundle();
                    extra.putString("url", orchUrl);
                    extra.putString("smsId", parse(resp.body).optString("smsId", ""));
                    sendMsg(handler, 200, "", type, extra);
                } catch (IOException | JSONException | ClassCastException e) {
                    LogUtil.e("reset check user: " + e.getMessage());
                    sendMsg(handler, failStatus(e), "", type, null);
                }
            }
        });
    }

    public void resetPassword(final String url, final String phoneNumber, final String customerId, final String username,
                              final String newPassword, final String code, final Handler handler) {
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // assign is needed here only for the publicKey that encrypts the new password.
                    // The request itself goes to a path derived from the caller's url.
                    Resp resp = assign(customerId);
                    if (resp.code != 200) {
                        sendMsg(handler, resp.code, errText(resp), "RESET_PASSWORD", null);
                        return;
                    }
                    JSONObject body = new JSONObject();
                    body.put("customerId", customerId);
                    body.put("username", username);
                    body.put("phoneNumber", phoneNumber);
                    body.put("code", code);
                    body.put("newPassword", RSAUtil.encrypt(newPassword, parse(resp.body).getString("publicKey")));
                    resp = post(orchPath(url, "resetpass/reset"), body, null);
                    sendMsg(handler, resp.code, resp.code == 200 ? "" : errText(resp), "RESET_PASSWORD", null);
                } catch (IOException | JSONException | ClassCastException e) {
                    LogUtil.e("reset password: " + e.getMessage());
                    sendMsg(handler, failStatus(e), "", "RESET_PASSWORD", null);
                }
            }
        });
    }

    private static Integer optInteger(JSONObject json, String key) throws JSONException {
        // Returns null for a missing key or a JSON null. A value that cannot be read as an int
        // throws JSONException.
        return json.has(key) && !json.isNull(key) ? json.getInt(key) : null;
    }

    private static String optStr(JSONObject json, String key) throws JSONException {
        return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
    }

    /**
     * Queues a POST of appVersion and sn with the token. On non-200 only the code and raw body are
     * passed on. On 200 the parsed fields are passed on, with absent ones as null, and innerCPE
     * defaults to false.
     */
    public void connectOrch(final String url, final String token, final String appVersion, final DoWithConnResult cb) {
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("appVersion", appVersion);
                    body.put("sn", DeviceUtil.getSn(context));
                    Resp resp = post(url, body, token);
                    if (resp.code != 200) {
                        cb.doWithConnResult(resp.code, null, null, null, null, resp.body, null, null, null, null, null,
                                null, null, false);
                        return;
                    }
                    JSONObject j = parse(resp.body);
                    cb.doWithConnResult(0, optInteger(j, "customerId"), optStr(j, "activeCom"), optInteger(j, "cpeId"),
                            optInteger(j, "orchId"), resp.body, optStr(j, "filterConfigUrl"), optStr(j, "heartbeatUrl"),
                            optInteger(j, "heartRate"), optStr(j, "filterVersion"), optInteger(j, "filterRevision"),
                            optStr(j, "virtualSn"), j.optJSONArray("backupGatewayList"), j.optBoolean("innerCPE", false));
                } catch (IOException | JSONException | ClassCastException e) {
                    LogUtil.e("connect: " + e.getMessage());
                    cb.doWithConnResult(failStatus(e), null, null, null, null, "", null, null, null, null, null, null,
                            null, false);
                }
            }
        });
    }

    public void GetAndUpdateFilterConfig(final String url, final DoWithFilterResult cb) {
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The GET uses the stored TOKEN. Any status code, and its body, is passed to
                    // cb unchanged.
                    Resp resp = execute(new HttpGet(url), PreferenceUtil.getValue("TOKEN", ""));
                    cb.doWithFilterResult(resp.code, resp.body, url);
                } catch (IOException e) {
                    LogUtil.e("filter: " + e.getMessage());
                    // A network failure passes a null body.
                    cb.doWithFilterResult(failStatus(e), null, url);
                }
            }
        });
    }

    public void disconnt(final String url, final int customerId, final String token, final DoWithLogResult cb) {
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("customerId", customerId);
                    Resp resp = post(url, body, token);
                    // With cb null, a 401 falls to the next branch and is only logged.
                    if (resp.code == 401 && cb != null) {
                        tokenRefused(resp.body, cb);
                    } else if (resp.code != 200) {
                        LogUtil.e("disconnect: " + resp.code + " " + resp.body);
                    }
                } catch (IOException | JSONException e) {
                    LogUtil.e("disconnect: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends an empty JSON object with the token. The callback always runs on the main looper,
     * whether the request worked or not, and carries tokenInvalid through unchanged.
     */
    public void logout(final String url, final String token, final DoWithLogoutResult cb, final boolean tokenInvalid) {
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Resp resp = post(url, new JSONObject(), token);
                    if (resp.code != 200) {
                        LogUtil.d("signout: " + resp.code);
                    }
                } catch (IOException e) {
                    LogUtil.e("signout: " + e.getMessage());
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cb.doWithLogoutResult(tokenInvalid);
                    }
                });
            }
        });
    }

    public void autoUpgrade(final String customerId, final String currentVersion, final String authUrl,
                            final DoWithUpgradeResult cb) {
        // The path is computed on the caller's thread, and the same path is reported on both
        // success and failure.
        final String apkPath = context.getExternalFilesDir(null) + "/download.apk";
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("customerId", customerId);
                    body.put("currentVersion", currentVersion);
                    Resp resp = post(orchPath(authUrl, "upgrade"), body, null);
                    if (resp.code == 200) {
                        JSONObject j = parse(resp.body);
                        upgradeUrl = j.getString("downloadUrl");
                        // A missing updateInterval is stored as "0", and the current time is
                        // recorded alongside it.
                        PreferenceUtil.setValue("UPDATE_INTERVAL", String.valueOf(j.optInt("updateInterval", 0)));
                        PreferenceUtil.setValue("LAST_TIME_STAMP", String.valueOf(System.currentTimeMillis()));
                        cb.showDlg(j.optBoolean("forceUpgrade", false), j.optString("description", ""),
                                j.getString("newVersion"), apkPath, true);
                        return;
                    }
                    LogUtil.e("upgrade: " + resp.code + " " + resp.body);
                } catch (IOException | JSONException | ClassCastException e) {
                    LogUtil.e("upgrade: " + e.getMessage());
                }
                // Reached on any non-200 answer or exception. The last argument false tells the
                // dialog that no upgrade was found.
                cb.showDlg(false, "", "", apkPath, false);
            }
        });
    }
}
