/*
 * Stand-in for the Android system's service host: when the app starts or binds one of its own
 * services, the service is created (or the one still running is used), started with the intent as
 * Android would, or bound through its real onBind. A service that stopped itself is destroyed and
 * made anew on its next start. Other services (OMAPI's) go to Robolectric as usual.
 */
package com.syvania.apduexplorer.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Map;

@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {
    private static int startId;

    /** startForegroundService reaches this too. */
    @Implementation @Override protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        start(intent);
        return name;
    }

    @Implementation @Override protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ServiceController<? extends Service> service = running(intent);
        if (service != null) Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        return super.bindService(intent, connection, flags);
    }

    private static void start(Intent intent) {
        ServiceController<? extends Service> service = running(intent);
        if (service != null) service.withIntent(intent).startCommand(0, ++startId);
    }

    private static ServiceController<? extends Service> running(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (!(app instanceof PhoneApplication) || component == null || !component.getPackageName().equals(app.getPackageName())) return null;
        Map<String, ServiceController<? extends Service>> services = ((PhoneApplication) app).services;
        ServiceController<? extends Service> service = services.get(component.getClassName());
        if (service != null && Shadows.shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                return null;
            }
            services.put(component.getClassName(), service);
        }
        return service;
    }
}
