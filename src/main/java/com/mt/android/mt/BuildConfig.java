package com.mt.android.mt;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
