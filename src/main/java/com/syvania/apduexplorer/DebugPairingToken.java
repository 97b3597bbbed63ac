/*
 * Returns the host pairing token from the app's files directory, only for debuggable builds. Any
 * failure returns an empty string, and isPaired reports false in that case.
 */
package com.syvania.apduexplorer;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/** Reads the host pairing token; only debuggable builds ever return one. */
public final class DebugPairingToken {
    static final String FILE_NAME = "vsim_host_token";
    private DebugPairingToken() {}
    public static String read(Context context) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return "";
        File token = new File(context.getFilesDir(), FILE_NAME);
        // 64 to 80 bytes allows 64 hex digits followed by a little whitespace, such as a trailing
        // newline, which trim removes.
        if (!token.isFile() || token.length() < 64 || token.length() > 80) return "";
        try (FileInputStream input = new FileInputStream(token)) {
            byte[] buffer = new byte[80];
            int count = 0;
            // read may return fewer bytes than asked for, so the loop keeps reading until 80 bytes
            // or end of stream.
            while (count < buffer.length) {
                int read = input.read(buffer, count, buffer.length - count);
                if (read <= 0) break;
                count += read;
            }
            String value = new String(buffer, 0, count, StandardCharsets.US_ASCII).trim();
            // After trimming, exactly 64 hex digits are required; anything else is treated as no
            // token.
            return value.matches("[0-9a-fA-F]{64}") ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }
    public static boolean isPaired(Context context) { return !read(context).isEmpty(); }
}
