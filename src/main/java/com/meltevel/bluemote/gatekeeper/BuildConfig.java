package com.meltevel.bluemote.gatekeeper;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
