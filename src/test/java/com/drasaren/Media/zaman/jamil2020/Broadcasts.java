package com.drasaren.Media.zaman.jamil2020;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, category DEFAULT. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Forgets the app's singletons that outlive a test in the same sandbox: the local broadcast
     * manager with the receivers of earlier tests' services, and the table of cache maps.
     */
    static void resetStatics() throws ReflectiveOperationException {
        for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cachesByKey")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    Intent last(String suffix) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().endsWith(suffix)) {
                return received.get(i);
            }
        }
        return null;
    }

    /** Idles the main looper until a broadcast whose action ends with suffix arrives. */
    Intent await(String suffix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Intent intent = last(suffix);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + suffix + " in " + actions());
    }
}
