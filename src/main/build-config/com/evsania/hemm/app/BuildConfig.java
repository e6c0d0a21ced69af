package com.evsania.hemm.app;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evsania.hemm.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pa";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.5";
  // Field from build type: release
  public static final boolean IS_PRODUCTION = true;
  // Fields from product flavor: pa
  public static final String APK_SAVE_FILE_NAME = "engineering_pa.apk";
  public static final String WEB_HOST = "${web.host}";
}
