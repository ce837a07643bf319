package tw.drameza.qrorder;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "tw.drameza.qrorder";

  public static final String BUILD_TYPE = "release";

  public static final String SITE_ORIGIN = "https://site.example";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0.0";
}
