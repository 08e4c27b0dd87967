/*
 * Replacements for the servers this app talks to, which can't be had here, on this machine:
 * - the update server (https://wifi-app.provider.example): GET /api/v1/getupdates?date=... answers
 *   {success, result:{faqs, locations}} from stubs/data/updates.jsonl, only the records updated
 *   after the date given, and GET /logos/NAME serves stubs/data/logos/NAME;
 * - the hotspot gateway (https://wifi-app.example and http://connectivity-check.example/howzit.html):
 *   "ok" once this client has logged in, else a captive page holding the WISPr XML; POST /login
 *   checks the multipart UserName/Password against stubs/data/gateway-users.txt and answers WISPr
 *   MessageType 120 with ResponseCode 50, or ResponseCode 100 on refusal.
 * The host names reach 127.0.0.1 through -Djdk.net.hosts.file=stubs/hosts, and the HTTPS port
 * presents target/stubs/keystore.p12, which the JVM trusts through -Djavax.net.ssl.trustStore.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start probes port 443 and, if nothing answers, launches main in a second JVM, then polls for
 * about ten seconds and returns without failing even if the port never opens. main binds HTTP on
 * port 80 and HTTPS on port 443 to one handler instance, so both share the set of logged-in
 * addresses: a successful POST to /login over HTTPS makes later connectivity checks over HTTP
 * answer "ok" for that client address. handle routes each request by its Host header, with any
 * port removed, and then by path, and closes the exchange in every case.
 */
public class StubServers implements HttpHandler {

    static final Path DATA = Paths.get("stubs", "data");
    private static final String LOGIN_URL = "https://wifi-app.example/login";
    private static final Pattern UPDATED = Pattern.compile("\"updated\":\"([^\"]*)\"");
    private static final Pattern PART = Pattern.compile("name=\"(\\w+)\"\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n([^\\r\\n]*)\\r\\n");

    /** Clients of the gateway that have logged in, by address. */
    private final Set<String> loggedIn = new HashSet<>();

    /**
     * Starts the servers in a JVM of their own, outside the Android host's sandbox (whose security
     * providers break the server side of TLS), unless they are listening already; they stop with
     * this JVM.
     */
    public static synchronized void start() throws Exception {
        if (listening()) return;
        final Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/test-classes", StubServers.class.getName()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        StubServers stubs = new StubServers();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", stubs);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", stubs);
        https.start();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/keystore.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // String.valueOf turns a missing Host header into the text "null", which matches no
            // route, so such a request gets the 404 reply.
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Path logo = path.startsWith("/logos/") ? DATA.resolve("logos").resolve(path.substring(7)) : null;
            if (host.equals("wifi-app.provider.example") && path.equals("/api/v1/getupdates")) {
                reply(exchange, 200, "application/json; charset=utf-8", updates(query(exchange, "date")).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("wifi-app.provider.example") && logo != null && Files.isRegularFile(logo)) {
                reply(exchange, 200, "image/png", Files.readAllBytes(logo));
            } else if (host.equals("wifi-app.example") && path.equals("/login") && exchange.getRequestMethod().equals("POST")) {
                login(exchange);
            } else if (host.equals("wifi-app.example") || (host.equals("connectivity-check.example") && path.equals("/howzit.html"))) {
                String page = isLoggedIn(exchange) ? "ok" : captivePage();
                reply(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The records of the data file updated after date, in the update server's answer. */
    static String updates(String date) throws IOException {
        List<String> faqs = new ArrayList<>(), locations = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve("updates.jsonl"), StandardCharsets.UTF_8)) {
            int space = line.indexOf(' ');
            if (space < 0) continue;
            String record = line.substring(space + 1);
            Matcher updated = UPDATED.matcher(record);
            // The dates share one fixed-width form, so text order is time order.
            if (!updated.find() || updated.group(1).compareTo(date) <= 0) continue;
            (line.startsWith("faq ") ? faqs : locations).add(record);
        }
        return "{\"success\":true,\"result\":{\"faqs\":[" + String.join(",", faqs)
                + "],\"locations\":[" + String.join(",", locations) + "]}}";
    }

    private void login(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String user = null, password = null;
        for (Matcher part = PART.matcher(body); part.find(); ) {
            if (part.group(1).equals("UserName")) user = part.group(2);
            if (part.group(1).equals("Password")) password = part.group(2);
        }
        boolean accepted = user != null && Files.readAllLines(DATA.resolve("gateway-users.txt"), StandardCharsets.UTF_8)
                .contains(user + ":" + password);
        if (accepted) {
            synchronized (this) {
                loggedIn.add(client(exchange));
            }
        }
        String reply = "<html>\n<body>\n<!--<WISPAccessGatewayParam><AuthenticationReply>"
                + "<MessageType>120</MessageType><ResponseCode>" + (accepted ? "50" : "100") + "</ResponseCode>"
                + "<ReplyMessage>" + (accepted ? "Login succeeded" : "Login failed") + "</ReplyMessage>"
                + "</AuthenticationReply></WISPAccessGatewayParam>-->\n</body>\n</html>\n";
        reply(exchange, 200, "text/html; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static String captivePage() {
        return "<html>\n<head><title>ZOLspot</title></head>\n<body>Please log in.\n<!--<WISPAccessGatewayParam><Redirect>"
                + "<AccessProcedure>1.0</AccessProcedure><LocationName>ZOLspot</LocationName>"
                + "<LoginURL>" + LOGIN_URL + "</LoginURL><MessageType>100</MessageType>"
                + "<ResponseCode>0</ResponseCode></Redirect></WISPAccessGatewayParam>-->\n</body>\n</html>\n";
    }

    private synchronized boolean isLoggedIn(HttpExchange exchange) {
        return loggedIn.contains(client(exchange));
    }

    private static String client(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
