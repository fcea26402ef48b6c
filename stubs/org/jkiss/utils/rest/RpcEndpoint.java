/*
 * Stand-in for DBeaver's org.jkiss.utils.rest.RpcEndpoint, which no registry serves:
 * an endpoint that takes requests and sends responses.
 */
package org.jkiss.utils.rest;

public interface RpcEndpoint<IN, OUT> {

    void onRequest(IN request);

    void sendResponse(OUT response);
}
