/*
 * Stand-in for a D-Link camera's web interface: only the motion detector pages the app drives.
 * It holds one detector state and the last settings posted, both kept in memory.
 * GET /motion.htm shows the state; POST /setSystemMotion stores the posted form fields and sets the
 * state from MotionDetectionEnable (1 or 0). Both answer an HTML form whose MotionDetectionEnable
 * checkbox is "checked" when the detector is on, gzipped when the client accepts gzip. Requests
 * without the right Basic credentials get 401. JDK alone; run it with
 *   java stubs/camera/dlink/CameraStandIn.java PORT USER PASSWORD
 */
package dlink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class CameraStandIn {

    private final HttpServer server;
    private final String authorization;
    private volatile boolean enabled;
    private volatile Map<String, String> settings = new LinkedHashMap<String, String>();

    /** Starts serving at once; port 0 takes a free port (see port()). */
    public CameraStandIn(int port, String user, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/motion.htm", exchange -> handle(exchange, "GET"));
        server.createContext("/setSystemMotion", exchange -> handle(exchange, "POST"));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean on) {
        enabled = on;
    }

    /** The form fields of the last POST /setSystemMotion, in the order sent. */
    public Map<String, String> settings() {
        return settings;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String method) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !authorization.equals(auth.trim())) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (!method.equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if ("POST".equals(method)) {
                Map<String, String> form = new LinkedHashMap<String, String>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                settings = form;
                if (form.containsKey("MotionDetectionEnable"))
                    enabled = "1".equals(form.get("MotionDetectionEnable"));
            }
            byte[] page = ("<html><body><form method=post action=setSystemMotion>\n"
                    + "<input type=checkbox name=MotionDetectionEnable value=1" + (enabled ? " checked" : "") + ">\n"
                    + "<input type=submit name=ConfigSystemMotion value=Save>\n"
                    + "</form></body></html>\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            boolean gzip = accept != null && accept.contains("gzip");
            if (gzip)
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody();
            out.write(page);
            out.close();
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/camera/dlink/CameraStandIn.java PORT USER PASSWORD");
            System.exit(2);
        }
        CameraStandIn camera = new CameraStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("camera stand-in listening on port " + camera.port());
    }
}
