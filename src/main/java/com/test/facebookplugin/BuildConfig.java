package com.test.facebookplugin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
