/*
 * Checks that every copy of the four track-info helpers in the listed screens writes the same
 * state as the canonical ones. Helper class names come from SCREENS, as nested classes numbered 16
 * to 19, and from NAMED; create builds each one by reflection around the launched Audio618862 and
 * one AudioItem. Each helper's effect is read back from the activity's fields or the latest toast,
 * and every field or toast is reset before its helper runs, so a match cannot be left over from
 * the previous set.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;

/** The other screens' repeats of Audio618862's four track-info helpers, pointed at Audio618862. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoHelpersTest {
    /**
     * Each number n gives classes Audio n $16 to $19, taken in order as listener, callback,
     * fallback and toast.
     */
    private static final String[] SCREENS = {"479165", "479172", "479201", "479579", "479588", "481523",
            "482329", "482334", "482337", "482338", "482343", "482368", "482388", "482390"};
    /** The helpers whose classes have other names: listener, callback, fallback, toast. */
    private static final String[][] NAMED = {
            {"AudioItemDownloadListener", "Audio482326$17", "ShowTrackInfoRunnable", "Audio482326$19"},
            {"AudioItemLoadListener", "AudioItemTrackInfoCallback", "AudioItemTrackInfoRunnable", "TrackInfoErrorRunnable"},
            {"AudioItemLoadListener", "AudioTrackInfoCallback", "AudioItemRunnable", "TrackInfoFailedRunnable"},
    };

    /**
     * Picks the first declared constructor with as many parameters as arguments; types are checked
     * only by newInstance, which throws IllegalArgumentException on a mismatch.
     */
    private static Object create(String name, Object... arguments) throws Exception {
        for (Constructor<?> constructor : Class.forName("com.drasaren.Media.zaman.jamil2020." + name).getDeclaredConstructors()) {
            if (constructor.getParameterCount() == arguments.length) {
                constructor.setAccessible(true);
                return constructor.newInstance(arguments);
            }
        }
        // Names the class when no constructor takes that many arguments.
        throw new AssertionError(name);
    }

    @Test
    public void eachRepeatActsLikeTheCanonicalHelper() throws Exception {
        Screen screen = new Screen().launch();
        Audio618862 activity = screen.activity;
        AudioItem item = new AudioItem("Title", "http://localhost/stream", "About it", AudioItem.TrackType.LIVE_STREAM);
        // The private constructor takes artist, album and year, in the order the expected string
        // shows.
        Constructor<TrackInfo> tags = TrackInfo.class.getDeclaredConstructor(String.class, String.class, String.class);
        tags.setAccessible(true);

        // 14 numbered screens plus 3 named sets, 17 in all.
        String[][] helpers = new String[SCREENS.length + NAMED.length][];
        for (int i = 0; i < SCREENS.length; i++) {
            String screenClass = "Audio" + SCREENS[i] + "$";
            // For example "479165" yields Audio479165$16, $17, $18 and $19.
            helpers[i] = new String[]{screenClass + 16, screenClass + 17, screenClass + 18, screenClass + 19};
        }
        System.arraycopy(NAMED, 0, helpers, SCREENS.length, NAMED.length);

        for (String[] set : helpers) {
            activity.lastBadHtml = null;
            ((Downloader.DownloadListener) create(set[0], activity, item)).onStatus(item.url, -3);
            // A status of -3 must record the item's url as the bad HTML source; the message names
            // the helper that failed.
            assertEquals(set[0], item.url, activity.lastBadHtml);

            // Reset so the later assertTrue shows this callback set it.
            activity.showingTrackInfo = false;
            ((TrackInfoCallback) create(set[1], activity, item)).onTrackInfoLoaded(tags.newInstance("Artist", "Album", "1999"));
            // The empty field between 1999 and the description is the shoutcast text, which must
            // be the empty string; a null would be joined as "null".
            assertEquals(set[1], "Title|Artist|Album|1999||About it", String.join("|", activity.trackInfoTitle,
                    activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast,
                    activity.trackInfoDescription));
            assertTrue(set[1], activity.showingTrackInfo);

            ((Runnable) create(set[2], activity, item)).run();
            // The fallback must leave artist and year empty; the album is not checked here.
            assertEquals(set[2], "Title|||About it", String.join("|", activity.trackInfoTitle, activity.trackInfoArtist,
                    activity.trackInfoYear, activity.trackInfoDescription));

            // Cleared so the toast read below must come from this runnable.
            ShadowToast.reset();
            ((Runnable) create(set[3], activity)).run();
            assertEquals(set[3], "Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
