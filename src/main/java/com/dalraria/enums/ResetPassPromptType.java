package com.dalraria.enums;

/**
 * What the prompt after a reset-password answer tells the user.
 */
public enum ResetPassPromptType {
    RESET_SUCCESS,
    SMS_lIMIT
}
