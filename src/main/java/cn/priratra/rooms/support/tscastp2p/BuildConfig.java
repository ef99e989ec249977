package cn.priratra.rooms.support.tscastp2p;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "cn.priratra.rooms.support.tscastp2p";
  public static final String BUILD_TYPE = "debug";
}
