/*
 * Checks startup: launching the app shows the local COS status line, and CosService runs in the
 * foreground with notification ID 301. A second test builds the service directly. It shows that
 * blocking calls are refused on the main thread and that queued work answers through a callback.
 */
package com.syvania.apduexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvania.apduexplorer.stubs.AppHost;
import com.syvania.apduexplorer.stubs.PhoneApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** J1: CosService runs in the foreground, bound, and the screen shows the COS status. */
    @Test public void opensWithLocalCosStatus() {
        AppHost host = AppHost.launch();
        assertTrue(host.screen().startsWith("COS 状态：READY;COS=V1.0.0;SLOTS=16;PROFILES=0;ACTIVE=0;"));
        PhoneApplication app = (PhoneApplication) RuntimeEnvironment.getApplication();
        // PhoneApplication keeps running services keyed by class name; get() on the stored entry
        // yields the instance.
        CosService cos = (CosService) app.services.get(CosService.class.getName()).get();
        assertEquals(301, Shadows.shadowOf(cos).getLastForegroundNotificationId());
    }

    /** CosService refuses to block the main thread and gates work on its READY initialisation. */
    @Test public void cosServiceGuards() throws Exception {
        CosService cos = org.robolectric.Robolectric.buildService(CosService.class).create().get();
        // Robolectric runs the test on the main looper thread, so executeBlocking must throw here.
        try { cos.executeBlocking("STATUS", "", false); throw new AssertionError(); }
        catch (IllegalStateException expected) { assertTrue(expected.getMessage().contains("main thread")); }
        // A one-element array lets the callback lambda hand its reply back to the test.
        String[] reply = new String[1];
        cos.submit("NOPE", "", false, r -> reply[0] = r);
        AppHost.until(() -> reply[0] != null, 5000);
        assertEquals("ERROR: Unknown operation", reply[0]);
    }
}
