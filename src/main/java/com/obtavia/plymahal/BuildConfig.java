package com.obtavia.plymahal;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
