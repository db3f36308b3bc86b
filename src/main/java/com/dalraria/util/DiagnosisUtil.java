/*
 * Runs a two-step check on a new thread. The first step asks ConnectivityManager whether the
 * active network is connected. The second step POSTs the log text to an "uploadlog" path built
 * from the stored AUTHURL, sending the stored TOKEN. The outcome of each step is logged, and both
 * results are passed back through the callback.
 */
package com.dalraria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalraria.R;
import com.dalraria.interfaces.DoWithLogResult;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Network diagnosis: checks the active network, then reaches the orchestrator by uploading the
 * log file to it. A failed upload leaves DIAGNOSIS_FAIL at "1" so MainActivity retries it later.
 */
public class DiagnosisUtil {
    /**
     * Runs on a new thread; cb is called from that thread. orchAsked is true when the orchestrator
     * requested the log through the heartbeat.
     */
    public static void doDiagnosis(final Context context, final boolean orchAsked, final DoWithLogResult cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(context.getString(orchAsked ? R.string.diagnosis_orch_asked : R.string.diagnosis_start));
                boolean networkOk = false;
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    // No active network gives a null info, so networkOk stays false.
                    networkOk = info != null && info.isConnected();
                }
                LogUtil.i(context.getString(networkOk ? R.string.check_network_ok : R.string.check_network_fail));

                boolean orchOk = false;
                boolean uploaded = false;
                String authUrl = PreferenceUtil.getValue("AUTHURL", "");
                String token = PreferenceUtil.getValue("TOKEN", "");
                int lastIndex = authUrl.lastIndexOf("/");
                if (lastIndex != -1) {
                    try {
                        HttpPost post = new HttpPost(authUrl.substring(0, lastIndex) + "/uploadlog");
                        post.setEntity(new StringEntity(LogUtil.readLog(), "UTF-8"));
                        HttpClient.Resp resp = new HttpClient(context).execute(post, token);
                        // Any answer means the orchestrator is reachable.
                        orchOk = true;
                        if (resp.code == 200) {
                            uploaded = true;
                        } else {
                            LogUtil.e(context.getString(R.string.upload_log_fail) + resp.code + " " + resp.body);
                            // When cb is null, a 401 is only logged. Otherwise it is passed to
                            // tokenRefused, which picks a password change or a logout.
                            if (resp.code == 401 && cb != null) {
                                HttpClient.tokenRefused(resp.body, cb);
                            }
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        LogUtil.e(context.getString(R.string.upload_log_fail) + e.getMessage());
                    }
                }
                LogUtil.i(context.getString(orchOk ? R.string.check_orch_ok : R.string.check_orch_fail));
                if (uploaded) {
                    LogUtil.i(context.getString(R.string.upload_log_ok));
                }
                // Writing "" clears the flag; only a 200 counts as uploaded.
                PreferenceUtil.setValue("DIAGNOSIS_FAIL", uploaded ? "" : "1");
                if (cb != null) {
                    cb.doShowDiagnosisResult(networkOk, orchOk);
                }
            }
        }).start();
    }
}
