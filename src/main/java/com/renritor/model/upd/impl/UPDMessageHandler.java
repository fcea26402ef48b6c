/*
 * Parses one JSON request and finds the UPDProtocol method with the requested name. It converts
 * each params element to that method's declared parameter type with Gson, calls the method and
 * hands the JSON reply to the subclass's sendMessageAsync. Once the request has parsed, every
 * failure becomes an error reply instead of an exception.
 */
package com.renritor.model.upd.impl;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.jdbc.upd.protocol.UPDException;
import com.renritor.jdbc.upd.protocol.UPDProtocol;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Reads a UPD request, {"id": 1, "method": "...", "params": [...]}, calls that {@link UPDProtocol} method
 * and sends the reply, {"id": 1, "result": ...} or {"id": 1, "error": "message"}, before it returns.
 */
public abstract class UPDMessageHandler {

    private static final Gson gson = new Gson();

    private final UPDProtocol protocol;

    public UPDMessageHandler(UPDProtocol protocol) {
        this.protocol = protocol;
    }

    public void handle(String json) {
        JsonObject request = JsonParser.parseString(json).getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.add("id", request.get("id"));
        try {
            reply.add("result", gson.toJsonTree(invoke(request.get("method").getAsString(), request.getAsJsonArray("params"))));
        } catch (Exception e) {
            // Reflection wraps what a protocol method throws in InvocationTargetException.
            // Unwrapping it reports the protocol's own message, such as "Source JDBC URL is
            // missing". A null message falls back to the exception's toString.
            Throwable cause = e instanceof InvocationTargetException ite ? ite.getTargetException() : e;
            reply.addProperty("error", Objects.toString(cause.getMessage(), cause.toString()));
        }
        sendMessageAsync(gson.toJson(reply));
    }

    private Object invoke(String methodName, JsonArray params) throws Exception {
        // Methods are matched by name alone; parameter count and types are not compared.
        for (Method method : UPDProtocol.class.getMethods()) {
            if (method.getName().equals(methodName)) {
                Type[] types = method.getGenericParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Each element is read as the declared generic type, so a Map<String, String>
                    // parameter gets string values. Fewer params than parameters throws
                    // IndexOutOfBoundsException, which becomes an error reply. Extra params are
                    // ignored.
                    args[i] = gson.fromJson(params.get(i), types[i]);
                }
                return method.invoke(protocol, args);
            }
        }
        throw new UPDException("Unknown method: " + methodName);
    }

    /**
     * Receives the serialized reply, once per handled request.
     */
    protected abstract void sendMessageAsync(String json);
}
