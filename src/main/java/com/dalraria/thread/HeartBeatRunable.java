/*
 * Polls a heartbeat URL in a loop and turns the replies into Handler messages for the service. run
 * posts the stored token and the device serial as headers every heartInterval seconds. A 401 code
 * in the body raises an invalid-token message, and a 200 reply can start a diagnosis and carry
 * disconnect actions. In inner CPE mode, repeated network or parse failures raise a timeout and a
 * disconnection status. The static disable401 flag, shared by all instances, mutes the 401
 * messages and is cleared when run starts; the loop is left through an interrupt during its sleep.
 */
package com.dalraria.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalraria.R;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.interfaces.DoWithLogResult;
import com.dalraria.service.ServiceCallback;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.DiagnosisUtil;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HeartBeatRunable implements Runnable {
    private final String heartUrl;
    /**
     * Seconds between beats, read once from the callback at construction; the URL and token are
     * likewise fixed for the life of this instance.
     */
    private final int heartInterval;
    private final String token;
    private final Context context;
    /**
     * Static, so setDisable401 affects the loop of every instance; each call to run resets it to
     * false.
     */
    private static volatile boolean disable401 = false;
    private final ServiceCallback serviceCallback;

    public HeartBeatRunable(ServiceCallback serviceCallback, Context context) {
        this.serviceCallback = serviceCallback;
        this.heartUrl = serviceCallback.getHeartUrl();
        this.heartInterval = serviceCallback.getHeartInterval();
        this.context = context;
        this.token = PreferenceUtil.getValue("TOKEN","");
    }

    public void run() {
        disable401 = false;
        // Counts consecutive failed beats: I/O, DNS or parse errors add one, a 200 reply resets
        // it, and other HTTP codes leave it unchanged.
        int failTimes = 0;
        HttpClient httpClient = new DefaultHttpClient();
        // Timeouts let a stalled beat fail and be counted, and let an interrupt end the loop.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
        // One request object is reused for every beat; it carries no body, only the two headers.
        HttpPost post = new HttpPost(heartUrl);
        post.addHeader("X-LW-AUTH-HEADER", token);
        post.addHeader("sn", DeviceUtil.getSn(context));
        String respContent = "";
        while (true) {
            try {
                HttpResponse httpResp = httpClient.execute(post);
                HttpEntity httpEntity = null;
                int httpCode = httpResp.getStatusLine().getStatusCode();
                httpEntity = httpResp.getEntity();
                // A non-200 reply is parsed as a JSON object; a body that isn't an object throws
                // ClassCastException and is counted as a failure.
                if (httpCode != 200) {
                    respContent = EntityUtils.toString(httpResp.getEntity());
                    JSONTokener parser = new JSONTokener(respContent);
                    JSONObject jobj = (JSONObject) parser.nextValue();
                    int code = 0;
                    if (jobj.has("code")) {
                        code = jobj.getInt("code");
                    }
                    // Only a body code of 401 acts, and a missing code counts as 0. A body
                    // mentioning password selects the change-password message instead of the plain
                    // invalid-token one, and both are skipped while disable401 is set.
                    if (code == 401) {
                        if (respContent.contains("password")) {
                            if (!disable401) {
                                sendMessage(MessageValue.INVALID_TOKEN_CHANGE_PASSWORD);
                            }
                        } else {
                            if (!disable401) {
                                sendMessage(MessageValue.INVALID_TOKEN);
                            }
                        }
                    }
                    LogUtil.d(respContent);
                } else {
                    failTimes = 0;
                    // The first orch-logfile header equal to true starts one diagnosis, whose
                    // callbacks forward token problems as the same messages the 401 path sends;
                    // later headers are skipped.
                    for (Header header : httpResp.getHeaders("orch-logfile")) {
                        if ("true".equals(header.getValue())) {
                            LogUtil.i(context.getString(R.string.rec_orch_diag));
                            DiagnosisUtil.doDiagnosis(context, true, new DoWithLogResult() {
                                public void doCreateChangePassDlg() {
                                    sendMessage(MessageValue.INVALID_TOKEN_CHANGE_PASSWORD);
                                }

                                public void doLogoutForTokenInvalid() {
                                    sendMessage(MessageValue.INVALID_TOKEN);
                                }
                            });
                            break;
                        }
                    }
                    respContent = EntityUtils.toString(httpEntity);
                    JSONTokener parser = new JSONTokener(respContent);
                    JSONObject jobj = (JSONObject) parser.nextValue();
                    // Scans actionDataList in order and posts HEART_BEAT_DISCONNECT for the first
                    // entry whose action is 1; entries without an action count as 0 and are passed
                    // over. Beating continues afterwards.
                    if (jobj.has("actionDataList")) {
                        JSONArray jsonArray = jobj.getJSONArray("actionDataList");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                parser = new JSONTokener(jsonArray.get(i).toString());
                                jobj = (JSONObject) parser.nextValue();
                                int code = 0;
                                if (jobj.has("action")) {
                                    code = jobj.getInt("action");
                                }
                                if (code == 1) {
                                    sendMessage(MessageValue.HEART_BEAT_DISCONNECT);
                                    break;
                                }
                            }
                        }
                    }
                    failTimes = 0;
                }
            } catch (UnknownHostException e) {
                failTimes++;
                LogUtil.d(context.getString(R.string.heartbeat_exception) + context.getString(R.string.error_3018_cannot_resolve));
            } catch (IOException e) {
                failTimes++;
                LogUtil.d(context.getString(R.string.heartbeat_exception) + e.getMessage());
            } catch (ClassCastException | JSONException e) {
                failTimes++;
                LogUtil.d(context.getString(R.string.heartbeat_exception) + respContent + e.getMessage());
            }
            // Fires on the sixth consecutive failure. failTimes isn't reset here, so every further
            // failure in a row resends the timeout and disconnection status; outside inner CPE
            // mode failures are only counted.
            if (failTimes > 5) {
                if (serviceCallback.isInnerCPEMode()) {
                    LogUtil.e(context.getString(R.string.heart_timeout));
                    sendMessage(MessageValue.HEART_BEAT_TIMEOUT);
                    setStatus(ConnStatus.DISCONNECTION);
                }
            }
            try {
                // heartInterval is in seconds; e.g. 30 waits 30000 ms between the end of one beat
                // and the start of the next.
                Thread.sleep(this.heartInterval * 1000);
            } catch (InterruptedException e) {
                LogUtil.i(context.getString(R.string.heartbeat_exit));
                break;
            }
        }
        // Reached after an interrupt breaks the loop, and frees the client's connections.
        httpClient.getConnectionManager().shutdown();
    }

    public static void setDisable401(boolean disable) {
        disable401 = disable;
    }

    /**
     * Posts the enum's value as Message.what, and skips silently when the callback or its Handler
     * is null.
     */
    private void sendMessage(MessageValue messageValue) {
        if (serviceCallback != null) {
            Handler handler = serviceCallback.getHandler();
            if (handler != null) {
                Message message = new Message();
                message.what = messageValue.getValue();
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Sends a ConnStatus code as Message.what through the same Handler that sendMessage uses for
     * MessageValue codes.
     */
    private void setStatus(ConnStatus connStatus) {
        if (serviceCallback != null) {
            Handler handler = serviceCallback.getHandler();
            if (handler != null) {
                Message message = new Message();
                message.what = connStatus.getInt();
                handler.sendMessage(message);
            }
        }
    }
}
