/*
 * End-to-end tests that launch DPIApplication as a separate JVM in a fresh temporary folder, read
 * its port from the first output line and drive it over HTTP. Child bundles the process, its
 * folder and its port, and killing the process closes it. Its call method sends GET or POST, and
 * its command method wraps a UPD request with id 1 for /doCommand. The tests cover ping and info,
 * session counting, driver commands on an in-memory HSQLDB database, error replies, and the
 * watchdog stopping a process that is never pinged.
 */
package com.renritor.dpi.app;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renritor.dpi.DPIProcessInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts DPIApplication as its users do: a child java process in a work folder of its own.
 */
@Timeout(value = 3, unit = TimeUnit.MINUTES)
class DPIApplicationTest {

    private static final HttpClient http = HttpClient.newHttpClient();
    private static final Gson gson = new Gson();
    /**
     * These are the driver properties for openConnection's third map: the HSQLDB driver class, an
     * in-memory URL and user SA. The error test builds failing variants by removing or replacing
     * parts.
     */
    private static final String HSQLDB_PROPERTIES =
        "{\"dpi.source.driverClass\": \"org.hsqldb.jdbc.JDBCDriver\", \"proxy.source.url\": \"jdbc:hsqldb:mem:test\", \"user\": \"SA\"}";

    @Test
    void startServesPingInfoAndSessions() throws Exception {
        try (Child child = Child.start()) {
            assertEquals("pong", child.call("/ping", null).body());
            // The test expects the first ping to be logged as a heartbeat in dpi.log in the
            // child's work folder.
            assertTrue(Files.readString(child.workDir.resolve("dpi.log")).contains("First heartbeat received"));

            DPIProcessInfo info = gson.fromJson(child.call("/info", null).body(), DPIProcessInfo.class);
            assertEquals(child.port, info.port());
            assertEquals(child.process.pid(), info.pid());

            child.call("/openSession", null);
            DPIProcessInfo after = gson.fromJson(child.call("/info", null).body(), DPIProcessInfo.class);
            // Opening a session must raise connectionsCount by exactly one over the figure read
            // before it.
            assertEquals(info.connectionsCount() + 1, after.connectionsCount());
        }
    }

    @Test
    void driverCommandsOpenConnectionAndReadDriverProperties() throws Exception {
        try (Child child = Child.start()) {
            String session = child.call("/openSession", null).body();
            // The params are the endpoint, server and driver maps in openConnection's order. The
            // command helper always sends id 1, which the reply must echo.
            JsonObject opened = child.command(session, "openConnection", "{}, {}, " + HSQLDB_PROPERTIES);
            assertEquals(1, opened.get("id").getAsInt());
            JsonObject connectionId = opened.getAsJsonObject("result").getAsJsonObject("connectionId");

            // The connectionId object from the first reply is passed back unchanged as
            // readDriverProperties' only param.
            String properties = child.command(session, "readDriverProperties", connectionId.toString()).get("result").toString();
            assertTrue(properties.contains("\"name\":\"user\""), properties);
            assertTrue(properties.contains("\"name\":\"password\""), properties);
        }
    }

    @Test
    void failedCommandsAnswerErrors() throws Exception {
        try (Child child = Child.start()) {
            String session = child.call("/openSession", null).body();
            // Each protocol failure comes back as a reply whose error field holds the message,
            // while the HTTP exchange itself still succeeds.
            assertEquals("Source driver class is missing",
                child.command(session, "openConnection", "{}, {}, {\"proxy.source.url\": \"jdbc:hsqldb:mem:test\"}").get("error").getAsString());
            assertEquals("Source JDBC URL is missing",
                child.command(session, "openConnection", "{}, {}, {\"dpi.source.driverClass\": \"org.hsqldb.jdbc.JDBCDriver\"}").get("error").getAsString());
            assertEquals("Driver org.hsqldb.jdbc.JDBCDriver did not accept URL: jdbc:other:test",
                child.command(session, "openConnection", "{}, {}, " + HSQLDB_PROPERTIES.replace("jdbc:hsqldb:mem:", "jdbc:other:")).get("error").getAsString());
            assertEquals("No UPDServerConnection with id 7",
                child.command(session, "readDriverProperties", "{\"id\": 7}").get("error").getAsString());
            assertEquals("Unknown method: dropDatabase",
                child.command(session, "dropDatabase", "").get("error").getAsString());

            // Only a failure in the REST call itself, here an unknown session, gives status 500.
            assertEquals(500, child.call("/doCommand?session=unknown", "{}").statusCode());
        }
    }

    @Test
    void watchdogHaltsServerThatIsNeverPinged() throws Exception {
        long started = System.nanoTime();
        try (Child silent = Child.start(); Child pinged = Child.start()) {
            // The loop pings the other child, then waits up to 5 s for the silent one to exit. It
            // stops as soon as that child exits or 130 s have passed.
            while (silent.process.isAlive() && System.nanoTime() - started < TimeUnit.SECONDS.toNanos(130)) {
                assertEquals("pong", pinged.call("/ping", null).body());
                silent.process.waitFor(5, TimeUnit.SECONDS);
            }
            assertFalse(silent.process.isAlive());
            // The silent child must exit with code 1, after more than 90 s, while the pinged child
            // keeps running. So only the process that was never pinged is stopped.
            assertEquals(1, silent.process.exitValue());
            assertTrue(System.nanoTime() - started > TimeUnit.SECONDS.toNanos(90), "halted before the grace period and the timeout passed");
            assertTrue(pinged.process.isAlive());
        }
    }

    /**
     * One launched application process, with its work folder and the port it reported.
     */
    private record Child(Process process, Path workDir, int port) implements AutoCloseable {

        static Child start() throws Exception {
            Path workDir = Files.createTempDirectory("dpi");
            Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                DPIApplication.class.getName())
                .directory(workDir.toFile())
                .redirectErrorStream(true)
                .start();
            // Blocks until the child prints its first line. The error stream is merged in, so an
            // early error line fails the assertion and shows up in its message.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            assertTrue(line != null && line.startsWith("DPI_READY port="), line);
            return new Child(process, workDir, Integer.parseInt(line.substring("DPI_READY port=".length())));
        }

        HttpResponse<String> call(String path, String body) throws Exception {
            // Without a body the builder keeps its default GET method.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
            if (body != null) {
                request.POST(HttpRequest.BodyPublishers.ofString(body));
            }
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        JsonObject command(String session, String method, String params) throws Exception {
            String request = "{\"id\": 1, \"method\": \"" + method + "\", \"params\": [" + params + "]}";
            return gson.fromJson(call("/doCommand?session=" + session, request).body(), JsonObject.class);
        }

        @Override
        public void close() {
            // Kills the child when each test's try block ends, whether the test passed or failed.
            process.destroyForcibly();
        }
    }
}
