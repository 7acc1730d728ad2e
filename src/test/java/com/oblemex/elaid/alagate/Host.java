package com.oblemex.elaid.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for the tests: starts AudioCacheService as Android does, runs each helper
 * service it starts and delivers the local broadcasts, and records the service's broadcasts.
 */
final class Host {
    static final String EXTRA = "com.oblemex.elaid.alagate.extra.";
    static final String ACTION = "com.oblemex.elaid.alagate.AudioCache.action.";
    static final String BROADCAST = "com.oblemex.elaid.alagate.AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    private HttpServer server;

    /**
     * Starts the service, as a new process would, with none of the given files registered
     */
    Host(String... filenames) {
        // registerMap is static, so each listed file is reset here before the service starts.
        for (String filename : filenames) AudioCacheService.registerMap(filename, null);
        // The delete tasks run at once; their results still reach the main thread as posts
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded, unless more are added through hear.
        for (String name : new String[] {"STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED", "ERROR",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent carrying the default category matches only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
                .create().startCommand(0, 1);
        service = controller.get();
    }

    /**
     * Records the broadcasts with the given full action too
     */
    void hear(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Serves the response at the path on 127.0.0.1 and returns its URL
     */
    String serve(String path, int status, String contentType, byte[] body) throws IOException {
        // The server is created on the first call, and port 0 lets the system pick a free port.
        // Every later path is served from the same server.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A fixed Content-Length is sent. HttpServer would treat a body length of 0 as
            // chunked.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends the service a start intent with the given action and extras
     */
    void start(String action, Object... extras) {
        Intent intent = new Intent(ACTION + action);
        // Extras come in name/value pairs, and an odd count throws. A value that is neither
        // Boolean nor Parcelable must be a String.
        for (int i = 0; i < extras.length; i += 2) {
            String name = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Boolean) intent.putExtra(name, (Boolean)value);
            else if (value instanceof android.os.Parcelable) intent.putExtra(name, (android.os.Parcelable)value);
            else intent.putExtra(name, (String)value);
        }
        // Uses the same controller so the already running service receives the command.
        controller.withIntent(intent).startCommand(0, 1);
        // Idling here means the resulting broadcasts are recorded before the caller asserts.
        idle();
    }

    /**
     * Runs the next service that was started, which must be of the given class, as Android would
     */
    <T extends Service> T run(Class<T> serviceClass) {
        // Started services queue up in order, and each call takes the oldest one.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // A new instance is built each time, so runs share no service state.
        T started = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        idle();
        return started;
    }

    /**
     * Lets the helper services' threads finish and the main thread deliver what they sent
     */
    static void idle() {
        // Background loopers go first so the main looper can then deliver what they posted.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the actions of the recorded broadcasts, without the common prefix
     */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction().replace(BROADCAST, ""));
        return actions;
    }

    /**
     * Returns the last recorded broadcast of the given kind (a full action, or one of the service's)
     */
    Intent last(String name) {
        // Searches from the end so the latest matching broadcast wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            String action = broadcasts.get(i).getAction();
            if (action.equals(name) || action.equals(BROADCAST + name)) return broadcasts.get(i);
        }
        throw new AssertionError("no " + name + " in " + actions());
    }

    /**
     * Stops the service and the server, unregistering the receivers, and forgets what was started
     */
    void stop() {
        controller.destroy();
        if (server != null) server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Clears the queue so a later Host never runs a service that this one started.
        shadowOf(app).clearStartedServices();
    }
}
