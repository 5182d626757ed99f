/*
 * Tests register bytes per path with serve; the handler answers 404 for an unknown path, or 200
 * with the exact length and the stored bytes. A test can set gate to hold a response halfway, and
 * waitUntil polls a condition while pumping the Robolectric main looper. The proxy properties are
 * JVM-wide and are not cleared by close, so later requests go to the stopped port.
 */
package melsazo.ldapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The tests' download mirror: an in-process HttpServer on 127.0.0.1 that the JVM's proxy setting
 * points every host at; it serves each file at its path.
 */
public class TestMirror implements AutoCloseable {

    /**
     * The three entry names the tests treat as required; a zip missing any of them is expected to
     * give the error.
     */
    public static final String[] CORE = {"priv-app/PrebuiltGmsCore/PrebuiltGmsCore.apk",
            "priv-app/GoogleServicesFramework/GoogleServicesFramework.apk",
            "priv-app/GoogleLoginService/GoogleLoginService.apk"};

    private final HttpServer server;
    /**
     * Concurrent because the server's handler threads read it while the test thread calls serve.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** While set and not counted down, a download stops after half of the file. */
    public volatile CountDownLatch gate;

    public TestMirror() throws IOException {
        // Port 0 lets the system choose a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Read once, so replacing gate during a response does not change how that response
                // is split.
                CountDownLatch held = gate;
                // With a gate, a 10,000-byte body sends 5,000 bytes first and the other 5,000
                // after the release.
                int first = held == null ? body.length : body.length / 2;
                out.write(body, 0, first);
                // Flushed so the client sees the first half and can report progress while the rest
                // is held.
                out.flush();
                if (held != null) {
                    // Waits at most 20 seconds, then sends the rest even if the latch was never
                    // counted down.
                    held.await(20, TimeUnit.SECONDS);
                }
                out.write(body, first, body.length - first);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Only plain-HTTP connections use these properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void serve(String path, byte[] content) {
        files.put(path, content);
    }

    /** A zip holding a small file under each name. */
    public static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry is 2048 zero bytes; InstallTest's expected 4 × 2048 session bytes
                // depend on this size.
                zip.write(new byte[2048]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Runs the main looper until done holds, as the app's handlers need. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 20 ms each give about 20 seconds before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges; the proxy properties stay pointed at
        // this port.
        server.stop(0);
    }
}
