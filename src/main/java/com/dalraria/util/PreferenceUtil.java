/*
 * Keeps app settings as strings in one private SharedPreferences file, passing every stored value
 * through AesUtil.encrypt and every read through AesUtil.decrypt. On API 22 and below key names
 * are stored as given, on later versions they are encrypted too, and reads, writes and removals
 * all apply the same rule. init must run first: until then reads return their defaults and writes
 * do nothing.
 */
package com.dalraria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class PreferenceUtil {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("APXRTT", Context.MODE_PRIVATE);
    }

    /**
     * Returns ten entries filled with their defaults, or an empty map before init; FIRSTRUNNING
     * defaults to "1" and the interval and timestamp to "0".
     */
    public static Map<String, String> loadFromPreference() {
        Map<String, String> map = new HashMap<String, String>(3);
        if (preferences != null) {
            map.put("USERNAME", getValue("USERNAME", ""));
            map.put("PASSWORD", getValue("PASSWORD", ""));
            map.put("CUSTOMERID", getValue("CUSTOMERID", ""));
            map.put("AUTHURL", getValue("AUTHURL", ""));
            map.put("UPDATE_INTERVAL",
                    getValue("UPDATE_INTERVAL", "0"));
            map.put("LAST_TIME_STAMP", getValue("LAST_TIME_STAMP", "0"));
            map.put("FIRSTRUNNING", getValue("FIRSTRUNNING", "1"));
            map.put("TOKEN",
                    getValue("TOKEN", ""));
            map.put("SN",
                    getValue("SN", ""));
            map.put("THIRD_PARTY_USER",
                    getValue("THIRD_PARTY_USER", ""));
        }
        return map;
    }

    public static void saveToPreference(Map<String, String> map) {
        if (preferences != null && map != null) {
            SharedPreferences.Editor ed = preferences.edit();
            // Uses the same key rule as setValue, and one commit writes the whole map at once.
            if (Build.VERSION.SDK_INT <= 22) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    ed.putString(entry.getKey(), AesUtil.encrypt(entry.getValue()));
                }
            } else {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    ed.putString(AesUtil.encrypt(entry.getKey()), AesUtil.encrypt(entry.getValue()));
                }
            }
            ed.commit();
        }
    }

    /**
     * Uses preferences without a null check, so it needs init. Removing OTPTOKEN also makes
     * IsOtpLogin return false afterwards.
     */
    public static void clearPasswordAndUrl() {
        SharedPreferences.Editor ed = preferences.edit();
        if (Build.VERSION.SDK_INT <= 22) {
            ed.remove("PASSWORD");
            ed.remove("AUTHURL");
            ed.remove("TOKEN");
            ed.remove("OTPTOKEN");
        } else {
            ed.remove(AesUtil.encrypt("PASSWORD"));
            ed.remove(AesUtil.encrypt("AUTHURL"));
            ed.remove(AesUtil.encrypt("TOKEN"));
            ed.remove(AesUtil.encrypt("OTPTOKEN"));
        }
        ed.commit();
    }

    public static boolean IsFirstRunning() {
        return "1".equals(getValue("FIRSTRUNNING", "1"));
    }

    public static boolean IsAcceptPolicy() {
        return "1".equals(getValue("ACCEPTPOLICY", "0"));
    }

    public static boolean IsOuterAuth() {
        return "1".equals(getValue("OUTERAUTH", "0"));
    }

    public static boolean IsOtpLogin() {
        return "1".equals(getValue("OTPTOKEN", "0"));
    }

    public static void clearFirstRunning() {
        setValue("FIRSTRUNNING", "0");
    }

    /**
     * The encrypted-key lookup needs AesUtil.encrypt to give the same string for the same name
     * each time; otherwise stored values are not found and the default is returned.
     */
    public static String getValue(String key, String defValue) {
        if (preferences != null) {
            if (Build.VERSION.SDK_INT <= 22) {
                if (preferences.contains(key)) {
                    return AesUtil.decrypt(preferences.getString(key, defValue));
                } else {
                    return defValue;
                }
            } else {
                if (preferences.contains(AesUtil.encrypt(key))) {
                    return AesUtil.decrypt(preferences.getString(AesUtil.encrypt(key), defValue));
                }
            }
        }
        return defValue;
    }

    /**
     * commit writes synchronously before returning.
     */
    public static void setValue(String key, String value) {
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (Build.VERSION.SDK_INT <= 22) {
                ed.putString(key, AesUtil.encrypt(value));
            } else {
                ed.putString(AesUtil.encrypt(key), AesUtil.encrypt(value));
            }
            ed.commit();
        }
    }
}
