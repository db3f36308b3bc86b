/*
 * Runs the VPN as a foreground VpnService: creation posts a persistent notification, and init
 * starts a local-socket thread and an agent thread, builds an unstarted heartbeat thread and
 * listens for connectivity broadcasts. openTun builds the TUN interface from routes, DNS servers,
 * MTU and a per-app allow or deny list, aborting if the local-socket runnable has stopped. Status
 * changes reach the UI as Handler messages through the ServiceCallback. init must run before
 * openTun, which reads localSocketRunable, and closeLocalSocketAndProcess undoes what init set up.
 */
package com.dalraria.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.dalraria.MainActivity;
import com.dalraria.NetChangeReceiver;
import com.dalraria.R;
import com.dalraria.enums.ConnStatus;
import com.dalraria.thread.AgentRunable;
import com.dalraria.thread.HeartBeatRunable;
import com.dalraria.thread.LocalSocketRunable;
import com.dalraria.util.LogUtil;

import java.util.List;

public class RttService extends VpnService {

    private static final String CHANNEL_NAME = "SinnetCloud-WAN";
    private static final String NOTIFICATION_CHANNEL_ID = "com.dalraria";

    private AgentRunable agentRunable;
    /**
     * Created by init but started only by startHeatbeatThread; a Java thread can be started once,
     * so a second start for the same init throws IllegalThreadStateException.
     */
    private Thread heartThread;
    private LocalSocketRunable localSocketRunable;
    private NetChangeReceiver netChangeReceiver;
    /**
     * Set by setServiceCallback; while null, setStatus drops every status.
     */
    private ServiceCallback serviceCallback;
    private NotificationManager mNotificationManager;
    private LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Hands in-process clients the service object itself, so the binding side can call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        RttService getService() {
            return RttService.this;
        }

        // The last transaction code is treated as a revoke request
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // onBind returns this binder instead of VpnService's own, so the system's revoke
            // transaction arrives here; any other code falls through to the default Binder
            // handling.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before createNotification, because building the notification queries
        // this manager for the channel.
        this.mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        createNotification();
    }

    @Override
    public void onRevoke() {
        LogUtil.i(getString(R.string.revoke));
        // DISCONNECTING is posted to the UI before the base class handles the revoke.
        setStatus(ConnStatus.DISCONNECTING);
        super.onRevoke();
    }

    /**
     * Returns false as soon as the local socket fails to initialise, before the agent thread,
     * heartbeat thread or receiver exist; ServiceConnectionManager then reports DISCONNECTING.
     * Returns true once every piece is started or registered.
     */
    public boolean init(ServiceCallback callback) {
        LogUtil.i(getString(R.string.start_connect));
        localSocketRunable = new LocalSocketRunable(this, callback);
        if(localSocketRunable.initSocket()) {
            Thread localSocketThread = new Thread(localSocketRunable);
            localSocketThread.setName("localSocket");
            localSocketThread.start();
        } else {
            return false;
        }

        agentRunable = new AgentRunable(this, callback);
        Thread agentThread = new Thread(agentRunable);
        agentThread.setName("lightwanap");
        agentThread.start();

        // Only built here; the heartbeat runs after startHeatbeatThread is called.
        Runnable heartBeat = new HeartBeatRunable(callback, getApplicationContext());
        heartThread = new Thread(heartBeat);
        heartThread.setName("heartbeat");

        // The receiver is handed the agent runnable and is registered for the connectivity-change
        // broadcast action.
        this.netChangeReceiver = new NetChangeReceiver(agentRunable);
        registerReceiver(this.netChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        return true;
    }

    public void closeLocalSocketAndProcess()
    {
        if(localSocketRunable != null) {
            // The running flag is cleared before the socket closes, so an openTun loop still
            // adding routes returns null instead of finishing.
            localSocketRunable.setRunning(false);
            localSocketRunable.closeSocket();
        }

        if(agentRunable != null) {
            agentRunable.closeProcess();
        }

        unregisterReceiver(netChangeReceiver);

        stopHeatbeatThread();
    }

    public void startHeatbeatThread() {
        if (heartThread != null) {
            heartThread.start();
        }
    }

    public void stopHeatbeatThread() {
        if (heartThread != null) {
            // Interrupting only asks the heartbeat runnable to stop, and it has no effect on a
            // thread that was never started.
            heartThread.interrupt();
        }
    }

    private void createNotification() {
        // Entering the foreground in onCreate keeps the service in the foreground from the moment
        // it exists.
        startForeground(1907152476, prepareForeGroundNotification());
    }


    private Notification prepareForeGroundNotification() {
        // android 8.0的通知栏管理
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            // The channel is created once; later calls find it through getNotificationChannel and
            // skip this block.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        Intent nfIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
        NotificationCompat.Builder notificationBuilder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            // Before Android 8.0 the builder takes no channel ID.
            notificationBuilder = new NotificationCompat.Builder(this);

        }

        // The text is the app name followed by " is running"; auto-cancel is off, so tapping opens
        // MainActivity without dismissing the notice.
        notificationBuilder.setContentText(getString(R.string.app_name) + " is running")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setShowWhen(false)
                .setContentIntent(pendingIntent);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return notificationBuilder.build();
    }

    public void setServiceCallback(ServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
    }

    /**
     * The tunnel address is added as a /32 route. include selects whether allowedApp is an allow
     * list or a deny list. Returns null if the local socket stops while routes are added, or if
     * establish returns null or throws.
     */
    public ParcelFileDescriptor openTun(List<String> allowedApp, boolean include, List<String> dnsServers,
                                        Integer mtu, List<String> ipFilter, boolean defaultGw, String address) {

        Builder builder = new Builder();
        builder.setSession(CHANNEL_NAME);
        builder.addAddress(address, 32);


        if (defaultGw || ipFilter == null) {
            builder.addRoute("0.0.0.0", 0);
        } else {
            for (String ip : ipFilter) {
                // Checked for every entry, so a shutdown during a long filter list stops the build
                // early.
                if (!localSocketRunable.isRunning()) {
                    return null;
                } else {
                    if (ip.indexOf('/') != -1) {
                        String[] spliter = ip.split("/");
                        if (spliter.length == 2) {
                            int prefixLen = Integer.parseInt(spliter[1].trim());
                            if (prefixLen >= 0 && prefixLen <= 32) {
                                builder.addRoute(spliter[0].trim(), prefixLen);
                            }
                        }

                    } else {
                        builder.addRoute(ip.trim(), 32);
                    }

                }
            }

            // DNS servers get /32 routes only in filtered mode, because the default route already
            // covers them.
            if (dnsServers != null) {
                for (String ip : dnsServers) {
                    builder.addRoute(ip, 32);
                }
            }
        }

        if (mtu != null) {
            builder.setMtu(mtu);
        }

        // DNS servers are set in both routing modes.
        if (dnsServers != null) {
            for (String addr : dnsServers) {
                builder.addDnsServer(addr);
                LogUtil.i(getString(R.string.dns_is) + addr);
            }
        }

        // The include flag ensures only one of the allow or deny methods is used on this Builder.
        // A package that is not installed is logged and skipped, and the remaining packages are
        // still added.
        if (include && allowedApp != null) {
            for (String packageName : allowedApp) {
                try {
                    builder.addAllowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException ex) {
                    LogUtil.e(getString(R.string.allow_package) + packageName + " " + ex.getMessage());
                }
            }
        }

        if (!include && allowedApp != null) {
            for (String packageName : allowedApp) {
                try {
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException ex) {
                    LogUtil.e(getString(R.string.disallow_package) + packageName + " " + ex.getMessage());
                }
            }
        }
        writeFilterLog(include, allowedApp, ipFilter, defaultGw);
        try {
            // establish returns null when the app has not been prepared for VPN use; that case and
            // any thrown exception are both logged.
            ParcelFileDescriptor pfd = builder.establish();
            if (pfd == null) {
                LogUtil.e(getString(R.string.can_not_establish_tun));
            } else {
                LogUtil.i(getString(R.string.tun_opened));
            }
            return pfd;
        } catch (Exception e) {
            LogUtil.e(getString(R.string.tun_exception) + e.getMessage());
        }
        return null;
    }

    /**
     * Posts the status integer as msg.what for handling on the Handler's thread; the status is
     * dropped if the callback or its handler is null.
     */
    public void setStatus(ConnStatus status) {
        if(serviceCallback!=null) {
            Handler handler = serviceCallback.getHandler();
            if (handler != null) {
                Message msg = new Message();
                msg.what = status.getInt();
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Logs the filter setup with lists cut to 50 characters. For example, a 70-character list
     * string keeps its first 50 characters plus "...]", which keeps a closing bracket; a null list
     * logs as an empty string.
     */
    private void writeFilterLog(boolean include, List<String> allowedApp,
                                List<String> ipFilter, boolean defaultGw) {
        String allowedAppStr = allowedApp == null?"":allowedApp.toString();
        allowedAppStr = allowedAppStr.length()>50?allowedAppStr.substring(0, 50) + "...]":allowedAppStr;
        String ipFilterStr =ipFilter == null?"": ipFilter.toString();
        ipFilterStr =ipFilterStr.length()>50?ipFilterStr.substring(0, 50) + "...]":ipFilterStr;

        if (include) {
            LogUtil.i(getString(R.string.inclusive_app_filter));
            LogUtil.i(getString(R.string.inclusive_app_content) + allowedAppStr);
        } else {
            LogUtil.i(getString(R.string.exclusive_app_filter));
            LogUtil.i(getString(R.string.exclusive_content) + allowedAppStr);
        }

        if (defaultGw) {
            LogUtil.i(getString(R.string.inclusive_default_gw));
        } else {
            LogUtil.i(getString(R.string.inclusive_ip_filter) + ipFilterStr);
        }
    }


}
