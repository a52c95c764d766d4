package com.alvatec.aces;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
