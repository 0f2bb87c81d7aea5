package com.obtenia.appspeed;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
