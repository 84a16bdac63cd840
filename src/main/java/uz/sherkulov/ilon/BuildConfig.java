package uz.sherkulov.ilon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
