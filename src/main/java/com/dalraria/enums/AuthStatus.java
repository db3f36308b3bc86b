/*
 * Status codes 100 to 115 for the authentication flow. Each constant wraps a boxed Integer, which
 * getValue returns.
 */
package com.dalraria.enums;

public enum AuthStatus {

    TIMEOUT(100),                       // 超时
    JSONERROR(101),                     // json数据异常
    CLASSCASTERROR(102),                // 类型转换异常
    UNKNOWNHOST(103),                   // 未知主机名
    CONNECTERROR(104),                  // 网络连接异常
    UNKNOWNERROR(105),                  // 未知异常
    INVALID_CODE_LENGTH(106),           // 授权码长度错误
    INVALID_CODE_CHALLENGE(107),        // 校验码错误
    NO_RESULT_RETURN_BROWSER(108),      // 浏览器未返回认证结果
    OAUTH2_FAILED(109),                 // OAuth2认证失败
    CHANGE_LOGIN_UI(110),               // 修改登录页
    OPEN_BROWSER(111),                  // 打开内置浏览器
    OAUTH2_EMPTY_TOKEN(112),            // OAuth2认证时token为空
    MISSING_PARAM(113),                 // 缺少参数
    INVALID_STATE_PARAM(114),           // state 非法参数
    ORCH_CONFIG_CHAGNE(115);            // 编排端参数变更

    /**
     * Every constant passes a literal, so this is never null, and the codes rise by one in
     * declaration order from 100.
     */
    private Integer value;

    AuthStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
