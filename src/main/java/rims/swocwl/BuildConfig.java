package rims.swocwl;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
