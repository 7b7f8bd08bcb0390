package it.renvalor.stadio.ghs;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "smartphone";
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "it.renvalor.stadio.ghs";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.8-u";

  public static final String SUPPORT_EMAIL = "support <support@support.example>";
  public static final String TICKET_READER = "NONE";
  public static final Boolean DESKTOP_MODE = false;
  public static final Boolean HOME_MODE = BuildConfig.DESKTOP_MODE;
  public static final String PDA_VERSION = "1.7.0.0";
  public static final int REQUIREMENTS_VER = 1;
  public static final Boolean SCANDIT_ENABLED_DEFAULT = true;
  public static final Boolean TEST_MODE = BuildConfig.HOME_MODE;
  public static final String APK_FILENAME = "guardianhs-smartphone-release.apk";
  public static final String[] TRANSLATION_ARRAY = {"en","it"};
}
