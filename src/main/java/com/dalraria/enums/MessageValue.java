/*
 * Integer message codes in two ranges: 8192 onward for traffic and DNS events, and 12288 onward
 * for token, heartbeat and reconnect events, each returned boxed by getValue.
 */
package com.dalraria.enums;

public enum MessageValue {

    FLOWS(8192),                     // 流量图回调
    RESET_DNS_FAIL(8193),            // 重置DNS失败
    ALL_DNS_FAIL(8194),              // 所有DNS均失败

    INVALID_TOKEN(12288),            // 无效令牌
    INVALID_TOKEN_CHANGE_PASSWORD(12289),   // 无效令牌（密码修改成功）
    HEART_BEAT_TIMEOUT(12290),       // 网关心跳超时
    RECONNECT(12291),                // 重连
    HEART_BEAT_DISCONNECT(12293);    // 心跳断开

    private Integer value;

    MessageValue(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
