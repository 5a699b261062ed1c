package sg.gov.lorvenor.eSub;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sg.gov.lorvenor.eSub";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.12";
  public static final int VERSION_CODE = 10012;
}
