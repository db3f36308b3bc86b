package com.dalraria.util;

import android.content.Context;
import android.net.LinkProperties;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The DNS servers of the active network (the one under the VPN), from its LinkProperties; before that is known, the
 * system properties net.dns1 to net.dns4. Only IPv4 addresses are returned, in the network's order.
 */
public class DnsServersDetector {

    public static String[] getServers(Context context) {
        List<String> servers = new ArrayList<>();
        LinkProperties linkProperties = DeviceUtil.getLinkProperties(context);
        if (linkProperties != null) {
            for (InetAddress address : linkProperties.getDnsServers()) {
                String ip = address.getHostAddress();
                if (ip != null && ToolUtil.isIPAddress(ip) && !servers.contains(ip)) {
                    servers.add(ip);
                }
            }
        }
        if (servers.isEmpty()) {
            servers.addAll(getServersBySystemProperties());
        }
        return servers.toArray(new String[0]);
    }

    private static List<String> getServersBySystemProperties() {
        List<String> servers = new ArrayList<>();
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            for (int i = 1; i <= 4; i++) {
                String ip = (String) get.invoke(null, "net.dns" + i);
                if (ip != null && ToolUtil.isIPAddress(ip) && !servers.contains(ip)) {
                    servers.add(ip);
                }
            }
        } catch (Exception e) {
            LogUtil.e("DNS servers: " + e.getMessage());
        }
        return servers;
    }
}
