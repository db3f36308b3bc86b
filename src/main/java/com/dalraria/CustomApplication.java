/*
 * Sets up the preference and log helpers as the process starts. It also offers a separate static
 * call that starts crash reporting later, but only once a manifest app id is found.
 */
package com.dalraria;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;
import com.tencent.bugly.crashreport.CrashReport;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity's onCreate, so activities can call these helpers from their
        // first line.
        PreferenceUtil.init(this);
        LogUtil.init(this);
    }

    /**
     * Starts crash reporting once the user is past the privacy screen. The app id comes from the
     * manifest's BUGLY_APPID meta-data; without it nothing starts.
     */
    public static void initBugly(Context context) {
        String appId = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get("BUGLY_APPID");
                if (value != null) {
                    // String.valueOf also covers a numeric meta-data value, which the manifest
                    // parser stores as an Integer rather than a String.
                    appId = String.valueOf(value);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e.getMessage());
        }
        if (appId == null || appId.isEmpty()) {
            LogUtil.d("Bugly: no BUGLY_APPID in the manifest, crash reporting not started");
            return;
        }
        CrashReport.initCrashReport(context);
    }
}
