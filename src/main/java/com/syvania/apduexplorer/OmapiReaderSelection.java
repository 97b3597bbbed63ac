/*
 * Picks which OMAPI SIM reader to open from a list of readers. Reader names are mapped to
 * zero-based logical slots, and the result is ranked by carrier-privileged slot first, then slot
 * with a valid subscription, then any present SIM reader. Within each rank the lowest slot wins.
 * The returned Choice holds the list index, or -1, plus a user-facing reason.
 */
package com.syvania.apduexplorer;

import java.util.Collections;
import java.util.List;
import java.util.Set;

final class OmapiReaderSelection {
    private OmapiReaderSelection() {}

    // "SIM" maps to slot 0, "SIMn" to slot n-1; anything else is -1.
    static int logicalSlot(String readerName) {
        if ("SIM".equals(readerName)) {
            return 0;
        }
        if (readerName == null || !readerName.startsWith("SIM") || readerName.length() == 3) {
            return -1;
        }
        int value = 0;
        for (int i = 3; i < readerName.length(); ++i) {
            char c = readerName.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            int digit = c - '0';
            // This guard stops value*10+digit from overflowing int; a name with too many digits
            // returns -1 instead of wrapping.
            if (value > (Integer.MAX_VALUE - digit) / 10) {
                return -1;
            }
            value = value * 10 + digit;
        }
        // "SIM0" yields -1, since numbered readers start at 1; "SIM2" yields slot 1.
        return value >= 1 ? value - 1 : -1;
    }

    static Choice choose(List<ApduTransport.ReaderInfo> readers,
                         Set<Integer> carrierSlots,
                         Set<Integer> validSubscriptionSlots) {
        // Null slot sets are treated as empty, which moves the choice down to the next rank.
        if (carrierSlots == null) {
            carrierSlots = Collections.emptySet();
        }
        if (validSubscriptionSlots == null) {
            validSubscriptionSlots = Collections.emptySet();
        }
        if (readers == null) {
            return new Choice(-1, "没有可用的 SIM Reader");
        }
        int firstIndex = -1;
        int firstSlot = Integer.MAX_VALUE;
        int subscribedIndex = -1;
        int subscribedSlot = Integer.MAX_VALUE;
        int carrierIndex = -1;
        int carrierSlot = Integer.MAX_VALUE;
        for (int i = 0; i < readers.size(); ++i) {
            ApduTransport.ReaderInfo reader = readers.get(i);
            // Absent readers and names that do not map to a slot are skipped.
            if (reader == null || !reader.present) {
                continue;
            }
            int slot = logicalSlot(reader.name);
            if (slot < 0) {
                continue;
            }
            // The strict comparison keeps the earlier list index when two readers map to the same
            // slot.
            if (slot < firstSlot) {
                firstIndex = i;
                firstSlot = slot;
            }
            if (validSubscriptionSlots.contains(slot) && slot < subscribedSlot) {
                subscribedIndex = i;
                subscribedSlot = slot;
            }
            if (carrierSlots.contains(slot) && slot < carrierSlot) {
                carrierIndex = i;
                carrierSlot = slot;
            }
        }
        // Example: readers SIM1 and SIM2 with carrierSlots {1} and validSubscriptionSlots {0}
        // choose SIM2, because carrier privileges outrank subscription.
        if (carrierIndex >= 0) {
            return new Choice(carrierIndex, "已匹配 Carrier Privileges 授权订阅");
        }
        if (subscribedIndex >= 0) {
            return new Choice(subscribedIndex, "已匹配有效 SIM 订阅（授权未确认）");
        }
        if (firstIndex >= 0) {
            return new Choice(firstIndex, "按有效 SIM Reader 顺序选择（订阅映射未确认）");
        }
        return new Choice(-1, "没有可用的 SIM Reader");
    }

    static final class Choice {
        /**
         * This is an index into the readers list passed to choose, not a slot number; -1 means no
         * reader.
         */
        final int index;
        final String reason;

        Choice(int index, String reason) {
            this.index = index;
            this.reason = reason;
        }
    }
}
