package com.dalraria.interfaces;

/**
 * Called when the orchestrator reports a privacy version newer than the accepted one.
 */
public interface DoWithPrivacyVersion {

    void showPrivacy(String date, String version, String password, String customerId, String username);
}
