/*
 * Callback run when a logout ends, told whether the token was invalid.
 */
package com.dalraria.interfaces;

public interface DoWithLogoutResult {
    void doWithLogoutResult(boolean tokenInvalid);
}
