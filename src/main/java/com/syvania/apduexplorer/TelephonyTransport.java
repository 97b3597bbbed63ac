/*
 * Implements ApduTransport over TelephonyManager's logical-channel calls, which need carrier
 * privileges. Readers are SIM1, SIM2 and so on, one per SIM slot; open maps the name to its slot,
 * takes that slot's subscription and opens a channel by AID there.
 */
package com.syvania.apduexplorer;

import android.content.Context;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TelephonyTransport implements ApduTransport {
    private final Context context;
    private final TelephonyManager telephony;
    /**
     * The subscription-scoped manager that opened the channel. It is set together with channel in
     * open and cleared together with it in closeChannel; transmit and close must use this manager,
     * not the default one.
     */
    private volatile TelephonyManager channelOwner;
    /**
     * INVALID_CHANNEL means nothing is open. isChannelOpen tests only this value, not the card's
     * state.
     */
    private volatile int channel = IccOpenLogicalChannelResponse.INVALID_CHANNEL;

    public TelephonyTransport(Context context) {
        this.context = context;
        telephony = context.getSystemService(TelephonyManager.class);
    }

    @SuppressWarnings("deprecation") // getActiveModemCount needs API 30; the app starts at 28.
    @Override public List<ReaderInfo> discover() {
        // Reader names are built from the zero-based slot index, so slot 0 is "SIM1". A slot
        // counts as having an element only when its SIM state is READY.
        List<ReaderInfo> list = new ArrayList<>();
        for (int slot = 0; slot < telephony.getPhoneCount(); slot++)
            list.add(new ReaderInfo("SIM" + (slot + 1), telephony.getSimState(slot) == TelephonyManager.SIM_STATE_READY));
        return list;
    }

    @Override public byte[] open(String readerName, String aidHex) throws Exception {
        closeChannel();
        // Turns the reader name back into a slot: per CardRoutesTest, "SIM2" gives 1, while "SIM0"
        // or an overlong number gives -1.
        int slot = OmapiReaderSelection.logicalSlot(readerName);
        if (slot < 0) throw new IOException("无效 Telephony Reader：" + readerName);
        SubscriptionInfo subscription = null;
        List<SubscriptionInfo> active = context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
        // Keeps the last active subscription on that slot. A null list from SubscriptionManager is
        // treated the same as no match.
        if (active != null) for (SubscriptionInfo info : active) if (info.getSimSlotIndex() == slot) subscription = info;
        if (subscription == null) throw new IOException(readerName + " 没有有效订阅");
        TelephonyManager owner = telephony.createForSubscriptionId(subscription.getSubscriptionId());
        if (owner == null) throw new IOException(readerName + " 的 TelephonyManager 不可用");
        IccOpenLogicalChannelResponse response = owner.iccOpenLogicalChannel(aidHex);
        // Three distinct failures lead to the same exception: no response at all, a non-zero
        // status, or a status of no error that still carries INVALID_CHANNEL.
        if (response == null || response.getStatus() != IccOpenLogicalChannelResponse.STATUS_NO_ERROR
                || response.getChannel() == IccOpenLogicalChannelResponse.INVALID_CHANNEL)
            throw new IOException("打开逻辑通道失败，状态 " + (response == null ? "无响应" : response.getStatus()));
        // The owner and channel are assigned only after success. Because closeChannel already ran
        // at the top, a failed open leaves the transport closed.
        channelOwner = owner;
        channel = response.getChannel();
        byte[] select = response.getSelectResponse();
        return select == null ? new byte[0] : select;
    }

    @Override public byte[] transmit(byte[] apdu) throws Exception {
        TelephonyManager owner = channelOwner;
        if (owner == null || !isChannelOpen()) throw new IOException("请先打开 Telephony 逻辑通道");
        if (apdu == null || apdu.length < 4) throw new IOException("APDU 至少 4 字节");
        // P3 is byte 4 read unsigned, or -1 for a bare 4-byte header. For example, 00 A4 00 0C 02
        // 3F 00 gives p3 = 2, and data becomes the next two bytes, "3F00".
        int p3 = apdu.length > 4 ? apdu[4] & 0xFF : -1;
        // Data is sent only when the APDU is longer than 5 bytes, so a case-2 APDU such as
        // 00B0000002 goes out with p3 = 2 and empty data.
        String data = apdu.length > 5 ? Hex.encode(Arrays.copyOfRange(apdu, 5, 5 + p3)) : "";
        String response = owner.iccTransmitApduLogicalChannel(channel, apdu[0] & 0xFF, apdu[1] & 0xFF,
                apdu[2] & 0xFF, apdu[3] & 0xFF, p3, data);
        // The reply is a hex string; fewer than 4 hex digits cannot hold SW1 and SW2.
        if (response == null || response.length() < 4) throw new IOException("Telephony 未返回 SW1/SW2");
        return Hex.decode(response);
    }

    @Override public void closeChannel() {
        TelephonyManager owner = channelOwner;
        // The card is asked to close only when a channel is recorded, but both fields are reset in
        // every case.
        if (owner != null && isChannelOpen()) owner.iccCloseLogicalChannel(channel);
        channelOwner = null;
        channel = IccOpenLogicalChannelResponse.INVALID_CHANNEL;
    }

    @Override public void shutdown() { closeChannel(); }

    @Override public boolean isChannelOpen() { return channel != IccOpenLogicalChannelResponse.INVALID_CHANNEL; }
}
