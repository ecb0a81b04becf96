package com.velmetec.apptronic;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
