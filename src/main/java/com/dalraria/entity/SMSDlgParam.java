package com.dalraria.entity;

/**
 * What an SMS code dialog needs to be built again after its screen comes back, and whether it
 * was closed for good (by the user or a finished verification) rather than by the screen.
 */
public class SMSDlgParam {
    private final String phoneNumber;
    private final String customerId;
    private final String username;
    private final String url;
    private final String password;
    private final String middleToken;
    private boolean codeSent;
    private boolean closedNormal = false;

    public SMSDlgParam(String phoneNumber, String customerId, String username, String url,
                       String password, String middleToken, boolean codeSent) {
        this.phoneNumber = phoneNumber;
        this.customerId = customerId;
        this.username = username;
        this.url = url;
        this.password = password;
        this.middleToken = middleToken;
        this.codeSent = codeSent;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getUsername() {
        return username;
    }

    public String getUrl() {
        return url;
    }

    public String getPassword() {
        return password;
    }

    public String getMiddleToken() {
        return middleToken;
    }

    public boolean isCodeSent() {
        return codeSent;
    }

    public void setCodeSent(boolean codeSent) {
        this.codeSent = codeSent;
    }

    public boolean isClosedNormal() {
        return closedNormal;
    }

    public void setClosedNormal(boolean closedNormal) {
        this.closedNormal = closedNormal;
    }
}
