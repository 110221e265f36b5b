package com.obtavia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
