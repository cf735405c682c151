package org.solnerel.ws.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Tests the {@link ErrorResponseFilter} on a Jersey client, against a local HTTP server.
 */
public class ErrorResponseFilterTestCase {

    /**
     * An error type, as a caller of the filter would supply.
     */
    public static class Error {

        /**
         * The error message.
         */
        public String message;

        /**
         * Returns the error message.
         *
         * @return the message
         */
        @Override
        public String toString() {
            return message;
        }
    }

    /**
     * The server. It answers each request with the response set by the test.
     */
    private static HttpServer server;

    /**
     * The response status to send.
     */
    private static volatile int status;

    /**
     * The response Content-Type to send. May be {@code null}.
     */
    private static volatile String contentType;

    /**
     * The response body to send. May be {@code null} to send no entity.
     */
    private static volatile String body;

    /**
     * The Allow header to send. May be {@code null}.
     */
    private static volatile String allow;

    /**
     * Starts the server.
     *
     * @throws Exception for any error
     */
    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on server threads and reads the volatile fields at each request, so a
        // respond() call takes effect on the next get().
        server.createContext("/", exchange -> {
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            if (allow != null) {
                exchange.getResponseHeaders().set("Allow", allow);
            }
            byte[] bytes = (body == null) ? null : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body. A length of 0 would start a chunked body of any length
            // instead.
            exchange.sendResponseHeaders(status, (bytes == null) ? -1 : bytes.length);
            // Closing the body stream ends the exchange, so it must be closed even when nothing is
            // written.
            try (OutputStream out = exchange.getResponseBody()) {
                if (bytes != null) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    /**
     * Stops the server.
     */
    @AfterClass
    public static void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Verifies that a 404 with a JSON error throws a {@link NotFoundException} with the error's message.
     */
    @Test
    public void testNotFoundWithJsonError() {
        respond(404, "application/json", "{\"message\":\"No such customer\"}", null);
        NotFoundException exception = assertThrows(NotFoundException.class, () -> get(withErrorType()));
        assertEquals("No such customer", exception.getMessage());
    }

    /**
     * Verifies that each error status throws its exception, with the status of the response.
     */
    @Test
    public void testExceptionForStatus() {
        // Insertion order makes the statuses run as listed. 409 has no subclass of its own, so the
        // base class is expected. getClass() is compared exactly, so a subclass would fail.
        Map<Integer, Class<?>> expected = new LinkedHashMap<>();
        expected.put(400, BadRequestException.class);
        expected.put(401, NotAuthorizedException.class);
        expected.put(403, ForbiddenException.class);
        expected.put(404, NotFoundException.class);
        expected.put(405, NotAllowedException.class);
        expected.put(406, NotAcceptableException.class);
        expected.put(415, NotSupportedException.class);
        expected.put(500, InternalServerErrorException.class);
        expected.put(503, ServiceUnavailableException.class);
        expected.put(409, WebApplicationException.class);
        for (Map.Entry<Integer, Class<?>> entry : expected.entrySet()) {
            // The Allow header is sent for every status because an exception for a 405 response
            // needs one. The charset parameter shows that only the type and subtype of plain text
            // are matched.
            respond(entry.getKey(), "text/plain; charset=UTF-8", "Failed", "GET");
            WebApplicationException exception = assertThrows(WebApplicationException.class,
                                                             () -> get(withErrorType()));
            assertEquals(entry.getValue(), exception.getClass());
            // The exception must carry the server's actual response, not one made up with the same
            // class.
            assertEquals(entry.getKey().intValue(), exception.getResponse().getStatus());
            assertEquals("Failed", exception.getMessage());
        }
    }

    /**
     * Verifies that success responses, and errors with no JSON or plain text entity, are passed to the caller.
     */
    @Test
    public void testPassThrough() {
        respond(200, "application/json", "{\"message\":\"ok\"}", null);
        // A success status never throws, even when its body looks like an error.
        assertEquals(200, get(withErrorType()).getStatus());
        // An HTML body is never read, so the error response reaches the caller.
        respond(500, "text/html", "<html>Failed</html>", null);
        assertEquals(500, get(withErrorType()).getStatus());
        // A JSON type with no entity passes through as well.
        respond(404, "application/json", null, null);
        assertEquals(404, get(withErrorType()).getStatus());
    }

    /**
     * Verifies that the exception has no message of its own when none can be read from the entity.
     */
    @Test
    public void testNoMessage() {
        // A filter without an error type gives only the exception's default message, even for a
        // plain text body.
        respond(404, "text/plain", "Not here", null);
        assertEquals("HTTP 404 Not Found",
                     assertThrows(NotFoundException.class, () -> get(new ErrorResponseFilter())).getMessage());
        // JSON without a "message" field leaves the default message.
        respond(404, "application/json", "{\"unknown\":\"Not here\"}", null);
        assertEquals("HTTP 404 Not Found",
                     assertThrows(NotFoundException.class, () -> get(withErrorType())).getMessage());
        // A body of only whitespace counts as no message.
        respond(404, "text/plain", "  ", null);
        assertEquals("HTTP 404 Not Found",
                     assertThrows(NotFoundException.class, () -> get(withErrorType())).getMessage());
    }

    /**
     * Sets the response that the server sends.
     *
     * @param status      the status
     * @param contentType the Content-Type. May be {@code null}
     * @param body        the body. May be {@code null}
     * @param allow       the Allow header. May be {@code null}
     */
    private static void respond(int status, String contentType, String body, String allow) {
        // All four values are set together so that nothing from an earlier response carries over.
        ErrorResponseFilterTestCase.status = status;
        ErrorResponseFilterTestCase.contentType = contentType;
        ErrorResponseFilterTestCase.body = body;
        ErrorResponseFilterTestCase.allow = allow;
    }

    /**
     * Returns a filter that deserialises {@link Error}s.
     *
     * @return a new filter
     */
    private static ErrorResponseFilter withErrorType() {
        return new ErrorResponseFilter(new ObjectMapper(), Error.class);
    }

    /**
     * Sends a GET to the server with a client that has the filter registered.
     *
     * @param filter the filter
     * @return the response
     */
    private static Response get(ErrorResponseFilter filter) {
        // Each request gets a new client. The finally block closes it even when the filter throws.
        Client client = ClientBuilder.newClient().register(filter);
        try {
            return client.target("http://127.0.0.1:" + server.getAddress().getPort()).request().get();
        } finally {
            client.close();
        }
    }
}
