/*
 * Stand-in for the phone around the app under Robolectric, named as the application in
 * robolectric.properties. It installs the AndroidKeyStore stand-in, puts a SIM card (a VsimCos read
 * from sim-card.properties) in slot 1 behind OMAPI reader SIM1 and behind Telephony with its
 * subscription and carrier privileges, and keeps the app's services that HostContext runs.
 */
package com.syvania.apduexplorer.stubs;

import android.app.Application;
import android.app.Service;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.syvania.apduexplorer.Hex;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSecureElementService;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PhoneApplication extends Application {
    static final int SUBSCRIPTION = 1;
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public VsimCos card;

    @Override public void onCreate() {
        super.onCreate();
        AndroidKeyStoreStandIn.install();
        Properties profile = new Properties();
        try (InputStream in = PhoneApplication.class.getResourceAsStream("/sim-card.properties")) {
            profile.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        card = VsimCos.card(profile);
        byte[] usim = Hex.decode(VsimCos.USIM_AID);
        ShadowSecureElementService.addMockApplet(new ShadowSecureElementService.MockApplet("SIM1", usim) {
            @Override public byte[] getSelectResponse() { return card.openChannel(usim); }
            @Override public byte[] processRequestApdu(byte[] apdu) { return card.transmit(apdu); }
        });
        TelephonyManager telephony = getSystemService(TelephonyManager.class);
        TelephonyManager sim1 = new TelephonyManager(this, SUBSCRIPTION);
        ShadowTelephonyManager phone = Shadow.extract(telephony);
        phone.setPhoneCount(2);
        phone.setSimState(0, TelephonyManager.SIM_STATE_READY);
        phone.setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        phone.setTelephonyManagerForSubscriptionId(SUBSCRIPTION, sim1);
        ((ShadowTelephonyManager) Shadow.extract(sim1)).setHasCarrierPrivileges(SUBSCRIPTION, true);
        ((ShadowSubscriptionManager) Shadow.extract(getSystemService(SubscriptionManager.class))).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(SUBSCRIPTION).setSimSlotIndex(0)
                        .setIccId(profile.getProperty("iccid")).setDisplayName(profile.getProperty("tag")).buildSubscriptionInfo());
    }
}
