package com.dalraria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalraria.enums.MessageValue;
import com.dalraria.enums.NetworkType;
import com.dalraria.thread.AgentRunable;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.DnsServersDetector;
import com.dalraria.util.LogUtil;
import com.dalraria.util.NetworkUtil;

/**
 * Registered by RttService while the agent runs. A move to another network type asks for a
 * reconnect; otherwise the agent gets the network's DNS servers again, and its MTU when that
 * changed. The agent calls block for seconds, so they run on a thread of their own.
 */
public class NetChangeReceiver extends BroadcastReceiver {
    private final AgentRunable agentRunable;
    /**
     * The type before the change; at the first change NetworkUtil's cache, which holds the type
     * the tunnel came up on.
     */
    private NetworkType lastType;

    public NetChangeReceiver(AgentRunable agentRunable) {
        this.agentRunable = agentRunable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        NetworkType previous = lastType != null ? lastType : NetworkUtil.getCachedNetworkType(appContext);
        NetworkType current = NetworkUtil.getNetworkType(appContext);
        // No network at all: wait for the next one and compare with the type before the loss.
        if (NetworkType.NONE.equals(current)) {
            lastType = previous;
            return;
        }
        lastType = current;
        // The sticky broadcast delivered at registration only tells the starting network.
        if (isInitialStickyBroadcast()) {
            return;
        }
        LogUtil.i(appContext.getString(R.string.net_change_type, String.valueOf(previous), String.valueOf(current)));
        if (!current.equals(previous)) {
            agentRunable.sendMessage(MessageValue.RECONNECT);
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String[] servers = DnsServersDetector.getServers(appContext);
                StringBuilder dns = new StringBuilder();
                for (String server : servers) {
                    if (dns.length() > 0) {
                        dns.append(",");
                    }
                    dns.append(server);
                }
                if (!agentRunable.resetDNS(appContext, dns.toString())) {
                    LogUtil.e(appContext.getString(R.string.error_3024_reset_dns));
                    agentRunable.sendMessage(MessageValue.RESET_DNS_FAIL);
                    return;
                }
                int mtu = DeviceUtil.getMtu(appContext, true);
                if (mtu != agentRunable.getMtu()) {
                    agentRunable.resetMTU(appContext, mtu);
                }
            }
        });
        thread.setName("netChange");
        thread.start();
    }
}
