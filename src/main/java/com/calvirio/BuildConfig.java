package com.calvirio;

/**
 * Build constants that the code reads (the Android Gradle plugin's generated class, written by hand for the Maven build).
 */
public final class BuildConfig {
  public static final String FLAVOR = "production";
  public static final String BUILD_TYPE = "release";
  public static final String[] TRANSLATION_ARRAY = new String[] {"en-US", "es-US"};
}
