package com.dalraria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sinnet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sinnetcloudNormal";
  public static final int VERSION_CODE = 325;
  public static final String VERSION_NAME = "5.3.44";
  // Field from product flavor: sinnetcloud
  public static final String FLAVOR_brand = "sinnetcloud";
  // Field from product flavor: normal
  public static final String FLAVOR_market = "normal";
  public static final String CHANNEL = "SinnetCloud-WAN";
  public static final String MARKET = "NORMAL";
  public static final String ASSIGN_AUTH_ORCH_URL = "auth.vendor.example";
  public static final String BACKUP_ASSIGN_AUTH_ORCH_URL = "authbak.vendor.example";
}
