package com.dalraria.interfaces;

import com.dalraria.enums.AuthStep;

/**
 * Receives one auth step's outcome; resultCode is a raw int, not an AuthStatus.
 */
public interface DoWithAuthResult {

    void doWithAuthResult(AuthStep authStep, int resultCode, String user, String id, String token, String mfaid, String oauth2, String challenge);
}
