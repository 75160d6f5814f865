/*
 * A helper of the stand-ins in this folder, not a stand-in itself: writes their JSON answers.
 */
package com.nortetix.stubs;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

final class JsonAnswer
{
    private static final ObjectMapper json = new ObjectMapper();

    private JsonAnswer() {}

    /**
     * Sends the body as JSON, with the status.
     */
    static void send(HttpExchange exchange, int status, Object body) throws IOException
    {
        byte[] bytes = json.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
