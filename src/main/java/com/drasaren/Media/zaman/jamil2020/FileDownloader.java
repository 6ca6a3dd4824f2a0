/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * LocalBroadcastManager as DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED intents. Each of
 * these copies the extras of the request and adds the source URI. A cancel request is handled at
 * once in onStartCommand on the main thread, while a download may be running. It sets the shared
 * volatile cancelled flag and the flag of the current DownloadProgress, whose onProgress return
 * value tells DownloadUtils to stop. onCreate must set broadcastManager before any request is
 * handled, since every broadcast goes through it.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private static final String ROOT_PACKAGE = "com.drasaren.Media.zaman.jamil2020";

    private static final String EXTRA_FROM_URI = ROOT_PACKAGE + ".extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = ROOT_PACKAGE + ".extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = ROOT_PACKAGE + ".extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = ROOT_PACKAGE + ".extra.OVERWRITE";

    public static final String EXTRA_ERROR_MESSAGE = ROOT_PACKAGE + ".extra.ERROR_MESSAGE";
    static final String EXTRA_PROGRESS_BYTES = ROOT_PACKAGE + ".extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = ROOT_PACKAGE + ".extra.TOTAL_BYTES";

    public static final String INTENT_FILTER = ROOT_PACKAGE + ".FileDownloader.broadcast";
    public static final String INTENT_PROGRESS = INTENT_FILTER + ".PROGRESS";
    public static final String INTENT_CANCELLED = INTENT_FILTER + ".CANCELLED";
    public static final String INTENT_ERROR = INTENT_FILTER + ".ERROR";
    public static final String INTENT_DOWNLOADING = INTENT_FILTER + ".DOWNLOADING";
    public static final String INTENT_DOWNLOADED = INTENT_FILTER + ".DOWNLOADED";

    private static final String ACTION = ROOT_PACKAGE + ".FileDownloader.action";
    public static final String ACTION_CANCEL = ACTION + ".CANCEL";
    /**
     * Start time of the current request, read from its extras; 0 means unknown, and then any
     * cancel for the same URI matches.
     */
    private volatile long timestamp;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    private static final String EXTRA_ACCEPT_HEADER = ROOT_PACKAGE + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = ROOT_PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * A new instance is made for each download; onStartCommand and onDestroy set its flag to stop
     * the transfer in progress.
     */
    DownloadProgress progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file after a successful download, or when it already exists and overwrite
     * is false. Returns null when an argument is null or the download throws IOException; an error
     * broadcast has then already been sent. Throws IllegalArgumentException when no file name can
     * be found.
     */
    private File downloadFile(
            String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent intent
    ) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File path = new File(toPath);
            // For example, a toPath of a directory "/sdcard/Download" and a URI ending in
            // "/media/song.mp3" give the target "/sdcard/Download/song.mp3".
            if (path.isDirectory()) {
                // Destination is a directory, so guess the file name
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                path = new File(path, fileName);
            }
            // With overwrite false, an existing file is returned without any download or
            // DOWNLOADING broadcast, but onHandleIntent still reports it as DOWNLOADED.
            if (overwrite || !path.exists()) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Keeps the Wi-Fi radio active for the length of the transfer.
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                //noinspection TryFinallyCanBeTryWithResources
                try {
                    if (wl != null) {
                        // Without reference counting, the single release in finally frees the
                        // lock.
                        wl.setReferenceCounted(false);
                        try {
                            wl.acquire();
                        } catch (UnsupportedOperationException e) {
                            // Failing to get the lock is only logged; the download goes ahead
                            // without it.
                            e.printStackTrace();
                        }
                    }
                    String filePath = path.getAbsolutePath();

                    Intent startIntent = new Intent();
                    startIntent.setAction(INTENT_DOWNLOADING);
                    startIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        startIntent.putExtras(intent.getExtras());
                    }
                    startIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    startIntent.putExtra(EXTRA_TO_PATH, filePath);
                    broadcastManager.sendBroadcast(startIntent);

                    // The copied request gives every progress broadcast the same extras as the
                    // other stages.
                    progressListener = new DownloadProgress(fromUri, new Intent(intent));
                    DownloadUtils.download(
                            fromUri,
                            path,
                            acceptHeader,
                            unacceptableMimeTypes,
                            progressListener
                    );
                    // Reached only when download returns normally, which also happens after a
                    // cancel; onHandleIntent checks the flag first for that reason.
                    result = path;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    // isHeld guards the case where acquire failed.
                    if (wl != null && wl.isHeld()) wl.release();
                }
            } else {
                result = path;
            }
        }
        return result;
    }

    /**
     * Like the other broadcast helpers, it copies the request extras first, so the EXTRA_FROM_URI
     * put afterwards takes precedence.
     */
    private void broadcastCancelled(String forFromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(INTENT_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, forFromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String forFromUri, String error, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(INTENT_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, forFromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a transfer that is still running when the service is destroyed, including after
        // the stopSelf in onStartCommand.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy is not a download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without a timestamp stores 0, which turns off the timestamp check for cancels.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // An absent overwrite extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath,
                    acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Tested before the result, so a download cancelled midway reports CANCELLED even when
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else {
                // A null file means downloadFile already broadcast the error, so nothing further
                // is sent.
                if (downloadedFile != null) {
                    String filePath = downloadedFile.getAbsolutePath();

                    Intent doneIntent = new Intent();
                    doneIntent.setAction(INTENT_DOWNLOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        doneIntent.putExtras(intent.getExtras());
                    }
                    doneIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    doneIntent.putExtra(EXTRA_TO_PATH, filePath);
                    broadcastManager.sendBroadcast(doneIntent);
                }
            }
        } else {
            // Reached when the URI or target path extra is missing.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String forFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long forTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel older than the running request is ignored: a cancel stamped 100 against
                // a download stamped 150 gives 100 >= 150, false. A 0 on either side always
                // passes.
                boolean timestampOK = forTimestamp == 0 || timestamp == 0 || forTimestamp >= timestamp;
                // Because && binds tighter than ||, a cancel without a URI stops whatever is
                // running, whatever its timestamp. Otherwise the URI must be non-empty, equal the
                // current one, and pass the timestamp check.
                if (forFromUri == null || forFromUri.length() > 0 && forFromUri.equals(fromUri) && timestampOK) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still handed to super and so are queued; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connects DownloadUtils to this service: it receives the total size, paces the progress
     * reports and passes the cancel flag back.
     */
    final class DownloadProgress implements DownloadUtils.ProgressListener {
        private String uri;
        private long totalBytes;
        private Intent intent;
        boolean cancelled;

        DownloadProgress(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        // Report progress every 5% of the total size, but at least every 2 MB
        @Override
        public final int getProgressInterval() {
            // With 100 MB total, 5% is 5,242,880 bytes, which beats the 2,097,152 floor. With 10
            // MB or an unknown total of 0, the interval is 2 MB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no further progress is broadcast, and true is returned so the
            // transfer can stop.
            if (!cancelled) {
                broadcastProgress(uri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        private void broadcastProgress(String forFromUri, long progressBytes, long totalBytes, Intent intent) {
            Intent progressIntent = new Intent();
            progressIntent.setAction(INTENT_PROGRESS);
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                progressIntent.putExtras(intent.getExtras());
            }
            progressIntent.putExtra(EXTRA_FROM_URI, forFromUri);
            progressIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
            progressIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(progressIntent);
        }
    }
}
