package com.dalraria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.dalraria.enums.MessageValue;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.LogUtil;

/**
 * In inner-CPE mode there is no VPN service to follow the network, so a change of the device
 * address asks MainActivity to reconnect.
 */
public class InnerCPENetChangeReceiver extends BroadcastReceiver {
    private final MainActivity mainActivity;
    private String ip;

    public InnerCPENetChangeReceiver(MainActivity mainActivity, String ip) {
        this.mainActivity = mainActivity;
        this.ip = ip;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String currentIp = DeviceUtil.getCurrentIp(context);
        if (currentIp == null ? ip == null : currentIp.equals(ip)) {
            return;
        }
        LogUtil.i(context.getString(R.string.ip_changed, ip, currentIp));
        // Remembered so further broadcasts for the same change do not queue more reconnects.
        ip = currentIp;
        Message message = new Message();
        message.what = MessageValue.RECONNECT.getValue();
        mainActivity.getHandler().sendMessage(message);
    }
}
