/*
 * Kinds of network link: none, Wi-Fi, mobile or other.
 */
package com.dalraria.enums;

public enum NetworkType {
    NONE,
    WIFI,
    MOBILE,
    OTHER
}
