/*
 * Defines the card-access contract the UI drives: discover readers, open a channel on one reader
 * by AID, transmit APDUs over that channel, then closeChannel and finally shutdown. isChannelOpen
 * tells callers whether transmit currently has a channel to use.
 */
package com.syvania.apduexplorer;

import java.util.List;

/**
 * APDU 传输抽象：把“发现读卡器 / 打开通道 / 发 APDU / 关通道”从 UI 流程里解耦出来。
 */
public interface ApduTransport {

    /** 读卡器简要信息（用于 UI 展示）。 */
    final class ReaderInfo {
        public final String name;
        public final boolean present;
        public ReaderInfo(String name, boolean present) {
            this.name = name;
            this.present = present;
        }
        @Override public String toString() {
            // The label shows whether a secure element was detected in the reader.
            return name + (present ? "  · 已检测到安全元件" : "  · 未检测到安全元件");
        }
    }

    /** 列出可用读卡器。 */
    List<ReaderInfo> discover() throws Exception;

    /** 在指定读卡器上打开逻辑通道并选择 AID。 */
    byte[] open(String readerName, String aidHex) throws Exception;

    /** 发送 APDU，返回完整响应（含 SW1SW2）。 */
    byte[] transmit(byte[] apdu) throws Exception;

    /** 关闭当前通道。 */
    void closeChannel();

    /** 释放底层连接。 */
    void shutdown();

    /** 当前是否处于通道已打开状态。 */
    boolean isChannelOpen();
}
