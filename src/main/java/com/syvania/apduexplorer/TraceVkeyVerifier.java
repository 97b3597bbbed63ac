/*
 * Proves the saved VKEY to the card before a trace session is started or resumed.
 */
package com.syvania.apduexplorer;

import java.io.IOException;

final class TraceVkeyVerifier {
    private TraceVkeyVerifier() {}

    static void verify(ApduTransport transport, String vkey) throws Exception {
        String reply = TraceWire.send(transport, Fix02Commands.vkeyVerify(vkey));
        if (!"1".equals(TraceWire.field(reply, "VKEY_VALID")))
            throw new IOException("VKEY 验证失败：" + CosR4Result.readable("VKEY 验证", reply));
    }
}
