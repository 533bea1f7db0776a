package com.obvifen.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obvifen.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.5.0";
  public static final String BASE_URL = "https://app.vendor.example";
  public static final String SIGNUP_URL = "https://app.vendor.example/signup";
  public static final String UPDATE_MANIFEST_URL = "https://vendor.example/app/android/latest.json";
}
