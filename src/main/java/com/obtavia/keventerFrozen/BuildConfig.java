package com.obtavia.keventerFrozen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
