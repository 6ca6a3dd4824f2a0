package com.drasaren.Media.zaman.jamil2020;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URL over HTTP into a file, reporting progress to a listener that may stop the
 * transfer.
 */
final class DownloadUtils {

    interface ProgressListener {
        /** Number of bytes between two progress reports. */
        int getProgressInterval();

        /** The size the server announced, or -1 when it gave none. */
        void setTotalBytes(long totalBytes);

        /** Called every interval and once at the end; true stops the transfer. */
        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads uri into dest. A response whose MIME type is in unacceptableMimeTypes, or that is
     * not a success, throws IOException and leaves no file; so does a transfer stopped by the
     * listener, which returns without an exception.
     */
    static void download(String uri, File dest, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            if (listener != null) {
                listener.setTotalBytes(connection.getContentLength());
            }

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long nextReport = listener != null ? Math.max(1, listener.getProgressInterval()) : Long.MAX_VALUE;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        nextReport = total + Math.max(1, listener.getProgressInterval());
                        if (listener.onProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                if (!stopped && listener != null) {
                    stopped = listener.onProgress(total);
                }
            } catch (IOException e) {
                dest.delete();
                throw e;
            }
            if (stopped) {
                dest.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
