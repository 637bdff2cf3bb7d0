package com.ixlaza.Cytus.full;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
