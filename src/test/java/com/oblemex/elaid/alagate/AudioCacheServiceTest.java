/*
 * Robolectric tests that run AudioCacheService inside a Host helper, which is stopped after each
 * test. One test checks the "audio_cache" notification channel and that a DOWNLOADING broadcast
 * from the downloader turns the item's status to DOWNLOADING. The other binds to the service and
 * uses it as an AudioCacheApi. It checks the status listener, the STATUS_CHANGE broadcast, item
 * fields, and the empty defaults returned for an unknown key.
 */
package com.oblemex.elaid.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts AudioCacheService in its host and uses it as a bound client does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startsWithItsChannelAndFollowsTheDownloader() {
        // This is the channel that AudioCacheSaver's foreground notifications are built on.
        NotificationChannel channel = host.app.getSystemService(NotificationManager.class)
                .getNotificationChannel("audio_cache");
        assertEquals("Audio cache", channel.getName().toString());

        String uri = "http://127.0.0.1/a.mp3";
        Intent downloading = new Intent("com.oblemex.elaid.alagate.FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra(Host.EXTRA + "FROM_URI", uri);
        downloading.putExtra(Host.EXTRA + "TO_PATH", "/tmp/a.mp3");
        downloading.putExtra(Host.EXTRA + "AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloading);
        Host.idle();

        // The item is keyed by FROM_URI, so the status is looked up by that URI.
        assertEquals(CacheItem.State.DOWNLOADING, host.service.getItem(uri).getStatus());
        assertEquals(uri, host.last("DOWNLOADING").getStringExtra(Host.EXTRA + "FROM_URI"));
    }

    @Test
    public void boundClientReadsAndChangesItems() {
        AudioCacheService service = ((LocalBinder<AudioCacheService>)host.service.onBind(new Intent()))
                .getService();
        List<String> heard = new ArrayList<>();
        // The listener's first argument is the item key, so each entry reads like "uri:a QUEUED".
        service.setStatusListener((filename, status) -> heard.add(filename + " " + status));
        AudioCacheApi api = service;

        api.setItemStatus("uri:a", CacheItem.State.QUEUED);
        api.setItemStatus("uri:b", CacheItem.State.ERROR);
        api.setItemFlag("uri:a", true);
        api.setItemProgress("uri:a", 40);
        // The path is set on the map directly because AudioCacheApi has no call for it.
        service.currentMap.setPath("uri:a", "/cache/a.mp3");
        Host.idle();

        // The flag and progress calls are expected to add nothing here, leaving the two status
        // changes in call order.
        assertEquals(List.of("uri:a QUEUED", "uri:b ERROR"), heard);
        // The last STATUS_CHANGE comes from the later call, so it names uri:b and ERROR.
        Intent change = host.last("STATUS_CHANGE");
        assertEquals("ERROR", change.getStringExtra(Host.EXTRA + "STATUS"));
        assertEquals("uri:b", change.getStringExtra(Host.EXTRA + "FILE"));
        CacheItem a = api.getItem("uri:a");
        assertEquals(CacheItem.State.QUEUED, a.getStatus());
        assertEquals(40, a.getProgress());
        // uri:b exists although only its status was set, because setting a status creates the
        // item; it stays not cached.
        assertTrue(api.hasItem("uri:b") && api.isItemCached("uri:a") && !api.isItemCached("uri:b"));
        assertEquals("/cache/a.mp3", api.getItemPath("uri:a"));

        // Reads of an unknown key return CacheItem.empty(), whose key is "", and they create no
        // item, so hasItem stays false.
        assertEquals("", api.getItem("uri:none").getKey());
        assertFalse(api.hasItem("uri:none") || api.isItemCached("uri:none"));
        assertEquals("", api.getItemPath("uri:none"));
    }
}
