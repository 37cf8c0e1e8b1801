package com.alnebex.panel;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
