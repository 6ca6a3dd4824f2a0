/*
 * Tests FileDownloader against a local TestHttpServer. Each test sends a download intent built
 * like AudioCacheService's, then waits for the worker with Workers.idle. It checks the broadcasts
 * that Broadcasts records: DOWNLOADING, then PROGRESS and DOWNLOADED, or ERROR, or CANCELLED. It
 * also checks the file at track.mp3 in the cache directory. setUp resets statics before it creates
 * the service and the recorder, and tearDown closes the server after each test.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix for the downloader's extra keys; the assertions read FROM_URI, TO_PATH and
     * PROGRESS_BYTES with it.
     */
    private static final String EXTRA = "com.drasaren.Media.zaman.jamil2020.extra.";
    private TestHttpServer server;
    private FileDownloader downloader;
    private Broadcasts broadcasts;
    private File dest;

    @Before
    public void setUp() throws Exception {
        Broadcasts.resetStatics();
        server = new TestHttpServer();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Registers for all five of the downloader's broadcast actions, so actions() shows the
        // full sequence in the order it was sent.
        broadcasts = new Broadcasts(FileDownloader.INTENT_DOWNLOADING, FileDownloader.INTENT_PROGRESS,
                FileDownloader.INTENT_DOWNLOADED, FileDownloader.INTENT_CANCELLED, FileDownloader.INTENT_ERROR);
        dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The intent as AudioCacheService builds it. */
    private Intent downloadIntent(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "TO_PATH", dest.getAbsolutePath());
        // The test server's handler records this header, and the first test expects it to arrive
        // unchanged.
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(EXTRA + "OVERWRITE", false);
        // Only text/html is refused; refusesAnUnacceptableMimeType depends on this entry.
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        // 100,000 bytes from a Random seeded with 1, so the content is the same on every run and
        // is compared byte for byte.
        byte[] body = new byte[100_000];
        new java.util.Random(1).nextBytes(body);
        String[] accept = new String[1];
        server.handle("/a.mp3", exchange -> {
            accept[0] = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full length, so the single PROGRESS broadcast is expected to report all
            // 100,000 bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });

        downloader.onStartCommand(downloadIntent(server.url("/a.mp3")), 0, 1);
        Workers.idle(downloader);

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        Intent done = broadcasts.last("DOWNLOADED");
        assertEquals(server.url("/a.mp3"), done.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(body.length, broadcasts.last("PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals("audio/*", accept[0]);
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void aFolderDestinationTakesTheFileNameFromTheUrl() throws Exception {
        server.serve("/music/song.mp3", "audio/mpeg", "pretend audio".getBytes());
        Intent intent = downloadIntent(server.url("/music/song.mp3"));
        // TO_PATH becomes the cache directory, so the name comes from the last URL segment:
        // /music/song.mp3 is saved as cacheDir/song.mp3.
        intent.putExtra(EXTRA + "TO_PATH", dest.getParent());

        downloader.onStartCommand(intent, 0, 1);
        Workers.idle(downloader);

        assertEquals(new File(dest.getParent(), "song.mp3").getPath(), broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void refusesAnUnacceptableMimeType() throws Exception {
        // The charset parameter must not stop the match against text/html; the download fails with
        // ERROR after DOWNLOADING and leaves no file.
        server.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());

        downloader.onStartCommand(downloadIntent(server.url("/page")), 0, 1);
        Workers.idle(downloader);

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts.actions());
        assertFalse(dest.exists());
    }

    @Test
    public void cancelIsReportedAsCancelledOnly() throws Exception {
        // Passed to the server's stalling route, and counted down only after the cancel intent has
        // been delivered.
        CountDownLatch cancelSent = new CountDownLatch(1);
        server.stalling("/big.mp3", cancelSent);
        String url = server.url("/big.mp3");

        downloader.onStartCommand(downloadIntent(url), 0, 1);
        // Polls until the worker has announced the transfer, so the cancel arrives during the
        // download and not before it starts.
        broadcasts.await("DOWNLOADING");
        // The cancel intent names the download only by its FROM_URI; it is sent with start id 2.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(EXTRA + "FROM_URI", url);
        downloader.onStartCommand(cancel, 0, 2);
        cancelSent.countDown();
        Workers.idle(downloader);

        // A cancelled download must report only CANCELLED, not ERROR or DOWNLOADED, and must leave
        // no partial file.
        assertTrue(broadcasts.actions().contains("CANCELLED"));
        assertFalse(broadcasts.actions().contains("ERROR"));
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
        assertFalse(dest.exists());
    }
}
