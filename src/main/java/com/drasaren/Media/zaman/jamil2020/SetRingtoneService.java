/*
 * Handles each request on the IntentService worker thread. It reads the track, its asset folder
 * and the sound type from the extras, picks the matching public folder and fills the media store
 * values. It then copies the audio there, registers the copy and makes it the default for that
 * type. On Android Q and later the media store row comes first and the copy goes through its
 * stream. Earlier versions write a plain file and insert the row afterwards. In every case the
 * request's own extras travel back in the result broadcast.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio into the public
 * folder of that kind of sound, adds the copy to the media store and makes it the default.
 * Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.player.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // Alarm and notification types get their own folders, and any other type value goes to
            // the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The copy keeps the file name from the end of the track URL, so two tracks with the
            // same last segment land on the same name.
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the URL's extension and is null when that extension is
            // unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url)));
            // Exactly one of the three flags is set when type is one of the three known constants,
            // and IS_MUSIC keeps the copy out of music listings.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = null;
            OutputStream copy;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the file in the public folder and hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy = getContentResolver().openOutputStream(uri);
            } else {
                // Before Q the app writes straight into the public directory, creating it if
                // needed, and records the absolute path in the DATA column.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                copy = new FileOutputStream(file);
            }
            // Closing both streams in try-with-resources also closes the media store stream or
            // file opened above, even if the copy fails.
            try (InputStream in = open(item, folder); OutputStream out = copy) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // A null uri means the pre-Q branch ran, so the row is inserted only now that the file
            // is complete, under the content URI for that path.
            if (uri == null) {
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which item and type this result is
        // for.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** The track's audio: an asset of the folder, the cached copy of a remote file, or the file itself. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset tracks are looked up under the folder when one is given; a null or empty
            // folder means the asset name is used as is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cached copy is used only if the map says it is cached and the file is still on disk;
        // otherwise the track is streamed from its URL.
        if (cache != null && cache.isCached(item.url) && new File(cache.getPath(item.url)).exists()) {
            return new FileInputStream(cache.getPath(item.url));
        }
        return new URL(item.url).openStream();
    }
}
