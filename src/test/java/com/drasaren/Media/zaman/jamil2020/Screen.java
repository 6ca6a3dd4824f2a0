/*
 * Drives the Audio618862 screen under Robolectric the way a test user would. The constructor
 * resets Broadcasts' statics, makes every MediaPlayer source report a 65000 ms duration, and
 * routes binds of AudioService and AudioCacheService to the ServiceRunner's single instances. A
 * test may call saved before launch to choose the playlist, then launch, then interact. Each tap,
 * click, menu or choose ends in settle, which hands started intents to their services, waits for
 * IntentService workers and drains the main looper. The row helpers lay the RecyclerView out at a
 * fixed size first, because rows exist only as laid-out children.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The player screen as a user meets it: launched, with the system's part played by a ServiceRunner. */
final class Screen {
    /**
     * Shared with the tests, which use it for system services, permissions and assets.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceRunner runner = new ServiceRunner();
    /**
     * Null until launch; every helper that reads views needs launch first.
     */
    ActivityController<Audio618862> controller;
    Audio618862 activity;

    Screen() throws Exception {
        // Runs before serveBinds, whose calls to get create the services.
        Broadcasts.resetStatics();
        // MediaInfo takes a duration and a preparation delay, so every track reports 65000 ms
        // (1:05) and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // A bind matches only when action, component and the rest of the FilterComparison are
        // equal to this intent.
        runner.serveBinds(new Intent("com.example.player.audio.action.START", null, app, AudioService.class), AudioService.class);
        runner.serveBinds(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    /** Saves the screen's playlist file, which the next launch loads, with these tracks. */
    Screen saved(AudioItem... items) throws Exception {
        // Written before launch because launch is when the screen loads this file; calling it
        // afterwards changes nothing already shown.
        new Playlist.PlaylistLoader(new Playlist("Audio618862/playlist_909424_794654_618862", "saved", Arrays.asList(items)))
                .write(app, "Audio618862_playlist.json");
        return this;
    }

    Screen launch() throws Exception {
        // setup runs create, start, postCreate, resume and makes the window visible, before settle
        // hands on anything those steps started.
        controller = Robolectric.buildActivity(Audio618862.class).setup();
        activity = controller.get();
        settle();
        return this;
    }

    /** Hands on what the screen started and lets the main thread run. */
    void settle() throws Exception {
        // The true argument also drains each IntentService's worker, repeating until no new intent
        // appears.
        runner.dispatch(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds, for work on background threads. */
    void await(BooleanSupplier condition) throws Exception {
        // Up to 500 rounds of 10 ms plus a settle each, about five seconds; a condition that
        // already holds returns without sleeping.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle();
        }
        // Checked once more so a condition met by the last settle still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView creates its row views only on layout; 1000 by 3000 px leaves room for
        // many rows, and rows below 3000 px are never created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row view must be a TextView, or the cast throws ClassCastException.
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    boolean isMarked(int row) {
        // The row index counts laid-out children from the top, the same numbering rows uses.
        return list().getChildAt(row).isSelected();
    }

    void tapRow(int row) throws Exception {
        list().getChildAt(row).performClick();
        settle();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        // INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the row and returns the titles of its context menu, which stays open. */
    List<String> contextMenu(int row) throws Exception {
        list().getChildAt(row).performLongClick();
        // Only the main looper runs, with no service dispatch, so the menu dialog stays open for
        // choose.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the latest framework AlertDialog; each item's toString is its title.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses the row and chooses the context menu item with the title. */
    void choose(int row, String title) throws Exception {
        // A missing title long-presses the row once more, only to build the failure message.
        int index = contextMenu(row).indexOf(title);
        if (index < 0) {
            throw new AssertionError(title + " is not in " + contextMenu(row));
        }
        // The dialog opened by the contextMenu call above; clickOnItem takes the index found in
        // its list.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        settle();
    }
}
