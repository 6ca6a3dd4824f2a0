/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, next, previous, seek, shuffle and repeat choices to a bound
 * AudioService, mostly as startService intents that carry the service's own action strings. A
 * second bound service, AudioCacheService, keeps records of downloaded copies of tracks, and
 * CacheSyncTask checks those records against the files on disk once that service connects. Three
 * local broadcast receivers are registered in onStart and removed in onStop; they bring player
 * state, playlist load and expand results, and ringtone results back into the views. Shuffle and
 * repeat modes are stored in shared preferences, and those stored values win over the playlist's
 * or the service's own values.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and it also takes the adapter's
 * row-click and row-context-menu callbacks. Because the adapter is built with `this` three times,
 * a row tap comes in through onItemClick and a long press through onCreateItemContextMenu.
 */
public class Audio618862 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so every instance of the activity shares one helper. Only isParentReachable reads
     * it, passing the fixed tag "material".
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    private static boolean enabledFlag = true;
    /**
     * Set in onCreate. The three receiver fields below are non-null only between onStart, which
     * creates and registers them, and onStop, which unregisters them and sets them back to null.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refers to the refresh entry only when onCreateOptionsMenu kept it, which happens when
     * needRefreshAction is true; otherwise it is null. While it is null, showRefreshAction cannot
     * show progress yet and records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * These three flags go into the instance-state bundle and are read back in onCreate, so a
     * rotation keeps the refresh action and the expandable-playlist decision.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Holds the last text passed to setTrackTitle. Several paths compare it with the no_track
     * string so that a real title is not replaced by an empty or default one.
     */
    private String statusText;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound becomes true in the connection callback. serviceBinding is set before each
     * bindService call, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Obtained from the binder in onServiceConnected. It stays null until then and is set to null
     * again in onDestroy, so almost every method checks it before use. A disconnect clears only
     * serviceBound and leaves this reference as it was.
     */
    private AudioService audioService;
    private CacheHandle pendingCacheHandle;
    /**
     * In onStart this holds the boolean that bindService returns, so it can be true before
     * cacheConnection's callback has actually delivered cacheService.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    /**
     * All five menu switches start true and nothing here reassigns them. The context-menu builder
     * reads them and so does the matching handler, so an entry that gets hidden is also ignored if
     * it is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, and -1 means no
     * request. The request is carried out by whichever comes first, the player connection or
     * refreshList. autoPlayPending asks for track 0 instead, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * State for the track-info dialog (dialog id 2) and for its pending lookup (dialog id 3). All
     * of it is written to the instance-state bundle, so an open dialog, or a lookup still in
     * progress, survives a rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared with a track URL in isNewHtml to decide whether a live-stream lookup should
     * download again. Declared volatile, so a write made on one thread is seen by reads on
     * another. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate resolves the application-name resource through AppTitles. The share
     * fallbacks use it to build the "listening to" text.
     */
    int appNameRes = -1;
    /**
     * The three storage request codes record which sound type the permission request was for.
     * APP_SETTINGS_WRITE_REQUEST is the activity-result code used when the system write-settings
     * screen is opened.
     */
    private static final int PERMISSIONS_REQUEST_FOR_RINGTONE_STORAGE = 1;
    private static final int PERMISSIONS_REQUEST_FOR_NOTIFICATION_STORAGE = 2;
    private static final int PERMISSIONS_REQUEST_FOR_ALARM_STORAGE = 3;
    private static final int APP_SETTINGS_WRITE_REQUEST = 50;
    /**
     * Together these hold one pending set-sound request while it passes through the dialogs, the
     * system settings screen and the permission prompt. -1 in both means nothing is pending, and
     * every exit path resets them.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast is created lazily and reused by showToast, which only swaps its text before
     * showing it.
     */
    private Toast toast = null;
    /**
     * ARGB values: white with alpha 0xDF, about 87 percent opaque. applyToolbarColors overwrites
     * both. defaultIconColor tints the main controls, and toolbarIconColor tints the shuffle and
     * repeat toggles when they are inactive.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * Created when the activity is constructed, so the Runnables it posts run on the main thread,
     * where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible to show the paused
     * state. It is started when the service reports Paused. startBlink stops it and leaves the
     * label visible.
     */
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) {
                return;
            }
            // The flag is read before it is flipped. Starting from false, the first tick hides the
            // label and the next one shows it again.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });
    private boolean blinkVisible = false;
    /**
     * Refreshes the seek bar and elapsed time once a second. It re-posts itself on the seek bar
     * only while the service reports playing, so the loop ends on pause or stop and is started
     * again by updatePlayerControls.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService == null || seekBar == null) {
                return;
            }
            position = audioService.getPosition();
            // A position of -1 means the service has no position. The bar is still given -1, which
            // ProgressBar clamps to its minimum, and the label shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Bound from onStart and from playTrack. On connection it adopts the service, brings the two
     * playlists together, and then carries out any autoplay that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object, and its get() can yield null,
            // which is why the null checks follow.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Called before the playlist reconciliation below, so the controls reflect the
            // service's state even when this activity has no playlist yet.
            updatePlayerControls();

            if (audioService != null) {
                // A service that was already paused on this playlist when the activity binds does
                // not send a Paused broadcast, so the blink has to be started here.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlayerState playerState = audioService.getPlayerState();
                    if (playerState == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // If the service holds the same playlist, adopt the service's instance.
                    Playlist aPlaylist = audioService.getPlaylist();
                    // After adopting the service's instance, both sides hold the same Playlist
                    // object. Later changes made through either side, such as shuffle order or
                    // current index, are then shared. The pending seek is reset and autoplay
                    // turned off so the service does not act on its own.
                    if (aPlaylist != null && aPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(aPlaylist)) {
                            playlist = aPlaylist;
                            audioService.pendingSeekPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                            if (pa != null) {
                                pa.setPlaylist(aPlaylist);
                            }
                        }
                    } else {
                        // If the bound service playlist doesn't exist yet or is empty, then set the
                        // service playlist to ours.
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A specific requested track takes priority. Track 0 is used only when
                    // autoPlayPending is set without a track number. Both requests are cleared so
                    // that refreshList does not play them a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // getShuffleMode and getRepeatMode read the stored preference first, so the toggles
            // show the saved modes even if the service's playlist carries different ones.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection it points the cache service at the shared record file and then merges in this
     * activity's own file. The merge runs after the switch so the merged records land in the
     * shared file. After that it starts CacheSyncTask to check the records against the disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio618862_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio618862.this;
            cacheTask.execute();
        }

        // Clears the bound flag and the pending handle. cacheService keeps its last reference.
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheHandle = null;
        }
    };

    /**
     * Builds share text in the form "title (artist, album, year)", leaving out missing parts. For
     * example, title "Song" with an empty artist, album "A" and year "1999" gives "Song (A,
     * 1999)". A web-link item also gets its URL after a space. With no title, only the URL is
     * used. The result is always passed through the listening_to string format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        // A null item gives a null title, and then a null URL in the else branch, so the format
        // receives an empty string.
        String title = item != null ? item.title : null;
        if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Format: "title (artist, album, year)", leaving out missing parts.
            String tmp = title;
            if (hasArtist || hasAlbum || hasYear) {
                tmp = tmp + " (";
                if (hasArtist) {
                    tmp = tmp + artist;

                    if (hasAlbum) {
                        tmp = tmp + ", " + album;
                    }

                    if (hasYear) {
                        tmp = tmp + ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        tmp = tmp + album;

                        if (hasYear) {
                            tmp = tmp + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            tmp = tmp + year;
                        }
                    }
                }
                tmp = tmp + ")";
            }

            nowPlaying = tmp;

            // For web links the URL is appended even when the title part is present, so the
            // receiver of the shared text can open it.
            if (item.isWebLink()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }

                nowPlaying += item.url;
            }
        } else {
            String url = item != null ? item.url : null;
            if (url != null && url.length() > 0) {
                nowPlaying = item.url;
            }
        }

        String text = getString(R.string.listening_to, nowPlaying);
        return text;
    }

    /**
     * Records the request first, so the permission callback and the dialog buttons can find it. If
     * storage permission is already granted, the sound is set at once. If not, a rationale dialog
     * or a direct permission request follows, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        // Store request so we can check again after APP_SETTINGS_WRITE_REQUEST.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {

            // We don't have permission so prompt the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why we need the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    // The same listener serves both buttons of showConfirmDialog and tells them
                    // apart by `which`.
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Asks with the stored permissionRequestCode, so the later callback
                            // can map the answer back to the sound type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permissions
                                ActivityCompat.requestPermissions(
                                        Audio618862.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        permissionRequestCode);
                                break;
                            // Declining, or any other button, drops the pending request so a later
                            // callback cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // Request permissions
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        }
        // We have permission to write to external storage
        else {

            // Maps each request code to its RingtoneManager type. Unknown codes fall through
            // without action, but the request is still reset below.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_FOR_RINGTONE_STORAGE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_FOR_NOTIFICATION_STORAGE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_FOR_ALARM_STORAGE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset request
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio618862_PlaylistManager to read the saved JSON playlist. The reply arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles, and
     * NOT_LOADED leads to expandPlaylist. onCreate passes a one-day maxAge, or 0 when it is
     * restoring track-info state.
     */
    private void loadPlaylist(long maxAge) {
        // Request the playlist service load the playlist from JSON in a background thread.
        Intent intent = new Intent(
                "com.example.player.Audio618862.PlaylistManager.action.LOAD",
                null,
                this,
                Audio618862_PlaylistManager.class);

        intent.putExtra(
                "com.example.player.PlaylistManager.extra.FILENAME",
                "Audio618862_playlist.json");
        intent.putExtra(
                "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. With lastBadHtml null, any
     * non-null URL counts as new, because equals(null) is false.
     */
    private boolean isNewHtml(String html7) {
        return html7 != null && !html7.equals(lastBadHtml);
    }

    /**
     * The lookup is over when this runs, so the task and the pending item are cleared at once.
     * Building the text and showing the dialog are then posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult info) {
        infoTask = null;
        trackInfoItem = null;

        Handler handler = this.handler;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            public final void run() {
                // Dismisses the "getting track info" progress dialog (id 3) before the result
                // dialog (id 2) is shown.
                removeDialog(3);

                String trackInfoTitle;
                String trackInfoArtist = "";
                String trackInfoAlbum = "";
                String trackInfoYear = "";
                String trackInfoShoutcast = "";
                String trackInfoDescription = item.description;

                // The result is compared with DownloadResult.empty() by identity. Only a non-empty
                // result adds the stream statistics; otherwise just the item's title is used.
                if (info != null && info != DownloadResult.empty()) {
                    String newLine = System.getProperty("line.separator");

                    String infoTitle = info.getTitle();
                    // For example, item title "Radio" with result title "Live Show" gives "Radio",
                    // a blank line, and then "Live Show".
                    if (infoTitle.length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + infoTitle;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    int status = info.status;
                    int peak = info.peakListeners;
                    int maxListeners = info.maxListeners;
                    int currentListeners = info.currentListeners;
                    int uniqueListeners = info.uniqueListeners;
                    int bitrate = info.bitrate;

                    // Five lines: online or offline status, current and unique listeners, peak,
                    // maximum, and bitrate. The last line has no trailing line separator.
                    trackInfoShoutcast += getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                    trackInfoShoutcast += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + newLine;
                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners, peak) + newLine;
                    trackInfoShoutcast += getString(R.string.metadata_max_listeners, maxListeners) + newLine;
                    trackInfoShoutcast += getString(R.string.metadata_bitrate, bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                // Save results.
                Audio618862.this.trackInfoTitle = trackInfoTitle;
                Audio618862.this.trackInfoArtist = trackInfoArtist;
                Audio618862.this.trackInfoAlbum = trackInfoAlbum;
                Audio618862.this.trackInfoYear = trackInfoYear;
                Audio618862.this.trackInfoShoutcast = trackInfoShoutcast;
                Audio618862.this.trackInfoDescription = trackInfoDescription;
                // A new result always opens at the top of the dialog. A saved scroll offset only
                // comes back through onCreate after a rotation.
                Audio618862.this.trackInfoScrollY = 0;
                // Must be true before showDialog(2), because onPrepareDialog leaves the dialog
                // empty when showingTrackInfo is false.
                showingTrackInfo = true;

                showDialog(2);

                isNewHtml(item.url);
            }
        });
    }

    /**
     * A fixed preferences file that holds the shuffle and repeat modes. The scroll position uses
     * getPreferences instead, which is keyed by this activity's class name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then updates the
     * toggle, stores the mode name and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

        }

        Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;

            // Only reshuffle the service playlist if it doesn't match ours.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when there is no local playlist, or when its
                // order differs from the one just shuffled. This way a shared or already matching
                // order is not shuffled a second time.
                if (playlist == null || !aPlaylist.hasSameOrder(playlist)) {
                    aPlaylist.shuffle();
                }
            }

        }

        updateShuffleButton(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode is next read.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the default color. SEQUENTIAL resets the icon and
     * uses the toolbar toggle color. Any other value resets the icon and returns early with the
     * toolbar color.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView == null) {
            return;
        }

        int tint;

        switch (mode) {
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                return;
            case SHUFFLE:
                tint = defaultIconColor;
                break;
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = toolbarIconColor;
                break;
        }

        imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the toggle, stores the
     * mode name in the preferences, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon in the toolbar toggle color. ONE_TRACK shows the repeat-one
     * icon, and ALL_TRACKS the plain icon, both ending with the default color. The icon shape is
     * what tells those two apart.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        int tint;

        switch (mode) {
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                return;
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = toolbarIconColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = defaultIconColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                imageView.setColorFilter(tint);
                tint = defaultIconColor;
                break;
        }

        imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both buttons share one listener. The cancel listener handles Back or a tap outside, which
     * call neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog _dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        _dialog.show();
    }

    /**
     * True only when a service is bound, a local playlist exists, and the service's playlist is
     * the same playlist. Player broadcasts and controls use this to ignore playback that belongs
     * to another screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause. A service playing another playlist counts as not
     * playing here, so play is shown. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * From API 23 the WRITE_SETTINGS permission has to be granted by the user through
     * Settings.System.canWrite. Earlier versions report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the pending request, then asks the user whether to open the system write-settings
     * screen. On return, onActivityResult checks again and continues with checkStoragePermission.
     */
    private void checkWriteSettingsPermission(int requestCode, int trackIndex) {
        // Store request so we can check again after APP_SETTINGS_WRITE_REQUEST.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Prompt the user
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for modifying settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, APP_SETTINGS_WRITE_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the view up lazily and skips it if the layout has no such view.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Called with -1 from onCreate and with the swatch color from onToolbarSwatchReady. -1 means
     * the color is taken from the toolbar theme's contrast color. Because -1 is also the ARGB
     * value of opaque white, an opaque-white accent follows the theme path as well.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultIconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            defaultIconColor = accentColor;
        }

        toolbarIconColor = defaultIconColor;

        // The toggle color starts as the default color and is replaced with an accent picked
        // against the toolbar theme color when a theme is set.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {

            // Choose a matching color for the toggle indicators.
            int themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            toolbarIconColor = ThemeUtils.pickAccentColor(themeColor, defaultIconColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, track not a live
     * stream, and phone service for the ringtone type. The first failure shows a toast. After
     * that, SetRingtoneService does the work and reports back through the broadcasts that
     * ringtoneReceiver listens for.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony. Notification and alarm sounds are still set on
        // devices without a phone.
        if (!hasPhoneService()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns "audio_event", the lowercase of "Audio" with a suffix.
     */
    private static String getEventName() {
        String className = "Audio".toLowerCase();
        return className + "_event";
    }

    /**
     * Moves the playlist's current index before any check, so the selection changes even if
     * nothing plays. The item is taken from the adapter, so the adapter must already be set.
     * Without a service it returns. Otherwise it hands the playlist to the service and sends the
     * play action with the track index.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        RecyclerView.Adapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        adapter = recyclerView.getAdapter();
        if (adapter != null) {
           item = ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.pendingSeekPosition = 0;
        audioService.setAutoPlay(false);

        Intent serviceIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
        );

        serviceIntent.putExtra("com.example.player.extra.TRACK_INDEX", trackIndex);
        startService(serviceIntent);
        // Dropping the cached view makes the next setTrackTitle look up the title view again.
        trackTitleView = null;

        // Bind
        if (!serviceBound) {
            serviceBinding = true;
            bindService(
                    serviceIntent,                  // intent to bind with
                    playerConnection,               // interface to callback
                    Context.BIND_AUTO_CREATE);      // create service if needed
        } else {
            updatePlayerControls();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants. Callers pass only those
     * three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons still see the
     * latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds a playlist shell with the same storage key and owner class that onCreate uses. It
     * hands that shell to the manager through the static setCurrentPlaylist, then asks the manager
     * to fill it from the resource arrays and save it. The refresh spinner stays up until a
     * PLAYLIST_EXPANDED broadcast, or an ERROR_EXPANDING error, hides it.
     */
    private void expandPlaylist() {
        // Request the playlist service expand the playlist in a background thread.
        Intent intent = new Intent(
                "com.example.player.Audio618862.PlaylistManager.action.EXPAND", // action
                null,                               // uri
                this.getApplicationContext(),           // context
                Audio618862_PlaylistManager.class);  // service to run

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio618862/playlist_909424_794654_618862";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist pl = builder.build();
        // Must be set before startService, so the manager finds this shell when it handles the
        // EXPAND action.
        Audio618862_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra(
                "com.example.player.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618862_track_files);
        intent.putExtra(
                "com.example.player.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618862_track_titles);
        intent.putExtra(
                "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618862_track_descriptions);
        intent.putExtra(
                "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618862_track_types);
        intent.putExtra(
                "com.example.player.PlaylistManager.extra.FILENAME",
                "Audio618862_playlist.json");
        intent.putExtra(
                "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise only swaps in the current playlist.
     * After restoring the scroll position, it carries out a pending autoplay, but only if both the
     * playlist and the service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this,this,
                    playlist, R.layout.audio_list_row_audio618862);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // With no service yet, the autoplay request stays and is handled in onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        boolean playing = false;
        // Autoplay starts only when the service is stopped, or paused on another playlist. For
        // example, an "AutoPlayTrack" extra of 3 while the service is paused on a different list
        // calls playTrack(3). Playback of this same list is left alone.
        if (autoPlayTrack >= 0) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(autoPlayTrack);
            } else
            if (audioService.isPaused() && !playing) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(0);
            } else
            if (audioService.isPaused() && !playing) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayPending = false;
    }

    /**
     * The stored preference wins. readShuffleMode defaults to SEQUENTIAL when nothing is stored,
     * so the playlist or service fallback is only reached if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
        if (mode == null) {
            mode = playlist != null
                    ? playlist.shuffleMode
                    : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null) {
            mode = playlist != null
                    ? playlist.repeatMode
                    : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a stored string that is not a constant
     * name. setShuffleMode stores name(), which keeps the two in step.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return null;
        }

        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(
                sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        return mode;
    }

    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return null;
        }

        Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
                sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        return mode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's player state and current
     * index. NO_POSITION (-1), as with an empty or unlaid list, is saved as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {

                editor.putInt("listIndex", position);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * A device with no TelephonyManager counts as having phone service. Only an explicit
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);
        return isMounted;
    }

    /**
     * Stops the pause blink and leaves the elapsed-time label visible. It does nothing until both
     * the timer and the view exist.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before the menu exists, it sets
     * startProgressWhenReady, and onCreateOptionsMenu calls this method again once the item is
     * found.
     */
    private void showRefreshAction() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. When nothing from
     * this playlist is playing, everything is reset to zero and "no track". Otherwise it sets
     * duration, title, position and total time, starts the progress loop while playing, attaches
     * the seek listener, and finally updates the play and pause buttons.
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // This branch returns before the seek listener is attached, so a bar disabled here gets no
        // new listener.
        if (audioService == null || !isPlayingThisPlaylist()) {

            // Nothing playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(audioService.getDuration());

            // The service's text replaces the title only when none is set yet, or when it still
            // shows "no track". A title set by a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int _seekPos = audioService.getPosition();
            if (_seekPos != -1) {
                seekBar.setProgress(_seekPos);
                setCurrentTime(TimeFormat.format(_seekPos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int _duration = audioService.getDuration();
            setTotalTime(_duration != -1 ? TimeFormat.format(_duration) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000); // Every second
            }
        }

        // When user seeks to a position, notify service.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags are sent to the service, so the progress that the code itself sets
            // does not cause a seek back.
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService == null) {
                        return;
                    }

                    // Checked again because the listener stays attached after playback moves to
                    // another playlist. In that case only the label follows the thumb.
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager through the static setter before sending SAVE,
     * using the same JSON file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        // Request the playlist service save the playlist to JSON in a background thread.
        Intent intent = new Intent(
                "com.example.player.Audio618862.PlaylistManager.action.SAVE",
                null,
                this,
                Audio618862_PlaylistManager.class);

        intent.putExtra(
                "com.example.player.PlaylistManager.extra.FILENAME",
                "Audio618862_playlist.json");

        Audio618862_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the service holds a different object that is still the same playlist, the service's
     * current track is carried over to pl by index. If that index no longer points at the playing
     * item, the item is looked up first by identity and then by URL. The player state is copied,
     * and pl becomes the service's playlist.
     */
    private void syncServicePlaylist(Playlist pl) {
        if (audioService == null || pl == null) {
            return;
        }

        Playlist aPlaylist = audioService.getPlaylist();
        if (aPlaylist != null) {
            Playlist.prepareMerge();
            if (!aPlaylist.isSameAs(playlist)) {
                if (!aPlaylist.isSamePlaylist(pl)) {
                    // The service is playing another playlist, so it is left untouched and its
                    // playlist is not replaced.
                    return;
                }

                int position = aPlaylist.getCurrentIndex();
                // For example, service index 4 whose item no longer equals the playing item, after
                // the list was reloaded, triggers a fresh search of pl. If no item is found the
                // result is -1, and the index is left unchanged.
                if (position == -1 || !AudioItem.areSameTrack(aPlaylist.getItem(position), audioService.getCurrentItem())) {
                    // Look up the service's current item in the new playlist.
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        position = pl.indexOf(item);
                        if (position == -1) {
                            position = pl.indexOfUrl(item.url);
                        }
                    } else {
                        position = -1;
                    }
                }

                if (pl.isValidIndex(position)) {
                    pl.setCurrentIndex(position);
                }
            }

            // Copied even when the service already holds this very object, so the saved player
            // state stays current.
            pl.playerState = audioService.getPlayerState();
        }

        audioService.setPlaylist(pl);
        audioService.pendingSeekPosition = 0;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected reads both back. The groups are 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 11 to 13 and 19 download entries, and 14 to 18 player entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        String title;
        if (item != null) {
            title = item.title;
            contextMenu.setHeaderTitle(title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            // The ringtone entry needs telephony, the same check that setAsRingtone makes.
            if (hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The cache's items: download a cacheable track, cancel its download, or delete its file.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            // A track with a finished file offers delete. A queued or downloading track offers
            // cancel. Any other state offers both download choices.
            CacheItem.CacheState state = cacheService != null ? cacheService.getCacheItem(item.url).state : CacheItem.CacheState.NONE;
            if (cacheService != null && cacheService.isCached(item.url)) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }

        // The player's items: pause, stop and restart act on this playlist's current track.
        contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
        // Pause appears only while playing. Stop and restart also appear while paused or
        // preparing, as long as this row is the current track of the playlist being played.
        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
            if (audioService.isPlaying()) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618862_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves the scroll position on every pause, so refreshList can restore it after the playlist
     * reloads.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here. If the permission is now
        // granted and a request is waiting, the storage check continues with it. Otherwise the
        // request is dropped. Every result still reaches super.
        switch (requestCode) {
            case APP_SETTINGS_WRITE_REQUEST:
                if (canWriteSettings()) {
                    // Check again
                    if (permissionRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            checkStoragePermission(permissionRequestCode, pendingTrackIndex);
                        }
                    }
                } else {
                    // Reject request
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Plays the playlist's current index, or 0 when there is no playlist, after handing
            // the playlist to the service. PLAYER_TYPE 0 matches the value onStart binds with.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;

                    intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.example.player.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null) {
                    // Pause
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                break;

            // When another playlist is playing, prev and next only move this list's selection and
            // redraw it. The service is not contacted.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    // Prev
                    intent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    // Next
                    intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.indicator_shuffle:
                // Toggles between the two modes. Any value other than SEQUENTIAL switches to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;

                    default:
                    case SHUFFLE:
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu. Items without a position
        // (-1) come from elsewhere and go to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case 1:
                // When writing settings is already allowed, the flow goes straight to the storage
                // permission check. Otherwise the write-settings dialog comes first, and
                // onActivityResult picks the request up afterwards.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSIONS_REQUEST_FOR_RINGTONE_STORAGE, position);
                    } else {
                        checkWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_RINGTONE_STORAGE, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION_STORAGE, position);
                    } else {
                        checkWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION_STORAGE, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSIONS_REQUEST_FOR_ALARM_STORAGE, position);
                    } else {
                        checkWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_ALARM_STORAGE, position);
                    }
                }
                break;

            case 4:
                // Shares the row's text as plain text through the system chooser. An empty text
                // falls back to the app name in the listening_to format.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppTitles.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // Storing the item and showing dialog 3 starts the lookup, because onPrepareDialog
                // for id 3 reads trackInfoItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. The pending seek is reset and autoplay turned off before the
                // action is sent.
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist) {
                        isThisPlaylist = playlist.isCurrentIndex(position);
                    }

                    if (isThisPlaylist) {
                        // Pause
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist) {
                        isThisPlaylist = playlist.isCurrentIndex(position);
                    }

                    if (isThisPlaylist) {
                        // Stop
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // On the current track it seeks to 0. Either way, when the cache service is bound, the
            // saved progress for the row's key is reset, and the list is redrawn if anything
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist) {
                        isThisPlaylist = playlist.isCurrentIndex(position);
                    }

                    boolean changed = false;
                    if (isThisPlaylist) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(position), 0);

                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(position), 0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Builds a PendingIntent that plays this row once the download finishes.
                        // It carries the playlist id, the manager prefix, the title and a second
                        // PendingIntent that reloads the playlist. Each gets its own
                        // RequestIds.next() code, because PendingIntents with equal intents and
                        // equal codes would otherwise be the same one.
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestIds.next();
                            Playlist pl = playlist;
                            String url = audioItem.url;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.example.player.audio.action.PLAY",
                                    null,
                                    Audio618862.this,
                                    AudioService.class);

                            playIntent.putExtra("com.example.player.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.example.player.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.example.player.extra.PLAYLIST_MANAGER_PREFIX", Audio618862_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.example.player.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio618862_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio618862_playlist.json");
                            PendingIntent loadIntentPending = PendingIntent.getService(
                                    this,
                                    RequestIds.next(),
                                    loadIntent,
                                    0
                            );
                            playIntent.putExtra("com.example.player.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);

                            PendingIntent playerLoadedIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0
                            );
                            // Without a PendingIntent there is nothing to play when the download
                            // finishes, so the action stops with an error toast.
                            if (playerLoadedIntent == null) {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }

                            // A bound service is called directly. Otherwise the same request goes
                            // as an intent carrying the URL, an autoplay flag and the
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(url, false, true, playerLoadedIntent);
                            } else {
                                // Not bound to the cache service, so ask it to download via an intent.
                                Intent cacheIntent = new Intent(
                                        "com.drasaren.Media.zaman.jamil2020.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.drasaren.Media.zaman.jamil2020.extra.FROM_URI",
                                        url);
                                cacheIntent.putExtra(
                                        "com.drasaren.Media.zaman.jamil2020.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.drasaren.Media.zaman.jamil2020.extra.AUTOPLAY_INTENT",
                                        playerLoadedIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Plain download, with no autoplay. The intent fallback sends AUTOPLAY
                            // false and no play intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.drasaren.Media.zaman.jamil2020.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.drasaren.Media.zaman.jamil2020.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra(
                                        "com.drasaren.Media.zaman.jamil2020.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            // Unlike the download and delete groups, cancelling has no intent fallback. Without a
            // bound cache service it does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletes the cached file either directly or through a DELETE intent
                            // naming the URL.
                            cacheService.deleteCache(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.drasaren.Media.zaman.jamil2020.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.drasaren.Media.zaman.jamil2020.extra.FROM_URI", audioItem.url);

                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                // Groups this menu does not know go to super, and only the handled groups return
                // true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the views, wires every control to onClick, and restores dialog and refresh state
     * from the bundle. If the playlist manager is idle, the playlist is loaded from saved JSON
     * when the list is expandable, or built straight from the resource arrays when it is not. If
     * the manager is busy, its broadcast brings the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618862_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to NO_ID, the inflated layout keeps the id declared in its
            // own root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppTitles.getAppNameResId(this);
        }

        // True when the saved state had the info dialog open or a lookup pending. Either case
        // forces a maxAge of 0 below.
        boolean usedSavedPlaylistState = false;
        if (savedInstanceState != null) {
            usedSavedPlaylistState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = usedSavedPlaylistState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                usedSavedPlaylistState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset here, so only an explicit "AutoPlayTrack" extra starts playback from a launch.
        autoPlayPending = false;

        if (!Audio618862_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio618862_track_types,
                    R.array.Audio618862_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86400000 ms.
                long maxAgeMillis = 86400000L;   // 1 day
                if (showingTrackInfo || usedSavedPlaylistState) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {

                // Not expandable, so use built-in files.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio618862/playlist_909424_794654_618862";
                builder = builder.fromResources(
                        this,
                        R.array.Audio618862_track_files,
                        R.array.Audio618862_track_titles,
                        R.array.Audio618862_track_descriptions,
                        R.array.Audio618862_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // On a rotation the restored flags are kept. Only a fresh start works out
            // expandability while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio618862_track_types,
                        R.array.Audio618862_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Expansion is already running, so the spinner is shown. The EXPANDED broadcast hides
            // it later.
            if (Audio618862_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume control streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Id 2 is the info dialog. OK or cancel only clears showingTrackInfo, and the contents
            // are filled in onPrepareDialog. The inflated view is kept in trackInfoView for that
            // step and for saving the scroll offset.
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                Dialog dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3:
                // Id 3 is an indeterminate progress dialog. Cancelling it stops the running
                // lookup, and removing the dialog means a fresh one is built next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenu;

        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar.
        if (shareActionEnabled) {
            shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(2);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(2);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need it. A spinner requested before the
        // menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup and dropping the service reference stop late callbacks from
        // working with a finished activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the list is rebuilt, so refreshList can return
            // to it.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";

                // Uses the service's now-playing text while the service holds a track, leaving out
                // the "no track" placeholder text. Otherwise it builds text from the playlist's
                // current item, and as a last resort uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    // If it's a URL, include that
                    AudioItem aItem = audioService.getCurrentItem();
                    if (aItem != null && aItem.isWebLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += aItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppTitles.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                handled = true;

                startActivity(shareIntent);
                break;

            // The shuffle entries leave handled false, so after the mode is set the item still
            // goes on to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when a playlist exists. Otherwise they go on to super
            // unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Sends the stop action when a service is bound, and reports the item as handled
                // either way.
                if (audioService != null) {
                    // Stop
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(serviceIntent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu sub;

        // Checks the submenu entry that matches the stored mode each time the menu opens, so the
        // radio state follows changes made with the toolbar toggles.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                menuItem = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = sub.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String text;

        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    text = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    textView.setText(text);
                }

                // Each section's heading, divider and text are shown together when the value is
                // non-empty, and all hidden otherwise. The artist, album and year values are set
                // to empty in showTrackInfo, so those sections are hidden after a fresh lookup.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the view is laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                // Dialog 3 starts the lookup for trackInfoItem. With no item, for example after a
                // failed asset open cleared it, a "no track" toast is posted instead.
                final AudioItem track = trackInfoItem;
                if (track == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                Toast.makeText(Audio618862.this,
                                        R.string.no_track,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    break;
                }

                // Live streams are downloaded only when their URL differs from lastBadHtml.
                // Otherwise the info is shown from the item alone through ShowTrackInfoTask.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.url)) {
                        trackInfoItem = track;
                        Downloader _task = new Downloader(new TrackLoadListener(this, track));
                        infoTask = _task;
                        _task.execute(track.url);
                    } else {
                        handler.post(new ShowTrackInfoTask(this, track));
                    }
                } else {
                    trackInfoItem = track;
                    // Assets are read through an AssetFileDescriptor by AssetMetadataTask, and
                    // other tracks by URL through StreamMetadataTask. Both report back through the
                    // same callback object.
                    TrackInfoLoadedCallback before = new TrackInfoLoadedCallback(this, track);

                    if (track.isAsset()) {
                        AssetMetadataTask _task = new AssetMetadataTask(before);
                        infoTask = _task;

                        try {
                            String url = track.url;
                            // A dialog restored while the playlist is still loading has no folder.
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                // For example, folder "tracks" and URL "a.mp3" open "tracks/a.mp3"
                                // from the assets.
                                url = folderName + "/" + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);
                            _task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowUnavailableToast(this));
                            }
                        }

                        break;
                    }

                    StreamMetadataTask _task = new StreamMetadataTask(before);
                    infoTask = _task;
                    _task.execute(track.url);
                }

                break;
        }
    }

    /**
     * The track index comes from pendingTrackIndex, which was stored before the prompt. An empty
     * result array means the prompt was cancelled. The pending request is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_FOR_RINGTONE_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_FOR_NOTIFICATION_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_FOR_ALARM_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset request
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status leads to another expansion, and
     * a SAVED status reloads the JSON with a one-day maxAge.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.handleActivityRestart();

            PlaylistStatus playlistStatus = Audio618862_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload from the saved JSON file.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from the live view just before saving, so it is
     * restored after a rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action unless already bound or binding, binds the cache
     * service, and registers the three local receivers. updatePlayerControls at the end usually
     * shows "nothing playing" until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Create intent to start player service.
            Intent startIntent = new Intent(
                    "com.example.player.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);

            // Bind
            bindService(
                    startIntent,                // intent to bind with
                    playerConnection,           // interface to callback
                    Context.BIND_AUTO_CREATE    // create service if needed
            );
        }

        if (!cacheBound) {
            // Stores bindService's result, so a failed bind is tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for player service state changes.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
            filter.addAction("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.player.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.player.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.player.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for SetRingtone service state changes.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.player.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for playlist load and save events.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.Audio618862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.player.Audio618862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.player.Audio618862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.player.Audio618862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.player.Audio618862.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Saves the merged playlist unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds both services, stops the blink and unregisters the receivers. The
     * cached seek bar and title views are dropped so onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Audio618862_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the merged playlist.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The pause blink stops with the screen; onServiceConnected starts it again after onStart.
        startBlink();

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int topColor, int bottomColor) {
        // -1 means no swatch color, and the controls keep their background. The bottom color is
        // passed on as is, and applyToolbarColors treats -1 as a request to use the theme.
        if (topColor != -1) {
            swatchColor = topColor;

            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(bottomColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** The track-info helpers' steps: a lookup's result is shown, clearing a bad URL it answers. */
    static void onTrackInfoDownloaded(Audio618862 activity, AudioItem item, DownloadResult result) {
        // Once a result arrives, lastBadHtml is cleared. From then on, isNewHtml is true for every
        // URL.
        if (result != null) {
            activity.lastBadHtml = null;
        }
        activity.showTrackInfo(item, result);
    }

    /** Ends the pending lookup. */
    static void endTrackInfoLookup(Audio618862 activity) {
        activity.infoTask = null;
        activity.trackInfoItem = null;
    }

    /** The info dialog opens at its top. */
    static void scrollTrackInfoToTop(Audio618862 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** The info dialog is built afresh for the next track. */
    static void discardTrackInfoDialog(Audio618862 activity) {
        activity.removeDialog(2);
    }

    /**
     * Runs on a background thread and works directly on the activity's playlist, cacheService and
     * audioService fields. With a service bound, it checks cache records against the files, starts
     * queued downloads when the network allows it, and marks the current track as streaming,
     * playing or paused. Without a service, it only checks the files.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio618862 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }

                return changed;
            }

            AudioItem item;
            int i, count;

            boolean allowDownload = NetworkUtils.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                String url;
                // When the service plays another playlist, nowPlaying comes from AudioItem.none()
                // instead of the service's current item.
                AudioItem nowPlaying = isThisPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.none();
                boolean isNowPlaying;
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;

                count = activity.playlist.size();
                for (i = 0; i < count; ++i) {
                    // Checked on every row, so the cancel call in onStop ends the loop early.
                    if (isCancelled()) {
                        break;
                    }

                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    url = item.url;
                    isNowPlaying = item.isSameTrack(nowPlaying);

                    if (activity.cacheService.isTracked(url)) {
                        cacheItem = activity.cacheService.getCacheItem(url);
                        // A complete record whose file is missing loses its complete mark.
                        if (cacheItem.complete) {
                            boolean exists = activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(url)).exists();
                            if (!exists) {
                                activity.cacheService.setComplete(url, false);
                                changed = true;
                            }
                        } else {
                            cacheState = cacheItem.state;

                            // Confirm a downloaded file, or reset its state when the file is missing.
                            if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getPath(url)).exists();
                                if (exists) {
                                    activity.cacheService.setComplete(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }

                        cacheState = cacheItem.state;

                        // Start queued downloads.
                        if (cacheState == CacheItem.CacheState.QUEUED
                                && allowDownload) {
                            if (item.isCacheable()
                                    && !item.type.isLiveStream()) {
                                activity.cacheService.downloadFile(item.url);
                            }
                        } else {

                            // Mark items as stopped when they are no longer the playing track.
                            if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isThisPlaylist || !isNowPlaying)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Only the current track of this playlist gets a live state. For example, a
                    // track that is playing and streaming becomes STREAMING. A service that is
                    // neither playing nor paused leaves the record as it is.
                    if (isThisPlaylist) {
                        if (!isNowPlaying) {
                            continue;
                        }

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            } else {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            cacheState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.cacheService.setStatus(url, cacheState);
                        changed = true;
                    }
                }
            } else {
                String url;
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;

                count = activity.playlist.size();
                for (i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    url = item.url;

                    if (activity.cacheService.isTracked(url)) {
                        cacheItem = activity.cacheService.getCacheItem(url);
                        // Without a service, only the file checks run. A complete record with its
                        // file present is skipped. One whose file is missing is unmarked and
                        // counts as a change at the end of the row.
                        if (cacheItem.complete) {
                            boolean exists = activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.cacheService.getPath(url)).exists();

                            if (!exists) {
                                activity.cacheService.setComplete(url, false);
                            } else {
                                continue;
                            }
                        } else {
                            cacheState = cacheItem.state;

                            // Confirm a downloaded file, or reset its state when the file is missing.
                            if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getPath(url)).exists();

                                if (exists) {
                                    activity.cacheService.setComplete(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            } else {
                                continue;
                            }
                        }

                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when a record changed and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (isCancelled()) {
                return;
            }

            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from player broadcasts. Every action, errors included, is ignored while
     * the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Do not update now playing text if service is playing a different
            // playlist than us.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.example.player.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.example.player.extra.STATE");
                intent.getIntExtra("com.example.player.extra.PLAYER_TYPE", 0);

                // PlayerState.valueOf throws on a missing or unknown state name.
                switch (AudioService.PlayerState.valueOf(playerStateString)) {
                    // Stopped resets the position and stops the blink. The title becomes empty
                    // unless it already reads "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts the blink. The elapsed time stays
                    // where it stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // loop.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after each state change, so the row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.example.player.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else
            if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While the service is stopped, a meaningful title
                // is cleared to empty instead of being replaced.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else
                if (audioService != null) {
                    AudioService.PlayerState playerState = audioService.getPlayerState();
                    if (playerState == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else
            if ("com.example.player.broadcast.TRACK_CHANGED".equals(action)) {

            } else
            if ("com.example.player.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's playlist and
     * apply the stored modes to it. LOADED also saves the playlist and refreshes the controls.
     * EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus playlistStatus;

            if ("com.example.player.Audio618862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the
                // previous playlist. That decides whether the service takes the new one below.
                boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist pl;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                pl = Audio618862_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    // The stored modes are applied to the new object, so a reload does not undo
                    // the user's shuffle and repeat choices.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    savePlaylist();

                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getPlayerState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else
            if ("com.example.player.Audio618862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else
            if ("com.example.player.Audio618862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist pl;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                pl = Audio618862_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                hideRefreshAction();
            } else
            if ("com.example.player.Audio618862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else
            if ("com.example.player.Audio618862.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // Enum.valueOf throws on an unknown status name. Only ERROR_EXPANDING changes
                    // anything, by hiding the spinner.
                    playlistStatus = Enum.valueOf(PlaylistStatus.class, text);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else
            if ("com.example.player.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
