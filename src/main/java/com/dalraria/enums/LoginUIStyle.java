package com.dalraria.enums;

/**
 * Login screen styles; getValue() is what travels in the "UIStyle" intent extra.
 */
public enum LoginUIStyle {

    CUSTOMER_UI(1),                 // 输入公司ID
    USERNAME_ONLY_UI(2),            // 用户名密码
    MIX_THIRD_PART_UI(3),           // 混合模式，第三方认证
    MIX_USER_NAME_UI(4);            // 混合模式，用户名密码

    private Integer value;

    LoginUIStyle(Integer value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static LoginUIStyle fromValue(int value) {
        for (LoginUIStyle style : values()) {
            if (style.value == value) {
                return style;
            }
        }
        return CUSTOMER_UI;
    }
}
