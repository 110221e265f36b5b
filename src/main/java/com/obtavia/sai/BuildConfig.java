package com.obtavia.sai;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
