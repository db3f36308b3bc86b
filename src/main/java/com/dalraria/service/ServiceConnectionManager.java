/*
 * Binds to the VPN service and drives its life cycle. Binding creates the service, and the
 * connection callback hands over the ServiceCallback and runs init, reporting DISCONNECTING if it
 * fails. Unbinding tears down the sockets, the agent and the foreground notification before
 * releasing the binding. attemptingToBind blocks a second bind request while one is pending, and
 * bound limits the teardown to a live connection.
 */
package com.dalraria.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dalraria.R;
import com.dalraria.enums.ConnStatus;
import com.dalraria.util.LogUtil;

public class ServiceConnectionManager implements ServiceConnection {
    private final ServiceCallback serviceCallback;
    private final Context context;
    private final Class<? extends Service> service;
    private boolean
            bound               = false,
            attemptingToBind    = false;
    private RttService mService;

    public ServiceConnectionManager(Context context, Class<? extends Service> service, ServiceCallback serviceCallback) {
        this.context = context;
        this.service = service;
        this.serviceCallback = serviceCallback;
    }

    public void bindToService() {
        if (!this.attemptingToBind) {
            this.attemptingToBind = true;
            this.context.bindService(new Intent(this.context, this.service), this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.attemptingToBind = false;
        this.bound = true;
        // The cast works only when the bound service is RttService in this process; any other
        // binder throws ClassCastException.
        this.mService = ((RttService.LocalBinder) iBinder).getService();
        // Set before init so that the failure branch's setStatus can reach the handler.
        this.mService.setServiceCallback(serviceCallback);
        if(!this.mService.init(serviceCallback)) {
            this.mService.setStatus(ConnStatus.DISCONNECTING);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Called when the service is lost unexpectedly, not on unbind; clearing mService makes a
        // later unbind skip the teardown.
        this.bound = false;
        this.mService = null;
        LogUtil.i(this.context.getString(R.string.service_disconnect));
    }

    public void unbindFromService() {
        this.attemptingToBind = false;
        if (this.bound) {
            if (mService != null) {
                // The teardown runs before unbindService, while the service object is still
                // reachable.
                mService.closeLocalSocketAndProcess();
                mService.stopForeground(true);
            }
            this.context.unbindService(this);
            LogUtil.i(this.context.getString(R.string.unbind_service));
            this.bound = false;
        }
    }
}
