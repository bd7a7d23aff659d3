package com.quarito.littlebuilders;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
