package com.drasaren.Media.zaman.jamil2020;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, for PendingIntents. */
public final class RequestIds {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestIds() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
