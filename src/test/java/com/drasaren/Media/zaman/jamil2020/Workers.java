package com.drasaren.Media.zaman.jamil2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.os.Looper;

import java.lang.reflect.Field;

/** Waits for an IntentService's worker thread to handle everything queued so far. */
final class Workers {
    private Workers() {
    }

    static void idle(IntentService service) throws ReflectiveOperationException {
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        shadowOf((Looper) field.get(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
