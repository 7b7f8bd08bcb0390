/*
 * STAND-IN for the licence server that the licence request screen
 * (ui.LicenseCheckerReloadedActivity, through guardianlib.GSHelper and Volley) calls at
 * <pref_lic_license_server>/lic?q=requestlicense. The real server can't be had here.
 *
 * This one holds no licences and no registered owners, so it refuses every request: it never
 * answers "ok" and never sends an activation code. It listens on loopback only.
 *
 * Protocol, as the app speaks it: HTTP POST, form-encoded parameters (product_key, product,
 * version, model; a form request adds owner, name, surname, organization and an empty slot; a
 * slot request adds owner and slot), header "Authorization: token ...". The answer is a JSON
 * object whose "resp" the app switches on:
 *   - a request without owner (the background status check): {"resp":"no_license_for_prodcut_key"}
 *   - a request with owner (form or slot request):            {"resp":"owner_not_valid"}
 *   - no product_key:                                         {"resp":"product_key missing"}
 *   - no "Authorization: token" header: HTTP 401; another path or q: HTTP 404.
 *
 * Run: java stubs/standin/LicenseServer.java PORT   (then set the app's licence server,
 * pref_lic_license_server, to 127.0.0.1:PORT). In a test: LicenseServer.start(0), getPort(), close().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class LicenseServer implements AutoCloseable
{
    private final HttpServer mServer;

    private LicenseServer(HttpServer server)
    {
        mServer = server;
    }

    /**
     * Starts listening on 127.0.0.1 (port 0 picks a free one).
     */
    public static LicenseServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServer::handle);
        server.start();
        return new LicenseServer(server);
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    @Override
    public void close()
    {
        stop();
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> params = parseForm(body);

            if (!"POST".equals(exchange.getRequestMethod()) || !"/lic".equals(exchange.getRequestURI().getPath()) || !"requestlicense".equals(query.get("q")))
            {
                reply(exchange, 404, null);
                return;
            }

            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("token "))
            {
                reply(exchange, 401, null);
                return;
            }

            String resp;
            if (params.getOrDefault("product_key", "").isEmpty())
            {
                resp = "product_key missing";
            }
            else if (!params.containsKey("owner"))
            {
                // status check of a device: no licence is held for any product key
                resp = "no_license_for_prodcut_key";
            }
            else
            {
                // no owner is registered here, so none is valid
                resp = "owner_not_valid";
            }
            System.out.printf("LicenseServer: %s %s %s -> %s%n", exchange.getRequestMethod(), exchange.getRequestURI(), params, resp);
            reply(exchange, 200, "{\"resp\":\"" + resp + "\"}");
        }
    }

    private static Map<String, String> parseForm(String s)
    {
        Map<String, String> map = new HashMap<>();
        if (s != null && !s.isEmpty())
        {
            for (String pair : s.split("&"))
            {
                int i = pair.indexOf('=');
                String name = i < 0 ? pair : pair.substring(0, i);
                String value = i < 0 ? "" : pair.substring(i + 1);
                map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException
    {
        if (json == null)
        {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 1)
        {
            System.err.println("usage: java stubs/standin/LicenseServer.java PORT");
            System.exit(2);
        }
        LicenseServer server = start(Integer.parseInt(args[0]));
        System.out.printf("LicenseServer: listening on 127.0.0.1:%d (refuses every licence request)%n", server.getPort());
    }
}
