package com.drasaren.Media.zaman.jamil2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Plays the system's part for started services: one instance a class, each started intent handed to it. */
final class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    final List<Intent> started = new ArrayList<>();
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /** Hands on the started intents until none is left; with wait, lets the IntentServices finish them. */
    void dispatch(boolean wait) throws Exception {
        boolean any;
        do {
            any = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                started.add(intent);
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                get(type).onStartCommand(intent, 0, ++startId);
                any = true;
            }
            if (wait) {
                for (Service service : new ArrayList<>(services.values())) {
                    if (service instanceof IntentService) {
                        Workers.idle((IntentService) service);
                    }
                }
            }
        } while (any);
    }

    /**
     * A bindService with the intent connects to this runner's instance of the service. Robolectric
     * also lists the bind among the started services; it is not handed to onStartCommand.
     */
    void serveBinds(Intent intent, Class<? extends Service> type) {
        bindOnly.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), get(type).onBind(intent));
    }

    /** A service was started with this action, or this is the started service's class name. */
    boolean wasStarted(String action) {
        for (Intent intent : started) {
            if (action.equals(intent.getAction()) || action.equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
