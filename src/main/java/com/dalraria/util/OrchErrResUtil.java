/*
 * Turns server error replies into display text of the form "code message", looking the message up
 * in per-language tables held in static maps. loadRes fills the tables once, from preferences when
 * a version and content were saved, otherwise by asking the server where to download them.
 * getOrchErrContent also downloads a newer table set when an error reply advertises one.
 * UpdateMemoryRes is the only parser that fills the maps; only its success sets version and, after
 * a download, saves the content.
 */
package com.dalraria.util;

import android.content.Context;

import com.dalraria.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrchErrResUtil {
    /**
     * Chinese text for the zh_CN locale and text for all other locales, keyed by error code; both
     * are refilled together.
     */
    private static Map<Integer, String> mapCn = new HashMap<>();
    private static Map<Integer, String> mapEn = new HashMap<>();
    /**
     * Version of the loaded tables, null until one parses; compared with the server's
     * errorResourceVersion to skip downloads.
     */
    private static String version;

    /**
     * Acts only while version is unset or a map is empty. Saved content is used only if both
     * preference values are non-empty; otherwise the HTTP path runs on the calling thread. A
     * failed parse does not set version, so while it stays unset the next call tries again.
     */
    public static void loadRes(String authUrl, String originUrl, Context context) {
        if (version == null || version.isEmpty() || mapCn.size() == 0 || mapEn.size() == 0) {
            String value = PreferenceUtil.getValue("ORCH_RES_VERSION",
                    "");
            String content = PreferenceUtil.getValue("ORCH_RES_CONTENT", "");

            if (!value.isEmpty() && !content.isEmpty()) {
                if (UpdateMemoryRes(content)) {
                    version = value;
                }
            } else {
                UpdateResFromOrch(authUrl, originUrl, context);
            }
        }
    }

    /**
     * Returns "" for null or empty input or when code cannot be read; if parsing fails after code
     * was read, that code is still looked up.
     */
    public static String getOrchErrContent(String content, Context context) {
        String res = "";

        if (content == null || content.isEmpty()) {
            return res;
        }

        int code = -1;
        String errMsg = "";
        JSONObject parameters = null;
        try {
            JSONTokener jsonParser = new JSONTokener(content);
            JSONObject jsonBody = (JSONObject) jsonParser.nextValue();

            code = jsonBody.getInt("code");
            errMsg = jsonBody.getString("message");
            if (jsonBody.has("parameters") && !jsonBody
                    .get("parameters").toString().equals("null")) {
                parameters = jsonBody.getJSONObject("parameters");
                if (parameters.has("errorResourceVersion") && parameters
                        .has("errorResourceDownloadUrl")) {
                    String resVersion = parameters
                            .getString("errorResourceVersion");
                    String resDownLoadUrl = parameters
                            .getString("errorResourceDownloadUrl");

                    // Downloads only when the advertised version differs from the loaded one or a
                    // table is empty, and a download URL is given.
                    if (resVersion.equals(version) && mapEn != null
                            && mapEn.size() != 0 && mapCn != null
                            && mapCn.size() != 0) {
                        // resources are already up to date
                    } else if (!resDownLoadUrl.isEmpty()) {
                        DownloadAndUpdateRes(parameters.toString(), context);
                    }
                }
            }
        } catch (JSONException | ClassCastException e) {
            LogUtil.e(e.getMessage() + content);
        }

        // For 1999 the text is cut at its first period, so message "Busy. Retry later" gives "1999
        // Busy".
        if (code == 1007) {
            res = context.getString(R.string.orch1007);
        } else if (code == 1999) {
            res = "1999" + " " + errMsg;

            final int index = res.indexOf('.');
            if (index != -1) {
                res = res.substring(0, index);
            }
        }

        // Chinese text needs language zh and country CN; otherwise, or when mapCn lacks the code,
        // mapEn is tried, and failing both the server's message is kept.
        if (code != -1 && res.isEmpty()) {
            String lang = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            if ("zh".equals(lang) && "CN".equals(country) && mapCn != null
                    && mapCn.containsKey(code)) {
                errMsg = mapCn.get(code);
            } else if (mapEn != null && mapEn.containsKey(code)) {
                errMsg = mapEn.get(code);
            }

            // Every "30" in the text becomes the duration, so "wait 30 minutes" with duration 5
            // reads "wait 5 minutes".
            if (code == 1019 && parameters != null
                    && parameters.has("duration")) {
                try {
                    int duration = parameters.getInt("duration");
                    errMsg = errMsg.replace("30", "" + duration);
                } catch (JSONException e) {
                    LogUtil.e(e.getMessage() + content);
                }
            }

            res = code + " " + errMsg;
        }
        return res;
    }

    /**
     * Makes no request when either key is missing or empty or that version is already loaded.
     */
    private static void DownloadAndUpdateRes(String content, Context context) {
        if (content == null) {
            return;
        }

        try {
            JSONTokener jsonParser = new JSONTokener(content);
            JSONObject jsonBody = (JSONObject) jsonParser.nextValue();

            String resVersion = "";
            if (jsonBody.has("errorResourceVersion")) {
                resVersion = jsonBody.getString("errorResourceVersion");
            }
            String resDownLoadUrl = "";
            if (jsonBody.has("errorResourceDownloadUrl")) {
                resDownLoadUrl = jsonBody
                        .getString("errorResourceDownloadUrl");
            }
            if (resVersion.isEmpty()) {
                return;
            }
            if (resDownLoadUrl.isEmpty()) {
                return;
            }
            if (resVersion.equals(version)) {
                return;
            }

            // Only a 200 body is parsed, and it is saved and version updated only if
            // UpdateMemoryRes accepts it; the maps are already cleared by then. The finally shuts
            // the client down on every path.
            HttpGet request = new HttpGet(resDownLoadUrl);
            HttpClient httpClient = new DefaultHttpClient();
            try {
                final HttpResponse httpResponse = httpClient.execute(request);

                // Success
                if (httpResponse.getStatusLine()
                        .getStatusCode() == 200) {
                    final HttpEntity httpEntity = httpResponse.getEntity();
                    final String res = EntityUtils.toString(httpEntity, "UTF-8");

                    if (UpdateMemoryRes(res)) {
                        SaveResToLocal(res, resVersion);
                        version = resVersion;
                    }
                }
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        } catch (final IOException e) {
            LogUtil.e(context.getResources().getString(R.string.download_orch_res)
                    + e.getMessage());
        } catch (JSONException | ClassCastException e) {
            LogUtil.e(context.getResources().getString(R.string.download_orch_res)
                    + e.getMessage() + content);
        }
    }

    private static void SaveResToLocal(String res, String version) {
        PreferenceUtil.setValue("ORCH_RES_VERSION", version);
        PreferenceUtil.setValue("ORCH_RES_CONTENT", res);
    }

    /**
     * Each top-level value must be an object, else parsing throws and false is returned after the
     * maps were cleared. Entries lacking error_Code, error_Desc, en or cn are skipped, blank text
     * is not stored, and a repeated code keeps the last one read.
     */
    private static boolean UpdateMemoryRes(String content) {
        if (mapCn == null) {
            mapCn = new HashMap<>();
        }

        if (mapEn == null) {
            mapEn = new HashMap<>();
        }

        mapCn.clear();
        mapEn.clear();

        try {
            JSONTokener jsonParser = new JSONTokener(content);
            JSONObject jsonBody = (JSONObject) jsonParser.nextValue();

            Iterator<String> keys = jsonBody.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject jsonEach = jsonBody.getJSONObject(key);

                if (jsonEach.has("error_Code")
                        && jsonEach.has("error_Desc")) {
                    Integer code = jsonEach.getInt("error_Code");
                    JSONObject desc = jsonEach
                            .getJSONObject("error_Desc");
                    if (desc.has("en")
                            && desc.has("cn")) {
                        String cn = desc.getString("cn");
                        String en = desc.getString("en");

                        cn = cn.trim();
                        en = en.trim();

                        if (!en.isEmpty()) {
                            mapEn.put(code, en);
                        }

                        if (!cn.isEmpty()) {
                            mapCn.put(code, cn);
                        }
                    }
                }
            }
            return true;
        } catch (JSONException | ClassCastException e) {
            LogUtil.e(e.getMessage() + content);
            return false;
        }
    }

    /**
     * originUrl is cut before its first "/api", given a trailing slash and joined with authUrl, so
     * "h/api/v2" and "r" give "h/r". The body of a 200 reply to the empty POST is handed to
     * DownloadAndUpdateRes.
     */
    private static void UpdateResFromOrch(String authUrl, String originUrl, Context context) {
        String url = originUrl;
        final int apiIndex = url.indexOf("/api");
        if (apiIndex != -1) {
            url = url.substring(0, apiIndex);
        }

        if (!url.endsWith("/")) {
            url += "/";
        }

        url += authUrl;

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(url);

        try {
            postRequest.setEntity(new StringEntity(""));
            HttpResponse response = httpClient.execute(postRequest);

            // Success
            if (response.getStatusLine()
                    .getStatusCode() == 200) {
                String data = EntityUtils.toString(response.getEntity());
                DownloadAndUpdateRes(data, context);
            }
        } catch (IOException e) {
            LogUtil.e(context.getResources().getString(R.string.download_orch_res)
                    + e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
