package cn.elvoza.free;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
