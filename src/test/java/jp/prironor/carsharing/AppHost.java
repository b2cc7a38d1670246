package jp.prironor.carsharing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/**
 * Robolectric's part as the app's host: the API stand-in on this machine, with Config.API_HOST
 * pointed at it before the app first reads it, and the main looper run while answers come in.
 */
public class AppHost {

    static final ApiServer server = startServer();

    private static ApiServer startServer() {
        try {
            ApiServer server = new ApiServer(0);
            System.setProperty("carsharing.api_host", server.url());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, the app's clock keeping pace with the real one:
     * AsyncTask answers come from pool threads, Picasso's from its own looper after a delay.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
