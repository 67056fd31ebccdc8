package io.github.dralevik;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.github.dralevik";
  public static final String BUILD_TYPE = "release";
  public static final String API_URI_WS = "wss://api.service.example";
  public static final String BASE_URL = "https://api.service.example";
  public static final String LOCATION_API_URL = "https://cdn.service.example/location";
}
