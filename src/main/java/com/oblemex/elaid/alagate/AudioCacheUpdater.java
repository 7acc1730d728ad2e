package com.oblemex.elaid.alagate;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in the cache file it was started from, when that file is no longer
 * the service's current one, in the foreground on its own thread as the saver does. Broadcasts
 * SAVED, ERROR or, when stopped first, CANCELLED, each with all the extras it was started with.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        // Its own notification id, so it can run in the foreground alongside the saver.
        super("AudioCacheUpdater", 0x0bda);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action broadcasts ERROR without touching a file.
        String result = "ERROR";
        if ("com.oblemex.elaid.alagate.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.oblemex.elaid.alagate.extra.KEY");
            String path = intent.getStringExtra("com.oblemex.elaid.alagate.extra.PATH");
            try {
                File file = getFileStreamPath(filename);
                // The registered map, else the one in its file
                AudioCacheMap map = AudioCacheService.findMap(filename);
                // A map read from its file is not registered, so the changes below reach only the
                // file.
                if (map == null) map = AudioCacheMap.read(file);
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    // Path and cached are set before the status, so a status listener on a
                    // registered map already sees them.
                    map.setPath(key, path);
                    map.setCached(key, true);
                    map.setStatus(key, CacheItem.State.DOWNLOADED);
                    map.write(file);
                    result = "SAVED";
                }
            } catch (Exception e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.oblemex.elaid.alagate.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the start extras are sent back, so receivers can match the key, path and filename.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
