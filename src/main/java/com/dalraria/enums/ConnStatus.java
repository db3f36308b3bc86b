package com.dalraria.enums;

/**
 * Connection states. Their codes share Message.what with MessageValue, so they stay below 8192.
 */
public enum ConnStatus {

    DISCONNECTION(0),                // 已断开
    CONNECTING(1),                   // 连接中
    CONNECTION(2),                   // 已连接
    DISCONNECTING(3);                // 断开中

    private final int value;

    ConnStatus(int value) {
        this.value = value;
    }

    public int getInt() {
        return value;
    }

    /**
     * Any code that is not a status, e.g. RESET_DNS_FAIL's 8193, means the connection is gone.
     */
    public static ConnStatus fromInt(int value) {
        for (ConnStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return DISCONNECTION;
    }
}
