/*
 * Calls AnalyticsClient.execute against a JDK HttpServer on a free loopback port and checks the
 * request and the result. The handler stores the request body and replies with the status code
 * named by the path, so one server covers 200, 404 and 503. The JSON sent must carry the package
 * name, the app id and the data's fields, and the reply's status and body are returned even for
 * error codes. A port with nothing listening gives null.
 */
package com.taldetra.mob.android.scheduler.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsClientTest {
    private HttpServer server;
    private String base;
    /**
     * The handler runs on the server's own thread, so the field is volatile for the test thread to
     * read it.
     */
    private volatile String received;

    @Before
    public void setUp() throws Exception {
        // replies with the status named by the path's last part
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String path = exchange.getRequestURI().getPath();
            byte[] reply = ("reply " + path).getBytes("UTF-8");
            // The path "/404" gives substring(1) "404", so the status is 404 and the body "reply
            // /404".
            exchange.sendResponseHeaders(Integer.parseInt(path.substring(1)), reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ApiResponse post(String url) {
        // The data reads as name and value pairs; a StringBuilder value is sent as its text
        // "share:2", and a null name must not show up as a "null" key.
        Object[] data = {"day", 3L, "goals", new StringBuilder("share:2"), "ua", null, null, null};
        return AnalyticsClient.execute(RuntimeEnvironment.getApplication(), "com.taldetra.app", "Qa0xyz", true, true, url, data);
    }

    @Test
    public void postsJsonAndReturnsStatusAndBody() throws Exception {
        ApiResponse ok = post(base + "200");
        assertEquals(200, ok.statusCode);
        assertEquals("reply /200", ok.body);
        JSONObject sent = new JSONObject(received);
        assertEquals("com.taldetra.app", sent.getString("packageName"));
        assertEquals("Qa0xyz", sent.getString("appId"));
        assertEquals(3, sent.getLong("day"));
        assertEquals("share:2", sent.getString("goals"));
        assertFalse(sent.has("null"));

        ApiResponse rejected = post(base + "404");
        assertEquals(404, rejected.statusCode);
        assertEquals("reply /404", rejected.body);
        assertEquals(503, post(base + "503").statusCode);
    }

    @Test
    public void refusedConnectionGivesNull() throws Exception {
        // Binding and then closing a port leaves a free port where connections are refused;
        // execute must return null rather than throw.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        assertNull(post("http://127.0.0.1:" + port + "/200"));
    }
}
