/*
 * Implements ApduTransport over a JSON RPC exchange with a diagnostic sidecar. Every operation
 * that talks to the sidecar builds a request and passes it to call, which throws
 * SecurityException. discover and open therefore fail before touching any field, and transmit
 * fails after its local checks. The flags are volatile so values written on one thread are seen on
 * the threads that poll the getters. closeChannel and shutdown only clear local state.
 */
package com.syvania.apduexplorer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Debug-only P27 Sidecar diagnostic bridge.
 *
 * In this build every RPC call is refused with a SecurityException.
 */
public final class DebugBridgeTransport implements ApduTransport {
    private static final String ENDPOINT = "http://127.0.0.1:18080/rpc";
    private volatile boolean opened;
    private volatile boolean apduSupported;
    private volatile boolean v1EnvelopeSupported;
    private volatile String lastDiagnostic = "未检测";
    public String getLastDiagnostic() { return lastDiagnostic; }
    public boolean isApduSupported() { return apduSupported; }
    public boolean isV1EnvelopeSupported() { return v1EnvelopeSupported; }

    /**
     * SecurityException is unchecked, so it leaves every caller through its throws Exception
     * clause without wrapping.
     */
    private JSONObject call(JSONObject request) throws Exception {
        throw new SecurityException("虚拟 Sidecar 免 Token 模式仅允许 Debug APK");
    }

    @Override public List<ReaderInfo> discover() throws Exception {
        JSONObject result = call(new JSONObject().put("action", "status"));
        apduSupported = result.optBoolean("apdu_supported", false);
        v1EnvelopeSupported = result.optBoolean("v1_envelope_supported", false);
        boolean ready = result.optBoolean("ready", false);
        // The summary prefers V1 support over plain APDU support when both flags are true.
        lastDiagnostic = "P27 Sidecar status: ready=" + ready
                + ", pending=" + result.optBoolean("pending", false)
                + ", debug_apdu=" + apduSupported + ". "
                + (v1EnvelopeSupported ? "APDU / V1 转发可用"
                : apduSupported ? "APDU 转发可用" : "当前仅能查询链路状态，尚不能转发 APDU");
        List<ReaderInfo> readers = new ArrayList<>();
        readers.add(new ReaderInfo("VSIM-LIVE-SIDECAR", ready));
        return readers;
    }
    @Override public byte[] open(String reader, String mode) throws Exception {
        // Only the single reader name that discover reports is accepted.
        if (!"VSIM-LIVE-SIDECAR".equals(reader)) throw new IOException("无效调试 Reader");
        JSONObject result = call(new JSONObject().put("action", "open"));
        // opened mirrors the reply's ready flag, and a not-ready reply fails the open. On success
        // an empty array is returned.
        opened = result.optBoolean("ready", false);
        apduSupported = result.optBoolean("apdu_supported", false);
        v1EnvelopeSupported = result.optBoolean("v1_envelope_supported", false);
        if (!opened) throw new IOException("Sidecar 尚未 ready");
        return new byte[0];
    }
    @Override public byte[] transmit(byte[] apdu) throws Exception {
        // Checks run in order: channel open, APDU support, then Apdu.validate on the hex form, all
        // before any RPC is attempted.
        if (!opened) throw new IOException("请先连接 P27 Sidecar");
        if (!apduSupported) throw new IOException("APDU_NOT_EXPOSED：当前 Sidecar 未实现安全调试 APDU 入口（不是模拟成功）");
        Apdu.validate(Hex.encode(apdu), true, true);
        JSONObject result = call(new JSONObject().put("action", "transmit")
                .put("apdu_hex", Hex.encode(apdu)));
        byte[] response = Hex.decode(result.optString("response_hex", ""));
        // A valid R-APDU ends with the two status bytes, so anything shorter is rejected.
        if (response.length < 2) throw new IOException("R-APDU 不含 SW1/SW2");
        return response;
    }
    @Override public boolean isChannelOpen() { return opened; }
    /**
     * No RPC is sent. The next transmit fails until open succeeds again.
     */
    @Override public void closeChannel() { opened = false; }
    @Override public void shutdown() { closeChannel(); }
}
