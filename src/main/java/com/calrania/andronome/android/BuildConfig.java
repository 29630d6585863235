package com.calrania.andronome.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calrania.andronome.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "a";
  public static final int VERSION_CODE = 20001;
  public static final String VERSION_NAME = "2.0.1";
}
