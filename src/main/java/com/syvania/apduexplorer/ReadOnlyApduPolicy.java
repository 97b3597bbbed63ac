/*
 * Decides whether a command APDU may be sent on the diagnostics path. Two proprietary CLA 0x80
 * commands are checked by shape; otherwise only class bytes 0x00–0x03 with a few read, verify,
 * status and select instructions pass.
 */
package com.syvania.apduexplorer;

/**
 * Allowlist of command APDUs accepted by the diagnostics path.
 */
final class ReadOnlyApduPolicy {
    private ReadOnlyApduPolicy() {}

    static boolean isAllowed(byte[] apdu) {
        // 261 is the largest short APDU: 4 header bytes, Lc, 255 data bytes and Le.
        if (apdu == null || apdu.length < 4 || apdu.length > 261) return false;
        int cls = apdu[0] & 0xff;
        int ins = apdu[1] & 0xff;
        int p1 = apdu[2] & 0xff;

        if (cls == 0x80 && ins == 0xe2) return LabManagementApdu.isAsciiTextApdu(apdu);
        if (cls == 0x80 && ins == 0xf6) {
            // P1 and P2 must be 0 and Lc must equal the data length, e.g. a 13-byte APDU needs Lc
            // = 8.
            return apdu.length >= 13 && apdu.length <= 255 &&
                    apdu[2] == 0 && apdu[3] == 0 && (apdu[4] & 0xff) == apdu.length - 5;
        }

        if (cls == 0x80 && ins == 0xc0) {
            return apdu.length == 5 && p1 == 0 && apdu[3] == 0;
        }
        if ((cls & 0xfc) != 0) return false;
        switch (ins) {
            case 0x20:
            case 0xb0:
            case 0xb2:
            case 0xc0:
            case 0xf2:
                return true;
            case 0xa4:
                // SELECT is limited to these P1 selection modes.
                return p1 == 0 || p1 == 0x08 || p1 == 0x09;
            default:
                return false;
        }
    }
}
