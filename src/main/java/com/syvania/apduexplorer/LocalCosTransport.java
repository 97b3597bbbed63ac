/*
 * Presents the in-process CosService as a single-reader ApduTransport. Each operation is sent as a
 * method name plus text argument through call, and APDUs cross as hex strings. The service and the
 * open flag are volatile, so another thread can swap or clear them. Callers must open the reader
 * before transmit.
 */
package com.syvania.apduexplorer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** App 进程内 ApduTransport 适配器，将 APDU 转发给 CosService。 */
public final class LocalCosTransport implements ApduTransport {
    private volatile CosService service;
    private volatile boolean opened;

    public void setService(CosService service) {
        this.service = service;
        if (service == null) opened = false;
    }

    private String call(String method, String arg) throws Exception {
        // Reading the volatile field into a local once means a concurrent setService(null) cannot
        // clear it between the null check and the call.
        CosService local = service;
        if (local == null) throw new IOException("Android COS Service 尚未连接");
        String response = local.executeBlocking(method, arg, false);
        // Replies starting with ERROR or STARTING are turned into IOException, so callers only
        // ever see a usable response.
        if (response == null || response.startsWith("ERROR") || response.startsWith("STARTING")) {
            throw new IOException(response == null ? "COS 返回空响应" : response);
        }
        return response;
    }

    public String status() throws Exception { return call("STATUS", ""); }

    @Override
    public List<ReaderInfo> discover() throws Exception {
        // The status call is a liveness probe; it throws if the service is missing or failing, so
        // no reader is listed in that case.
        status();
        List<ReaderInfo> list = new ArrayList<>();
        list.add(new ReaderInfo("ANDROID-FIX02-COS", true));
        return list;
    }

    @Override
    public byte[] open(String readerName, String aidHex) throws Exception {
        // The AID is ignored and an empty select response is returned; success only requires the
        // fixed reader name and a working status call.
        if (!"ANDROID-FIX02-COS".equals(readerName)) throw new IOException("未知 Android COS Reader");
        status();
        opened = true;
        return new byte[0];
    }

    @Override
    public byte[] transmit(byte[] command) throws Exception {
        if (!opened) throw new IOException("请先连接 Android 本地 COS");
        // Commands of 4 to 256 bytes are accepted; shorter ones cannot hold a full header.
        if (command == null || command.length < 4 || command.length > 256) {
            throw new IOException("FIX02 当前仅支持最多 256 字节的 APDU");
        }
        byte[] response = Hex.decode(call("APDU", Hex.encode(command)));
        // Any response must end in the two status bytes.
        if (response.length < 2) throw new IOException("COS 响应不含 SW1/SW2");
        return response;
    }

    @Override public boolean isChannelOpen() { return opened; }
    @Override public void closeChannel() { opened = false; }
    @Override public void shutdown() { closeChannel(); setService(null); }
}
