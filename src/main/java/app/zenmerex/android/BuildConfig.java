package app.zenmerex.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.zenmerex.android.next";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "next";
  public static final int VERSION_CODE = 2257;
  public static final String VERSION_NAME = "1.4.4";
  public static final String AUTH_SCHEME = "zenmerex-next";
  public static final String BACKEND_URL = "https://api-server.example";
  public static final String COMMIT = "1e30a9dd7038eae0edd3f3f168c70300c7bf1dde";
}
