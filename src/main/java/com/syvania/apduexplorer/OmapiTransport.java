/*
 * Implements ApduTransport over android.se.omapi. The SEService connects asynchronously; every
 * call waits a bounded time for it. open keeps one session and one logical channel, selected by
 * AID, and closeChannel closes both.
 */
package com.syvania.apduexplorer;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds at most one OMAPI session and one logical channel at a time. open fills them, and
 * closeChannel clears them.
 */
public final class OmapiTransport implements ApduTransport {
    /**
     * Opens once, when the SEService connection listener fires. readers() blocks on it, so every
     * public call that needs readers waits here first.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    private final SEService service;
    private volatile Session session;
    private volatile Channel channel;

    public OmapiTransport(Context context) {
        // The Runnable::run executor runs the listener directly on whatever thread delivers the
        // callback. The listener only counts down the latch.
        service = new SEService(context, Runnable::run, connected::countDown);
    }

    private Reader[] readers() throws Exception {
        // The latch opening is not enough by itself: isConnected must still be true when the
        // readers are fetched. Otherwise the call fails after at most 10 seconds.
        if (!connected.await(10, TimeUnit.SECONDS) || !service.isConnected())
            throw new IOException("OMAPI 服务未连接（10 秒超时）");
        return service.getReaders();
    }

    @Override public List<ReaderInfo> discover() throws Exception {
        List<ReaderInfo> list = new ArrayList<>();
        for (Reader reader : readers()) list.add(new ReaderInfo(reader.getName(), reader.isSecureElementPresent()));
        return list;
    }

    @Override public byte[] open(String readerName, String aidHex) throws Exception {
        // Releases any earlier channel and session first, so a second open never leaks the first
        // pair.
        closeChannel();
        for (Reader reader : readers()) {
            if (!reader.getName().equals(readerName)) continue;
            // The session is stored before the channel is requested, so the closeChannel on the
            // null path below also closes this new session.
            session = reader.openSession();
            Channel opened = session.openLogicalChannel(Hex.decode(aidHex));
            if (opened == null) { closeChannel(); throw new IOException("无法在 " + readerName + " 上选择 AID " + aidHex); }
            channel = opened;
            byte[] select = opened.getSelectResponse();
            // The card may give no select response; callers get an empty array instead of null.
            return select == null ? new byte[0] : select;
        }
        // Reached when no reader name equals readerName exactly.
        throw new IOException("未找到 OMAPI Reader：" + readerName);
    }

    @Override public byte[] transmit(byte[] apdu) throws Exception {
        // Copies the field once, so a concurrent closeChannel cannot null it between the open
        // check and the transmit.
        Channel local = channel;
        if (local == null || !local.isOpen()) throw new IOException("请先打开 OMAPI 逻辑通道");
        return local.transmit(apdu);
    }

    @Override public void closeChannel() {
        if (channel != null) channel.close();
        if (session != null) session.close();
        channel = null;
        session = null;
    }

    @Override public void shutdown() {
        closeChannel();
        // Skips the shutdown call when the service never connected or has already disconnected.
        if (service.isConnected()) service.shutdown();
    }

    @Override public boolean isChannelOpen() { return channel != null && channel.isOpen(); }
}
