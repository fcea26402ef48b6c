/*
 * Gives each session its own protocol endpoint and runs commands synchronously. doCommand finds
 * the endpoint by session id, passes the JSON command to a UPDMessageHandler backed by a fresh
 * DPICloudProxyServer, and returns the reply the handler produced on the calling thread. Only
 * openSession adds entries to the map.
 */
package com.renritor.dpi.server;

import com.renritor.dpi.DPIDriverController;
import com.renritor.model.upd.impl.UPDMessageHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.utils.rest.RpcEndpoint;

public class DPIDriverControllerImpl implements DPIDriverController {

    private final Map<String, Endpoint> connections = new ConcurrentHashMap<>();

    @Override
    public String openSession() {
        String id = UUID.randomUUID().toString();
        connections.put(id, new Endpoint());
        return id;
    }

    @Override
    public String doCommand(String sessionId, String command) {
        // An unknown session id gives a null endpoint, so the next line throws
        // NullPointerException.
        Endpoint endpoint = connections.get(sessionId);
        return endpoint.execute(command);
    }

    @Override
    public int getConnectionsCount() {
        return connections.size();
    }

    private static class Endpoint implements RpcEndpoint<String, String> {
        private final UPDMessageHandler handler;
        /**
         * A per-thread slot lets concurrent execute calls on one endpoint each read their own
         * reply. A reply is only seen if the handler calls sendMessageAsync on the same thread
         * during handle; otherwise get returns null.
         */
        private final ThreadLocal<String> response = new ThreadLocal<>();

        public Endpoint() {
            this.handler = new UPDMessageHandler(new DPICloudProxyServer()) {
                @Override
                protected void sendMessageAsync(String json) {
                    Endpoint.this.sendResponse(json);
                }
            };
        }

        @Override
        public void onRequest(String json) {
            handler.handle(json);
        }

        @Override
        public void sendResponse(String json) {
            response.set(json);
        }

        public String execute(String json) {
            try {
                onRequest(json);
                return response.get();
            } finally {
                // Clearing the slot keeps a reply from leaking to a later command run on a reused
                // thread.
                response.remove();
            }
        }
    }
}
