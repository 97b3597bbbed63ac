/*
 * Declares the native entry points of the vsimcos library; all data crosses as strings, hex or
 * JSON.
 */
package com.syvania.apduexplorer;

/** JNI bindings to the native vsimcos library. */
public final class NativeCos {
    static {
        // Runs once when the class is first used; a missing library fails that first use.
        System.loadLibrary("vsimcos");
    }

    private NativeCos() {}

    public static native String init(String flashPath);
    public static native String command(String command, boolean confirmed);
    public static native String terminalProfile(String hex);
    public static native String terminalResponse(String hex);
    public static native String envelope(String hex);
    public static native String fetch();
    public static native String apdu(String hex);
    public static native String reset();
    public static native String status();
}
