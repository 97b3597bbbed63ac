/*
 * Checks hex values for the network fields by byte length per field id 0 to 8, the same range as
 * Fix02Commands.NETWORK_FIELDS indices.
 */
package com.syvania.apduexplorer;

/** FIX02 网络字段的 HEX 长度校验。 */
public final class NetworkReferenceTemplate {
    private NetworkReferenceTemplate() {}

    public static boolean isValid(int fileId, String hex) {
        // Only uppercase hex is accepted, and an empty or odd-length string is rejected.
        if (hex == null || !hex.matches("[0-9A-F]+") || hex.length() % 2 != 0) return false;
        int bytes = hex.length() / 2;
        switch (fileId) {
            case 0: return bytes == 5;
            case 1: return bytes == 2;
            case 2: return bytes == 3 || bytes == 4;
            case 3:
            case 4:
            // For example, 10 bytes passes here because it is a multiple of 5 and at most 80.
            case 5: return bytes > 0 && bytes <= 80 && bytes % 5 == 0;
            case 6:
            case 7: return bytes > 0 && bytes <= 24 && bytes % 3 == 0;
            case 8: return bytes == 1;
            default: return false;
        }
    }

    /** True only when the value is valid and also fits the size limit of the current EF. */
    public static boolean fitsCurrentEf(int fileId, String hex) {
        if (!isValid(fileId, hex)) return false;
        int bytes = hex.length() / 2;
        // For example, 10 bytes for id 3 fits, while 20 bytes passes isValid but exceeds 15.
        if (fileId == 3 || fileId == 4 || fileId == 5 || fileId == 6) return bytes <= 15;
        if (fileId == 7) return bytes <= 12;
        return true;
    }
}
