/*
 * Reads a cache file named in the start intent into a fresh map on the IntentService worker thread
 * and hands it to AudioCacheService through registerMap. The outcome goes out as a local broadcast
 * whose action ends in the result and which carries back the filename and merge flag. A
 * MERGE_AND_DELETE request for a filename the service already records as not found is answered
 * FILE_NOT_FOUND without reading. onDestroy sets the stop flag, so a read that ends after the
 * service is destroyed is reported CANCELLED and not registered.
 */
package com.oblemex.elaid.alagate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Loads a cache file into a new map on its own thread and registers the map with
 * AudioCacheService. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or, when stopped first, CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.oblemex.elaid.alagate.extra.MERGE_AND_DELETE", false);
        String result;
        // A missing FILENAME extra leaves file null and falls through to FILE_NOT_FOUND.
        File file = filename != null ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()
                || (mergeAndDelete && AudioCacheService.isNotFound(this, filename))) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.read(file);
                // Checked only after the whole read, so a stop during the read still costs the
                // read, but nothing is registered.
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = "LOADED";
                }
            } catch (Exception e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.oblemex.elaid.alagate.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.oblemex.elaid.alagate.extra.FILENAME", filename);
        broadcast.putExtra("com.oblemex.elaid.alagate.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
