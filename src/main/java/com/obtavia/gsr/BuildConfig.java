package com.obtavia.gsr;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
