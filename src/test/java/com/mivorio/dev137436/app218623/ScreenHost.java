/*
 * Gives the screen tests the host side Android would supply under Robolectric. bindAudioService
 * builds one AudioService and registers its binder, so a later bindService for that component is
 * answered with it; it must therefore run before the screen starts. deliverStartedServices drains
 * the intents the code started, passes those for AudioService to that same instance and idles the
 * main looper so the broadcasts they cause arrive. serve runs a JDK HttpServer on the loopback
 * address whose answers come from a map the test may keep filling.
 */
package com.mivorio.dev137436.app218623;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the screen tests: the bound AudioService and pages served on this machine. */
final class ScreenHost {
    private ScreenHost() {
    }

    /** Android creates the bound AudioService and hands its binder to the screens that bind it. */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Registers the binder from onBind for this component, so every bindService for
        // AudioService reaches this one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** Hands the intents started for AudioService to it, as Android does, and lets the broadcasts arrive. */
    static void deliverStartedServices(AudioService service) {
        // getNextStartedService removes each intent as it returns it and gives null once the queue
        // is empty, so the loop also delivers services started while an earlier intent was being
        // handled.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Assumes every started intent names its component; intents for any other service are
            // taken off the queue and dropped.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every intent is handled with flags 0 and startId 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each intent lets broadcasts and services started during its handling
            // come through before the queue is read again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The last idle also runs pending main-thread work when no intent was started at all.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves the path → body pages (read at each request) on 127.0.0.1, port 0 = any free port; others get 404. */
    static HttpServer serve(int port, Map<String, String> pages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // Only the path is looked up, so a query string is ignored, and a page added to the
            // map after start is served from then on.
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows; for example, a path missing
            // from the map gets 404 and -1, and a page with an empty body gets 200 and -1.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // No executor is set, so requests are handled on the server's own dispatcher thread rather
        // than the test thread.
        server.start();
        return server;
    }
}
