package com.renrilin.amd;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
