package com.dalraria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.dalraria.enums.NetworkType;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network type and VPN presence. The flow handler asks for the type on every report, so it is
 * cached: getNetworkType refreshes it, which happens when the tunnel comes up and on each network
 * change.
 */
public class NetworkUtil {
    private static volatile NetworkType cachedType;
    private static volatile Context appContext;

    /**
     * A tun or ppp interface that is up, or, where interfaces can't be listed, a network with the
     * VPN transport on the last context seen.
     */
    public static boolean isHasVPN() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = nif.getName();
                if (nif.isUp() && (name.startsWith("tun") || name.startsWith("ppp"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    public static NetworkType getCachedNetworkType(Context context) {
        NetworkType type = cachedType;
        if (type == null) {
            type = getNetworkType(context);
        }
        return type;
    }

    /**
     * The type of the active network, looking past the VPN to the network under it.
     */
    public static NetworkType getNetworkType(Context context) {
        appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        NetworkType type = NetworkType.NONE;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network network = getUnderlyingNetwork(cm);
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            if (caps != null) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    type = NetworkType.WIFI;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    type = NetworkType.MOBILE;
                } else {
                    type = NetworkType.OTHER;
                }
            }
        }
        cachedType = type;
        return type;
    }

    /**
     * The active network unless it is the VPN; then the first other network with internet access.
     */
    public static Network getUnderlyingNetwork(ConnectivityManager cm) {
        Network active = Build.VERSION.SDK_INT >= 23 ? cm.getActiveNetwork() : null;
        if (active != null && !isVpn(cm, active)) {
            return active;
        }
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return network;
            }
        }
        return null;
    }

    private static boolean isVpn(ConnectivityManager cm, Network network) {
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
