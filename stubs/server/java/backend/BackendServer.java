// Replacement for the app's backend (a stand-in, not the real service): a small in-memory HTTP
// server that the app reaches through the JVM's proxy settings, so no URL in the app changes.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {

    /** Host of BuildConfig.BASE_URL and OnionUtil.BASE_LARAVEL_URL. */
    public static final String API_HOST = "api.foodapp.example";
    /** Host of BuildConfig.BASE_URL_S3 and IMG_URL. */
    public static final String FILES_HOST = "files.foodapp.example";
    /** Path of OnionUtil.BASE_LARAVEL_URL on API_HOST (ends with '/'). */
    public static final String LARAVEL = "/v1.3/";

    private final Router router = new Router();
    private HttpServer server;
    private ExecutorService executor;
    private TlsFront tls;

    public BackendServer() {
        // Every area registers its routes here.
        SessionRoutes.register(router);
        SettingsRoutes.register(router);
        AccountRoutes.register(router);
        RestaurantRoutes.register(router);
        OrderRoutes.register(router);
        GeofenceRoutes.register(router);
        ProductRoutes.register(router);
        AddressRoutes.register(router);
        MyOrdersRoutes.register(router);
        CreditRoutes.register(router);
        TableRoutes.register(router);
    }

    public Router getRouter() {
        return router;
    }

    /** Starts on a free port and returns it. */
    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        // One context: the path of an absolute-URI (proxy) request is matched like any other,
        // and the Router does the rest.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        tls = TlsFront.start(getPort());
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Sends the JVM's plain-HTTP traffic to this server, and its https traffic to the TLS front (if the build made its key). */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        if (tls != null) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(tls.getPort()));
        }
    }

    public void stop() {
        if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        if (tls != null) {
            tls.stop();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = router.dispatch(readRequest(exchange));
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, "server_error");
        }
        byte[] body = response.bytes != null ? response.bytes : response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        for (String[] header : response.headers) {
            exchange.getResponseHeaders().add(header[0], header[1]);
        }
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Request readRequest(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // A proxied request carries an absolute URI; a direct one names its host in Host.
        String host = uri.getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
        }
        Request request = new Request(exchange.getRequestMethod().toUpperCase(),
                host == null ? "" : host.toLowerCase(), uri.getRawPath(), readAll(exchange.getRequestBody()));
        Request.parseInto(uri.getRawQuery(), request.query);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        String type = request.header("Content-Type");
        if (type != null && type.contains("x-www-form-urlencoded")) {
            Request.parseInto(request.body, request.form);
        }
        return request;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Start command: prints the port and serves until killed. Optional argument: the port. */
    public static void main(String[] args) throws IOException {
        int port = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(port);
    }
}
