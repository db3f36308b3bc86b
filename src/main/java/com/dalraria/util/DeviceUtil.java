package com.dalraria.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtil {
    private static final int DEFAULT_MTU = 1400;

    /**
     * The device's ANDROID_ID in upper case; where there is none, a random id kept in the app's
     * own preferences, so the value stays the same across runs.
     */
    @SuppressLint("HardwareIds")
    public static String getSn(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            id = sp.getString("sn", "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                sp.edit().putString("sn", id).commit();
            }
        }
        return id.toUpperCase(Locale.US);
    }

    /**
     * The MTU of the network under the VPN (the agent's tunnel rides on that one). Taken from
     * LinkProperties, else from the interface; 1400 when neither knows.
     */
    public static int getMtu(Context context, boolean underlying) {
        LinkProperties lp = getLinkProperties(context);
        if (lp == null) {
            return DEFAULT_MTU;
        }
        int mtu = Build.VERSION.SDK_INT >= 29 ? lp.getMtu() : 0;
        if (mtu <= 0 && lp.getInterfaceName() != null) {
            try {
                NetworkInterface nif = NetworkInterface.getByName(lp.getInterfaceName());
                if (nif != null) {
                    mtu = nif.getMTU();
                }
            } catch (Exception e) {
                LogUtil.e(e.getMessage());
            }
        }
        return mtu > 0 ? mtu : DEFAULT_MTU;
    }

    /**
     * The IPv4 address of the active network, else of the first interface that is up and not
     * loopback or tun; "" if there is none.
     */
    public static String getCurrentIp(Context context) {
        LinkProperties lp = getLinkProperties(context);
        if (lp != null) {
            for (LinkAddress linkAddress : lp.getLinkAddresses()) {
                if (linkAddress.getAddress() instanceof Inet4Address) {
                    return linkAddress.getAddress().getHostAddress();
                }
            }
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback() || nif.getName().startsWith("tun")) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
        return "";
    }

    static LinkProperties getLinkProperties(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        Network network = NetworkUtil.getUnderlyingNetwork(cm);
        return network == null ? null : cm.getLinkProperties(network);
    }
}
