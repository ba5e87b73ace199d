package com.vellenix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vellenix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1050000;
  public static final String VERSION_NAME = "1.5.0";
  public static final String CORE_API_SERVER_URL = System.getProperty("vellenix.core_api_server_url", "https://app.timetracker.example/");
  public static final String IDENTITY_SERVER_URL = System.getProperty("vellenix.identity_server_url", "https://id.timetracker.example/core/");
  public static final String GIT_SHA = "18febdf";
  public static final boolean IS_PRODUCTION = true;
}
