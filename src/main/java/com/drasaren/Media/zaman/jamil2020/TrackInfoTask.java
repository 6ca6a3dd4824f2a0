package com.drasaren.Media.zaman.jamil2020;

/** A running track-info lookup, which the screen cancels when it no longer waits for it. */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
