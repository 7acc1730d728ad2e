/*
 * Streams a URI to the path named by TO_PATH on the IntentService worker thread. Each stage is
 * reported as a local broadcast whose action ends in the stage and whose extras copy the start
 * intent, so receivers can match results by FROM_URI and TO_PATH. The steps run in order: keep an
 * existing file, announce DOWNLOADING, check the HTTP status, filter the MIME type, then copy
 * chunk by chunk with a PROGRESS per chunk. It ends in DOWNLOADED, CANCELLED or ERROR, and the
 * target file is deleted on cancel or on an IOException.
 */
package com.oblemex.elaid.alagate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads a URI over HTTP to a local path on its own thread. Broadcasts DOWNLOADING, PROGRESS
 * as it goes, then DOWNLOADED, ERROR with an ERROR_MESSAGE or, when stopped first, CANCELLED,
 * each with all the extras it was started with.
 */
public class FileDownloader extends IntentService {
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FROM_URI");
        // TO_PATH is required: File with a null path throws NullPointerException here, before any
        // broadcast is sent.
        File target = new File(intent.getStringExtra("com.oblemex.elaid.alagate.extra.TO_PATH"));

        // An existing file is kept unless asked to overwrite it
        if (!intent.getBooleanExtra("com.oblemex.elaid.alagate.extra.OVERWRITE", false) && target.exists()) {
            // Only DOWNLOADED is sent in this case, with no DOWNLOADING before it.
            send("DOWNLOADED", intent);
            return;
        }

        send("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.oblemex.elaid.alagate.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error; for example 404 gives the message "HTTP
            // 404 Not Found: " followed by the URI.
            if (code < 200 || code >= 300) {
                sendError("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri, intent);
                return;
            }
            String contentType = connection.getContentType();
            // Keeps only the lower-cased type before any parameters, so "Audio/MPEG; charset=x"
            // becomes "audio/mpeg"; list entries must be lower case to match, and a missing header
            // gives "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            List<String> unacceptables = intent.getStringArrayListExtra("com.oblemex.elaid.alagate.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptables != null && unacceptables.contains(mimeType)) {
                sendError("Unacceptable content type " + mimeType + ": " + fromUri, intent);
                return;
            }

            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // The output is opened only after the status and type checks pass, so a rejected
            // response never truncates an existing target.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after each read and before the write, so the chunk read when a stop
                    // arrives is dropped.
                    if (stopped) break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // A new intent for each chunk copies all the start extras; PROGRESS_BYTES is
                    // cumulative, so two reads of 16384 and 100 bytes report 16384 and then 16484.
                    Intent progress = new Intent().putExtras(intent);
                    progress.putExtra("com.oblemex.elaid.alagate.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.oblemex.elaid.alagate.extra.TOTAL_BYTES", totalBytes);
                    send("PROGRESS", progress);
                }
            }
            if (stopped) {
                // Removes the partial file so that a later request without OVERWRITE does not take
                // it for a finished download.
                target.delete();
                send("CANCELLED", intent);
            } else {
                send("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            target.delete();
            // toString gives the exception class and its message as the ERROR_MESSAGE.
            sendError(e.toString(), intent);
        } finally {
            // Runs on every path once the connection exists, including the early returns for a bad
            // status or type.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private void sendError(String message, Intent extras) {
        Intent error = new Intent().putExtras(extras);
        error.putExtra("com.oblemex.elaid.alagate.extra.ERROR_MESSAGE", message);
        send("ERROR", error);
    }

    /**
     * Broadcasts the result with the given extras
     */
    private void send(String result, Intent extras) {
        // The result becomes the action suffix, for example FileDownloader.broadcast.PROGRESS.
        Intent broadcast = new Intent("com.oblemex.elaid.alagate.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
