/*
 * Tests the audio cache service's download, already-cached, failed-download, delete and load-merge
 * paths under Robolectric. Each test drives the service through Host, which starts it, runs the
 * helper services it launches and records its local broadcasts. Entries are either fetched from a
 * local HTTP server or planted by cachedFile, which writes a file and marks it cached in the
 * current map. Host.run takes the next started service and checks its class, so the calls must
 * follow the order in which the service queued its helpers.
 */
package com.oblemex.elaid.alagate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Downloads into the cache and deletes from it through the service's intents and API.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh Host with both cache
     * filenames unregistered, as in a new process; tearDown stops it so receivers and started
     * services don't carry over.
     */
    private Host host = new Host("downloads.cache", "other.cache");

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Plants a one-byte file in the current map's directory and marks the URI cached at that path,
     * so no download is needed.
     */
    private File cachedFile(String uri, String name) throws IOException {
        File file = new File(host.service.currentMap.getDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {7});
        host.service.setItemFlag(uri, true);
        host.service.currentMap.setPath(uri, file.getPath());
        return file;
    }

    @Test
    public void downloadFetchesIntoTheCacheAndPlays() throws Exception {
        // The nonzero last byte makes the final byte comparison fail if the copy is truncated.
        byte[] bytesA = new byte[40000];
        bytesA[39999] = 5;
        String uriA = host.serve("/a.mp3", 200, "audio/mpeg", bytesA);
        String uriB = host.serve("/b.ogg", 200, "audio/ogg", new byte[] {1, 2});
        // The downloader should broadcast this intent once A finishes, because AUTOPLAY is set.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // Loading the cache first gives currentMap its directory, which the downloads write into.
        host.start("LOAD_CACHE", "FILENAME", "downloads.cache");
        host.run(AudioCacheLoader.class);

        host.start("DOWNLOAD", "FROM_URI", uriA, "AUTOPLAY", true, "AUTOPLAY_INTENT", play);
        host.start("DOWNLOAD", "FROM_URI", uriB);
        // The first downloader handles only A, so the notification shows a.mp3 at 40000 of 40000
        // and the service stays in the foreground while B is still queued.
        host.run(FileDownloader.class);
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
        assertEquals("a.mp3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(40000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(40000, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertFalse(shadowOf(host.service).isForegroundStopped());
        // The second downloader fetches B, and only after it does the service leave the
        // foreground.
        host.run(FileDownloader.class);

        Intent downloaded = host.last("DOWNLOADED");
        assertEquals(uriB, downloaded.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(new File(host.service.currentMap.getDirectory(), "b.ogg").getPath(),
                downloaded.getStringExtra(Host.EXTRA + "TO_PATH"));
        assertArrayEquals(bytesA, Files.readAllBytes(new File(host.service.getItemPath(uriA)).toPath()));
        assertTrue(host.service.isItemCached(uriA) && host.service.isItemCached(uriB));
        assertEquals(CacheItem.State.DOWNLOADED, host.service.getItem(uriA).getStatus());
        assertTrue(host.actions().containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // Finishing the downloads makes the service start AudioCacheSaver, which run must find
        // next.
        host.run(AudioCacheSaver.class);
    }

    @Test
    public void cachedFileIsNotDownloadedAgain() throws IOException {
        cachedFile("http://127.0.0.1/a.mp3", "a.mp3");
        File b = cachedFile("http://127.0.0.1/b.mp3", "b.mp3");

        // Cached entries return true and broadcast ALREADY_IN_CACHE instead of starting a
        // downloader, so no service is started and no foreground notification is posted.
        assertTrue(host.service.downloadIfNeeded("http://127.0.0.1/a.mp3"));
        assertTrue(host.service.downloadIfNeeded("http://127.0.0.1/b.mp3"));
        Host.idle();

        assertEquals(2, host.actions().stream().filter("ALREADY_IN_CACHE"::equals).count());
        assertEquals(b.getPath(), host.last("ALREADY_IN_CACHE").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(host.service).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsReportTheirErrorAndLeaveNoFile() throws IOException {
        // A 200 reply with an HTML content type and a 404 reply; each must end in ERROR with a
        // message naming its cause.
        String page = host.serve("/page.mp3", 200, "text/html; charset=utf-8", new byte[] {'<'});
        String missing = host.serve("/missing.mp3", 404, "audio/mpeg", new byte[] {0});
        for (String uri : new String[] {page, missing}) {
            host.start("DOWNLOAD", "FROM_URI", uri);
            host.run(FileDownloader.class);
            String message = host.last("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE");
            // The identity comparison works because uri comes from the same array that holds page.
            assertTrue(message, message.contains(uri == page ? "text/html" : "404"));
            assertEquals(CacheItem.State.ERROR, host.service.getItem(uri).getStatus());
            // The item keeps a path after the failure, but no file may be left there.
            assertFalse(new File(host.service.getItemPath(uri)).exists());
        }
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // No network: nothing starts
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network it returns false and starts nothing.
        assertFalse(host.service.downloadIfNeeded(page));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        File a = cachedFile("http://127.0.0.1/a.mp3", "a.mp3");
        host.start("DELETE", "FROM_URI", "http://127.0.0.1/a.mp3");
        Intent deleted = host.last("DELETED");
        assertEquals("http://127.0.0.1/a.mp3", deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(a.getPath(), deleted.getStringExtra(Host.EXTRA + "TO_PATH"));
        assertFalse(a.exists() || host.service.isItemCached("http://127.0.0.1/a.mp3"));

        // A folder that is not empty can't be deleted
        File b = cachedFile("http://127.0.0.1/b", "b");
        // Replacing the file with a non-empty folder makes the delete fail, so the entry must stay
        // cached.
        b.delete();
        new File(b, "inside").mkdirs();
        host.start("DELETE", "FROM_URI", "http://127.0.0.1/b");
        assertEquals("Unable to delete the file " + b.getPath(),
                host.last("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.service.isItemCached("http://127.0.0.1/b"));

        // Another file loaded while the delete runs: the map it was deleted from is updated
        cachedFile("http://127.0.0.1/c.mp3", "c.mp3");
        // The reference is kept because LOAD_CACHE swaps currentMap for other.cache's map before
        // the delete result, posted to the main thread, is delivered.
        AudioCacheMap deletedFrom = host.service.currentMap;
        assertTrue(host.service.deleteItem("http://127.0.0.1/c.mp3"));
        host.start("LOAD_CACHE", "FILENAME", "other.cache");
        assertFalse(deletedFrom.isCached("http://127.0.0.1/c.mp3"));
    }

    @Test
    public void mergeDeletesTheFileItLeavesUnused() throws IOException {
        File old = cachedFile("http://127.0.0.1/a.mp3", "old.mp3");
        cachedFile("http://127.0.0.1/b.mp3", "b.mp3");
        host.start("SAVE_CACHE", "FILENAME", "downloads.cache");
        host.run(AudioCacheSaver.class);
        // The saved file survives the stop, but the new Host starts with downloads.cache
        // unregistered.
        host.stop();

        host = new Host("downloads.cache");
        host.start("LOAD_CACHE", "FILENAME", "downloads.cache");
        // Downloaded again while the file loads
        File now = new File(old.getParentFile(), "a.mp3");
        Files.write(now.toPath(), new byte[] {8});
        host.service.setItemFlag("http://127.0.0.1/a.mp3", true);
        host.service.currentMap.setPath("http://127.0.0.1/a.mp3", now.getPath());
        // The loader merges the saved entry with the newer path set meanwhile, keeping a.mp3 and
        // deleting old.mp3.
        host.run(AudioCacheLoader.class);

        assertEquals(old.getPath(), host.last("DELETED").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertFalse(old.exists());
        assertEquals(now.getPath(), host.service.getItemPath("http://127.0.0.1/a.mp3"));
        assertTrue(host.service.isItemCached("http://127.0.0.1/b.mp3"));
    }
}
