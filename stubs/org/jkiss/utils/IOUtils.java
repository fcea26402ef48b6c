/*
 * Stand-in for DBeaver's org.jkiss.utils.IOUtils, which no registry serves:
 * only findFreePort.
 */
package org.jkiss.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;

public final class IOUtils {

    private static final int MAX_ATTEMPTS = 100;

    private IOUtils() {
    }

    /**
     * A port between minPort and maxPort that is free on the loopback address when asked.
     * Ports are tried at random, so that processes started together rarely try the same one.
     */
    public static int findFreePort(int minPort, int maxPort) {
        Random random = new Random();
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            int port = minPort + random.nextInt(maxPort - minPort + 1);
            try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return socket.getLocalPort();
            } catch (IOException e) {
                // taken: try another
            }
        }
        throw new IllegalStateException("No free port between " + minPort + " and " + maxPort);
    }
}
