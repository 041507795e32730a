package com.norvitra.rmk.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norvitra.rmk.client";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.1";
  public static final int VERSION_CODE = 2;
  public static final String CRM_BASE_URL = "https://portal.example";
}
