/*
 * Parses the filter JSON into fields that the tunnel setup reads through getters. parseJsonToObj
 * builds every new value in locals and assigns them only after the whole parse has succeeded, so a
 * bad string returns false and leaves all five fields as they were.
 */
package com.dalraria.entity;

import com.dalraria.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The orchestrator's filter: which apps use the tunnel (included or excluded), which IP ranges
 * are routed into it, and whether it is the default gateway. A failed parse keeps the old values.
 */
public class FilterConfig {
    private String rawJson = "";
    private boolean include = false;
    private List<String> apps;
    private List<String> ipFilter;
    private boolean defaultGateway = false;

    public boolean parseJsonToObj(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            boolean newInclude = false;
            List<String> newApps = null;
            JSONObject appFilter = obj.optJSONObject("appFilter");
            if (appFilter != null) {
                // Only the exact mode string include turns inclusion on; a missing appFilter
                // object leaves exclusion with apps null.
                newInclude = "include".equals(appFilter.optString("mode", "exclude"));
                newApps = toList(appFilter.optJSONArray("apps"));
            }
            // A missing ipFilter gives null, not an empty list; the getters return the lists
            // themselves.
            List<String> newIpFilter = toList(obj.optJSONArray("ipFilter"));
            boolean newDefaultGateway = obj.optBoolean("defaultGateway", false);

            include = newInclude;
            apps = newApps;
            ipFilter = newIpFilter;
            defaultGateway = newDefaultGateway;
            rawJson = json;
            return true;
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
            return false;
        }
    }

    /**
     * Returns null for an absent array; a JSONException from any element propagates and fails the
     * whole parse.
     */
    private static List<String> toList(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public String getRawJson() {
        return rawJson;
    }

    public boolean isInclude() {
        return include;
    }

    public List<String> getApps() {
        return apps;
    }

    public List<String> getIpFilter() {
        return ipFilter;
    }

    public boolean isDefaultGateway() {
        return defaultGateway;
    }
}
