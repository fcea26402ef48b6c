/*
 * Builds a driver controller and a handler, binds an HttpServer to the loopback address at the
 * given port, and maps four paths to their calls. It starts serving before the constructor
 * returns. Every path goes through serve, which sends the call's string as a 200 reply. Any
 * exception is logged and sent as a 500 whose body is the exception's message.
 */
package com.renritor.dpi.server;

import com.google.gson.Gson;
import com.renritor.dpi.DPIDriverController;
import com.renritor.dpi.DPIHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the DPI handler and driver sessions over HTTP on the loopback address, one path per call.
 * A call that throws answers 500 with the exception's message.
 */
public class DPIRestServer {

    private static final Logger log = Logger.getLogger(DPIRestServer.class.getName());
    private static final Gson gson = new Gson();

    private final HttpServer server;

    public DPIRestServer(int portNumber, HeartbeatWatchdog watchdog) throws IOException {
        DPIDriverController driverController = new DPIDriverControllerImpl();
        DPIHandler handler = new DPIHandlerImpl(portNumber, driverController, watchdog);

        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), portNumber), 0);
        serve("/ping", exchange -> handler.ping());
        serve("/info", exchange -> gson.toJson(handler.info()));
        serve("/openSession", exchange -> driverController.openSession());
        // The session id comes from the query string, and the command is the whole request body
        // read as UTF-8. A request with no session parameter passes null to doCommand.
        serve("/doCommand", exchange -> driverController.doCommand(
            queryParameter(exchange, "session"),
            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.start();
    }

    private void serve(String path, Call call) {
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                body = call.run(exchange);
            } catch (Exception e) {
                log.log(Level.WARNING, e, () -> "DPI call " + path + " failed");
                status = 500;
                // String.valueOf turns a null message into the text "null", so body is never null
                // when getBytes runs below.
                body = String.valueOf(e.getMessage());
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length given is the byte count, not the char count, so multi-byte UTF-8 text is
            // framed right. An empty body passes 0, which HttpExchange takes as chunked encoding;
            // closing the stream still ends the reply.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * Returns the raw, undecoded value of the first pair that starts with name followed by "=".
     * For example, the query "a=1&session=42" gives "42" for session, and "sessionX=1" does not
     * match. No query or no match gives null.
     */
    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /**
     * Lets a path's work throw any exception, which serve turns into a 500.
     */
    @FunctionalInterface
    private interface Call {
        String run(HttpExchange exchange) throws Exception;
    }
}
