package io.galmevex.mobile.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.galmevex.mobile.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.1909000005";
  public static final int VERSION_CODE = 1909000005;
}
