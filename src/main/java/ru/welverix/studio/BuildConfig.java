package ru.welverix.studio;

public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.welverix.studio";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 10;

  public static final String VERSION_NAME = "1.9";

  public static final boolean VK_NATIVE_AUTH_ENABLED = true;

  public static final boolean YANDEX_NATIVE_AUTH_ENABLED = true;
}
