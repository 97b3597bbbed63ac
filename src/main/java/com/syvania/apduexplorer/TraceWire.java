/*
 * Carries one COS text command to the card over an open ApduTransport as an 80 E2 management APDU
 * and returns the reply text; field reads one KEY=VALUE field of such a reply.
 */
package com.syvania.apduexplorer;

final class TraceWire {
    private TraceWire() {}

    static String send(ApduTransport transport, String command) throws Exception {
        return LabManagementApdu.parseResponse(transport.transmit(LabManagementApdu.build(command)));
    }

    static String field(String text, String key) { return CosR4Result.value(text, key); }
}
