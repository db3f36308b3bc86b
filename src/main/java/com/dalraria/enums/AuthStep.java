/*
 * Steps of the login flow, each carrying the string key that getValue returns; for example, KEY
 * gives "key".
 */
package com.dalraria.enums;

public enum AuthStep {

    CUSTOMERID("customerId"),     // 输入公司ID
    USER("user"),                 // 输入用户名
    KEY("key"),                   // 输入密码
    OAUTH2("oauth2");             // OAuth2

    private String value;

    AuthStep(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
