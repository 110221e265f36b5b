package com.obtavia.mohit;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
