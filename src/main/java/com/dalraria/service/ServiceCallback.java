/*
 * Supplies the service with the mode, filter config, package name, heartbeat URL and interval, and
 * the status Handler.
 */
package com.dalraria.service;

import android.os.Handler;

import com.dalraria.entity.FilterConfig;

public interface ServiceCallback {
    Boolean isInnerCPEMode();

    FilterConfig getFilterConfig();

    String getPackageName();

    String getHeartUrl();

    Integer getHeartInterval();

    Handler getHandler();

}
