package com.obtavia.royals;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
