package space.mana.smartbag;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "space.mana.smartbag";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "3.0";
  public static final String STDB_HOST = "@STDB_HOST@";
  public static final String STDB_DB = "@STDB_DB@";
}
