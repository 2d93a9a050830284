package com.dorrovio.sps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorrovio.sps";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "spsplus";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "4.0401";
  public static final String spsTipo = "plus";
}
