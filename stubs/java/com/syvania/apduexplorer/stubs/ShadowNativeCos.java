/*
 * Stand-in for the JNI side of NativeCos: the native vsimcos library is not on this machine.
 * Named as a shadow in robolectric.properties, so NativeCos.loadLibrary does nothing and each
 * native method reaches one VsimCos instance, made anew by init.
 */
package com.syvania.apduexplorer.stubs;

import com.syvania.apduexplorer.NativeCos;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeCos.class)
public class ShadowNativeCos {
    private static volatile VsimCos cos;

    private static VsimCos cos() {
        if (cos == null) throw new IllegalStateException("vsimcos not initialised");
        return cos;
    }

    @Implementation public static String init(String flashPath) { cos = new VsimCos("LAB-LOCAL-0001"); return cos.init(); }
    @Implementation public static String command(String command, boolean confirmed) { return cos().command(command, confirmed); }
    @Implementation public static String terminalProfile(String hex) { return cos().terminalProfile(hex); }
    @Implementation public static String terminalResponse(String hex) { return cos().terminalResponse(hex); }
    @Implementation public static String envelope(String hex) { return cos().envelope(hex); }
    @Implementation public static String fetch() { return cos().fetch(); }
    @Implementation public static String apdu(String hex) { return cos().apdu(hex); }
    @Implementation public static String reset() { return cos().reset(); }
    @Implementation public static String status() { return cos().status(); }
}
