/*
 * Checks the row context menu's ringtone, notification and alarm items through Screen. setUp
 * mounts external storage and grants WRITE_EXTERNAL_STORAGE, and each test sets the WRITE_SETTINGS
 * app-op with allowWriteSettings before launch, because the screen reads that state when the item
 * is chosen. The tests cover three outcomes: with the op allowed, the track becomes each default
 * sound; tracks that cannot be used are refused with a toast or left out of the menu; with the op
 * denied, a confirmation dialog leads to the system's write-settings page for this package.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The row context menu's ringtone, notification and alarm sound items. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * A new Screen in each setUp, so every test starts with fresh services and reset statics.
     */
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        screen = new Screen();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted for every test; only the WRITE_SETTINGS op differs between tests.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The op is keyed by name, this process's uid and this package; false gives MODE_ERRORED
     * rather than MODE_DEFAULT.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) screen.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The media store's file behind the default sound of the type, checked to be that kind of sound. */
    private File defaultSound(int type, String kindColumn) {
        // A null projection returns every column; try-with-resources closes the cursor even when
        // an assertion fails.
        try (Cursor entry = screen.app.getContentResolver().query(
                RingtoneManager.getActualDefaultRingtoneUri(screen.app, type), null, null, null, null)) {
            // Fails when no media store row stands behind the default URI.
            assertTrue(entry.moveToFirst());
            // The flag column holds 1 for true, so a sound stored under the wrong kind fails here.
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(kindColumn)));
            return new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        }
    }

    @Test
    public void setsTheTrackAsEachKindOfSound() throws Exception {
        allowWriteSettings(true);
        // No playlist is saved, and the byte comparisons below expect row 0 to be the asset
        // Audio618862/morning_tone.ogg.
        screen.launch();
        byte[] asset;
        try (InputStream in = screen.app.getAssets().open("Audio618862/morning_tone.ogg")) {
            asset = in.readAllBytes();
        }

        // All three run on the same row in order; each choose settles, so one item's services have
        // finished before the next is chosen.
        screen.choose(0, "Set as ringtone");
        screen.choose(0, "Set as notification sound");
        screen.choose(0, "Set as alarm sound");

        File ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        // The file must sit directly in the standard Ringtones directory, checked by its parent's
        // name.
        assertEquals(Environment.DIRECTORY_RINGTONES, ringtone.getParentFile().getName());
        assertArrayEquals(asset, Files.readAllBytes(ringtone.toPath()));
        File notification = defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, notification.getParentFile().getName());
        File alarm = defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
        assertEquals(Environment.DIRECTORY_ALARMS, alarm.getParentFile().getName());
        assertArrayEquals(asset, Files.readAllBytes(alarm.toPath()));
    }

    @Test
    public void refusesWhatCannotBeARingtone() throws Exception {
        allowWriteSettings(true);
        // Row 0 is a live stream and row 1 an asset, both saved before launch so the screen loads
        // them.
        screen.saved(new AudioItem("Radio", "http://localhost/stream", "", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("Tone", "morning_tone.ogg", "", AudioItem.TrackType.ASSET)).launch();

        screen.choose(0, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // wasStarted also matches the component's class name, so this fails if SetRingtoneService
        // was started in any way.
        assertFalse(screen.runner.wasStarted(SetRingtoneService.class.getName()));

        TelephonyManager telephony = (TelephonyManager) screen.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no phone radio; the menu is built at each long press, so setting this
        // after launch still takes effect.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Each contextMenu call long-presses again and opens a new dialog.
        assertFalse(screen.contextMenu(1).contains("Set as ringtone"));
        assertTrue(screen.contextMenu(1).contains("Set as notification sound"));
    }

    @Test
    public void withoutWriteSettingsItOpensTheSettingsOfThisApp() throws Exception {
        allowWriteSettings(false);
        screen.launch();

        screen.choose(0, "Set as ringtone");
        // The support-library AlertDialog is not tracked by ShadowAlertDialog, so the latest
        // Dialog of any kind is read instead.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the button's handler start the settings activity.
        screen.settle();

        // The settings page must be started for a result, not with a plain startActivity.
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The package: URI points the settings page at this app alone.
        assertEquals("package:com.drasaren.Media.zaman.jamil2020", settings.getDataString());
    }
}
