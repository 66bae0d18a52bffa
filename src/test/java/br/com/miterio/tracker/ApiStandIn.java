package br.com.miterio.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the API stand-in (stubs/ApiServer.java) once for the test run, points the app's clients
 * at it, and keeps the lines it prints, one for each request it answered.
 */
final class ApiStandIn {
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static String url;

    private ApiStandIn() { }

    static synchronized void start() throws IOException {
        if (url != null) {
            return;
        }
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ApiServer.java", "0", "stubs/api.properties").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String first = output.readLine();
        url = first.substring(first.indexOf("http"));
        Thread drain = new Thread(() -> output.lines().forEach(requests::add));
        drain.setDaemon(true);
        drain.start();
        System.setProperty("pairing.url", url);
        System.setProperty("tracker.url", url);
    }

    static long count(String prefix) {
        synchronized (requests) {
            return requests.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive on it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
