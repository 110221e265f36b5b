package com.obtavia.lumisun;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
