/*
 * Stand-in for the modem's side of TelephonyManager's logical-channel calls, which Robolectric
 * does not shadow: iccOpenLogicalChannel, iccTransmitApduLogicalChannel and iccCloseLogicalChannel
 * reach the SIM card of PhoneApplication, and, as on a phone, need carrier privileges.
 */
package com.syvania.apduexplorer.stubs;

import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import com.syvania.apduexplorer.Hex;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.HashSet;
import java.util.Set;

@Implements(TelephonyManager.class)
public class ShadowSimTelephony extends ShadowTelephonyManager {
    private final Set<Integer> channels = new HashSet<>();

    private VsimCos card() {
        if (!realTelephonyManager.hasCarrierPrivileges()) throw new SecurityException("No carrier privilege");
        return ((PhoneApplication) RuntimeEnvironment.getApplication()).card;
    }

    @Implementation protected IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid) {
        byte[] select = card().openChannel(Hex.decode(aid));
        if (select == null) return new IccOpenLogicalChannelResponse(IccOpenLogicalChannelResponse.INVALID_CHANNEL,
                IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT, null);
        int channel = 1;
        while (channels.contains(channel)) channel++;
        channels.add(channel);
        return new IccOpenLogicalChannelResponse(channel, IccOpenLogicalChannelResponse.STATUS_NO_ERROR, select);
    }

    @Implementation protected String iccTransmitApduLogicalChannel(int channel, int cla, int instruction,
            int p1, int p2, int p3, String data) {
        if (!channels.contains(channel)) return null;
        String apdu = Hex.encode(new byte[] {(byte) cla, (byte) instruction, (byte) p1, (byte) p2})
                + (p3 < 0 ? "" : String.format("%02X", p3)) + (data == null ? "" : data);
        return Hex.encode(card().transmit(Hex.decode(apdu)));
    }

    @Implementation protected boolean iccCloseLogicalChannel(int channel) { return channels.remove(channel); }
}
