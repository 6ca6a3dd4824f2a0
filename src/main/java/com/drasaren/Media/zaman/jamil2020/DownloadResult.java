package com.drasaren.Media.zaman.jamil2020;

/** A live stream server's statistics, from its status page. */
final class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String title = "";

    /** No statistics; compared by identity. */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** The song playing, "" when the server names none. */
    String getTitle() {
        return title;
    }

    /**
     * Parses the status line "current,status,peak,max,unique,bitrate,song title", which the
     * server may wrap in HTML; null when the text holds no such line.
     */
    static DownloadResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.title = fields.length > 6 ? fields[6].trim() : "";
        return result;
    }
}
