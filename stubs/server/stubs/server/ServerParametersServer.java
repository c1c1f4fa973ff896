// Plain stand-in, for runs and tests, for the server-parameters server that ServerParametersHandler
// calls (that server is not served here). Plain JVM code, no Android.
// It answers POST /ws/getServerParameters.php, a form body "package_name=<pkg>" sent with Basic
// authorization, with {"interstitial_ad_interval":N} (minutes) for a package it knows, and with
// {} for any other: the handler then saves no parameters. A request without Basic authorization
// (or, when credentials are given, with other ones) gets 401. The map given may hold "*" as the
// interval for every package not listed. The setting rss.serverparams.url takes url().
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerParametersServer extends LoopbackServer {

    public static final String PATH = "/ws/getServerParameters.php";
    /** Key of the map that applies to every package not listed. */
    public static final String ANY_PACKAGE = "*";

    private final Map<String, Integer> mIntervals;
    private final String mExpectedAuthorization;

    /** Answers for the packages of the map (package name -> interstitial interval in minutes);
     *  any Basic credentials are accepted. */
    public ServerParametersServer(Map<String, Integer> intervals) {
        this(intervals, null, null);
    }

    /** As above, but only the given Basic credentials are accepted (null: any). */
    public ServerParametersServer(Map<String, Integer> intervals, String username, String password) {
        mIntervals = Collections.unmodifiableMap(new HashMap<>(intervals));
        mExpectedAuthorization = username == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + (password == null ? "" : password))
                        .getBytes(StandardCharsets.UTF_8));
    }

    /** Value for the setting rss.serverparams.url. */
    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    /** The JSON answered for a package name. */
    public String answerFor(String packageName) {
        Integer interval = packageName == null ? null : mIntervals.get(packageName);
        if (interval == null) {
            interval = mIntervals.get(ANY_PACKAGE);
        }
        return interval == null ? "{}" : "{\"interstitial_ad_interval\":" + interval + "}";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Allow", "POST");
            send(exchange, 405, "{\"error\":\"only POST is served\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean authorized = authorization != null && (mExpectedAuthorization == null
                ? authorization.startsWith("Basic ")
                : mExpectedAuthorization.equals(authorization));
        if (!authorized) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"server parameters\"");
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        send(exchange, 200, answerFor(formValue(body, "package_name")));
    }

    private static String formValue(String body, String name) {
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            if (decode(key).trim().equals(name)) {
                return equals < 0 ? "" : decode(pair.substring(equals + 1)).trim();
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Usage: ServerParametersServer [port [package=minutes ...]]; "*=minutes" sets the interval
     *  for every package not listed. Port 0 (the default) takes a free port. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Map<String, Integer> intervals = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].lastIndexOf('=');
            if (equals <= 0) {
                throw new IllegalArgumentException("expected package=minutes, got " + args[i]);
            }
            intervals.put(args[i].substring(0, equals), Integer.parseInt(args[i].substring(equals + 1)));
        }
        ServerParametersServer server = new ServerParametersServer(intervals);
        server.start(port);
        System.out.println("rss.serverparams.url=" + server.url());
        if (intervals.isEmpty()) {
            System.out.println("No package given: every package gets {} (no parameters).");
        } else {
            System.out.println("Intervals (minutes): " + intervals);
        }
        System.out.println("Stop with Ctrl-C.");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
