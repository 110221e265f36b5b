package com.obtavia.siaudiovisual;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
