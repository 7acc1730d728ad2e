/*
 * Robolectric tests of the cache file life cycle through the service's intents. Each test sends
 * service commands with host.start, runs the helper services with host.run, and then checks
 * broadcasts, files and items. The tests cover a save that a new service loads back, a load of a
 * missing file followed by a save, a load started while a save is running, and a merge that folds
 * an old file into the current map and deletes it. The last test has the updater write a finished
 * download into the file the download started from, after the current file has changed.
 */
package com.oblemex.elaid.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads, saves, merges and updates cache files through the service's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";

    /**
     * Not final because two tests replace it with a new Host partway through.
     */
    private Host host = new Host("test.cache", "old.cache", "a.cache", "b.cache");

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Puts two cached items in the service's current map
     */
    private void makeItems(String suffix) {
        for (String uri : new String[] {A + suffix, B + suffix}) {
            // Flag and path are set before the status, so the item is complete when its DOWNLOADED
            // status is reported.
            host.service.setItemFlag(uri, true);
            host.service.currentMap.setPath(uri, "/cache/" + fileName(uri));
            host.service.setItemStatus(uri, CacheItem.State.DOWNLOADED);
        }
    }

    private static String fileName(String uri) {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    @Test
    public void savedFileLoadsInANewService() {
        makeItems("");
        host.start("SAVE_CACHE", "FILENAME", "test.cache", "ONLY_IF_CHANGED", true);
        host.run(AudioCacheSaver.class);
        assertTrue(host.app.getFileStreamPath("test.cache").exists());
        assertEquals("test.cache", host.last("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
        // Nothing changed since: no saver
        host.start("SAVE_CACHE", "FILENAME", "test.cache", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(host.app).getNextStartedService());

        // A fresh Host holds no items, so everything asserted next can only have come from
        // test.cache.
        host.stop();
        host = new Host("test.cache");
        host.start("LOAD_CACHE", "FILENAME", "test.cache");
        host.run(AudioCacheLoader.class);
        assertEquals("test.cache", host.last("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
        for (String uri : new String[] {A, B}) {
            assertTrue(host.service.isItemCached(uri));
            assertEquals("/cache/" + fileName(uri), host.service.getItemPath(uri));
        }
    }

    @Test
    public void missingFileGivesErrorAndBecomesCurrent() {
        host.start("LOAD_CACHE", "FILENAME", "a.cache");
        host.run(AudioCacheLoader.class);
        // The failed load is expected to leave its ERROR as the last recorded action and to add no
        // items.
        assertEquals("ERROR", host.actions().get(host.actions().size() - 1));
        assertFalse(host.service.hasItem(A));

        makeItems("");
        // With no FILENAME, the save is expected to go to a.cache, the name of the load that
        // failed.
        host.start("SAVE_CACHE");
        host.run(AudioCacheSaver.class);
        assertEquals("a.cache", host.last("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("a.cache").exists());
    }

    @Test
    public void loadWaitsForTheRunningSave() {
        host.start("SAVE_CACHE", "FILENAME", "a.cache");
        host.start("LOAD_CACHE", "FILENAME", "b.cache");
        // Only the saver has started; the load is held back until the save is run, and then the
        // loader runs.
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.run(AudioCacheSaver.class);
        host.run(AudioCacheLoader.class);
    }

    @Test
    public void mergeAndDeleteTakesOldFileIntoCurrentMap() throws IOException {
        // The "?old" items are written to old.cache by the first service and are not in the new
        // one.
        makeItems("?old");
        host.start("SAVE_CACHE", "FILENAME", "old.cache");
        host.run(AudioCacheSaver.class);
        host.stop();

        host = new Host("old.cache", "test.cache");
        host.hear("com.oblemex.elaid.alagate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        host.start("LOAD_CACHE", "FILENAME", "test.cache");
        host.run(AudioCacheLoader.class);
        makeItems("");
        // Sent straight to the loader, so the merge flag reaches AudioCacheLoader without a
        // service command.
        Intent merge = new Intent(host.app, AudioCacheLoader.class)
                .putExtra(Host.EXTRA + "FILENAME", "old.cache")
                .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true);
        host.app.startService(merge);
        host.run(AudioCacheLoader.class);

        assertEquals("old.cache", host.last("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
        // Both the merged old item and the current map's own B are cached afterwards.
        assertTrue(host.service.isItemCached(A + "?old") && host.service.isItemCached(B));
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "old.cache"));
        assertNull(AudioCacheService.findMap("old.cache"));

        // Known not found: answered without reading the file
        new FileOutputStream(host.app.getFileStreamPath("old.cache")).close();
        // The file exists again, so this FILE_NOT_FOUND can only come from the recorded not-found
        // name.
        host.app.startService(merge);
        host.run(AudioCacheLoader.class);
        assertTrue(host.last("com.oblemex.elaid.alagate.AudioCacheLoader.broadcast.FILE_NOT_FOUND")
                .getBooleanExtra(Host.EXTRA + "MERGE_AND_DELETE", false));
    }

    @Test
    public void updaterRecordsDownloadInTheFileItStartedFrom() throws Exception {
        String uri = host.serve("/a.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3});
        host.start("LOAD_CACHE", "FILENAME", "a.cache");
        host.run(AudioCacheLoader.class);
        // The download starts while a.cache is current, and b.cache is loaded before the download
        // runs, so it finishes after the current file has changed.
        host.start("DOWNLOAD", "FROM_URI", uri);
        host.start("LOAD_CACHE", "FILENAME", "b.cache");
        host.run(FileDownloader.class);
        host.run(AudioCacheLoader.class);
        host.run(AudioCacheUpdater.class);

        // Read straight from the file, so the check does not depend on the service's maps.
        AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath("a.cache"));
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, saved.getItem(uri).getStatus());
        Intent downloaded = host.last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(Host.EXTRA + "FROM_URI"));
        // The path recorded in a.cache is the TO_PATH the downloader was started with.
        assertEquals(saved.getPath(uri), downloaded.getStringExtra(Host.EXTRA + "TO_PATH"));
        // The item is recorded only in a.cache and never enters b.cache, the map now current.
        assertFalse(host.service.hasItem(uri));
    }
}
