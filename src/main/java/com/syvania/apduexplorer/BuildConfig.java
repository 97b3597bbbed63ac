package com.syvania.apduexplorer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.syvania.softsim.p4fix02";
    public static final String VERSION_NAME = "P4.3.15-V57-TRACE-DUAL-RECOVERY-FIX01";
    public static final int VERSION_CODE = 57;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
