/*
 * Callback that receives one authentication step's outcome: its result code plus credentials, URL,
 * JSON payload and sn.
 */
package com.dalraria.interfaces;

import com.dalraria.enums.AuthStep;

public interface DoWithAuthResult {

    void doWithAuthResult(AuthStep authStep, int resultCode, String customerId, String password, String username, String url, String json, String sn);
}
