package com.oblemex.elaid.alagate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a filename to that cache file, in the
 * foreground on its own thread. Broadcasts SAVED, ERROR or, when stopped first, CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Each subclass passes its own id, so the foreground notifications of the saver and the
     * updater don't replace each other.
     */
    private final int notificationId;

    /**
     * Package-private so AudioCacheUpdater checks it too. Set on the main thread in onDestroy.
     */
    volatile boolean stopped;

    public AudioCacheSaver() {
        this("AudioCacheSaver", 0x5a7e);
    }

    /**
     * For the services that save cache files as this one does, each with a notification of its own
     */
    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // startForeground runs on every start command, before the intent is queued to the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result;
        // Without a registered map nothing is written. A filename that was never loaded gives
        // ERROR.
        if (map == null) {
            result = "ERROR";
        } else if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.oblemex.elaid.alagate.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is sent back so receivers know which file the result is for.
        broadcast.putExtra("com.oblemex.elaid.alagate.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
