package kr.dratenor.b2b;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "kr.dratenor.b2b";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 450524;
  public static final String VERSION_NAME = "2026.11.10-0544";
  public static final String DEFAULT_SERVER = "https://app.backend.example,https://backend.example";
}
