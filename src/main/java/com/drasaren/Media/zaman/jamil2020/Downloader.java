package com.drasaren.Media.zaman.jamil2020;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page, 7.html at the root of the stream's server, and
 * reports the HTTP status (-1: no connection, -3: no statistics) and then the statistics (null
 * when there are none) on the main thread.
 */
final class Downloader extends AsyncTask<String, Void, DownloadResult> implements TrackInfoTask {

    interface DownloadListener {
        void onComplete(DownloadResult result);

        void onStatus(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int code;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Status pages answer only clients that do not look like players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    code = -3;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = in.read(buffer)) != -1 && page.size() < 8192) {
                        page.write(buffer, 0, count);
                    }
                }
                DownloadResult result = DownloadResult.parse(page.toString("UTF-8"));
                if (result == null) {
                    code = -3;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onStatus(url, code);
        listener.onComplete(result);
    }
}
