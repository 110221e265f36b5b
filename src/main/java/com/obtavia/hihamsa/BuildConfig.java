package com.obtavia.hihamsa;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
