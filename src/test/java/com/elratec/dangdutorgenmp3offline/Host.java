package com.elratec.dangdutorgenmp3offline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what the device does for the app: runs the services that it starts, delivers
 * local broadcasts, and serves files over HTTP on 127.0.0.1.
 */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the static state that would outlive a test in this class loader.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Every local broadcast of these actions, in the order they arrive.
     */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static boolean has(List<Intent> received, String action) {
        for (Intent intent : received)
            if (intent.getAction().equals(action))
                return true;
        return false;
    }

    /**
     * Starts a new instance of the service with the intent and, for an IntentService, waits until
     * its worker thread has handled it.
     */
    static <T extends Service> T run(Class<T> serviceClass, Intent intent) {
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        finish(service);
        return service;
    }

    static void finish(Service service) {
        if (service instanceof IntentService)
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service started since, but AudioCacheService, whose instance the test holds, until
     * done holds; AsyncTasks and downloads take real time.
     */
    static void pumpUntil(BooleanSupplier done) throws Exception {
        for (int wait = 0; ; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).getNextStartedService();
            if (next != null) {
                Class<?> serviceClass = Class.forName(next.getComponent().getClassName());
                if (serviceClass != AudioCacheService.class)
                    run(serviceClass.asSubclass(Service.class), next);
            } else if (done.getAsBoolean()) {
                return;
            } else {
                assertTrue("timed out", wait < 500);
                Thread.sleep(10);
            }
        }
    }

    /**
     * Answers every path with its own bytes as audio/mpeg, and paths ending in .html as text/html.
     */
    static HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("body of " + path).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
