package com.alvirio.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
