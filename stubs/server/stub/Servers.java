// Stand-in for the app's backup server (https://backup.example) and licence server
// (https://license.example), which these machines can't reach. One HTTPS server on this machine
// serves both: /index.php?op=N&u=ACCOUNT. The backup ops keep each account's alarm rows in memory
// for the server's life; the licence ops always refuse.
//
// Start by hand (root, for port 443), after `mvn test` has made target/stub-key.p12:
//     java stubs/server/stub/Servers.java [port] [keystore]
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer running;
    /** Each account's stored rows: the JSON array text that op 2 posted. */
    private static final Map<String, String> BACKUPS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443, args.length > 1 ? args[1] : "target/stub-key.p12");
        System.out.println("backup.example and license.example stand-in on port " + running.getAddress().getPort());
    }

    /** Starts the server once for this JVM; later calls leave it as it is. */
    public static synchronized void start(int port, String keystore) throws Exception {
        if (running != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/index.php", Servers::handle);
        server.start();
        running = server;
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String account = query.getOrDefault("u", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            switch (query.getOrDefault("op", "")) {
                case "1": // import: the stored rows
                    answer = "{\"data\":" + BACKUPS.getOrDefault(account, "[]") + "}";
                    break;
                case "2": // export: keep the posted rows
                    int start = body.indexOf('['), end = body.lastIndexOf(']');
                    if (start < 0 || end < start) {
                        answer = "{\"status\":\"error\"}";
                    } else {
                        BACKUPS.put(account, body.substring(start, end + 1));
                        answer = "{\"status\":\"ok\"}";
                    }
                    break;
                case "3": // delete
                    BACKUPS.remove(account);
                    answer = "{\"status\":\"ok\"}";
                    break;
                case "4": // check
                    String rows = BACKUPS.get(account);
                    answer = rows == null ? "{\"status\":\"error\"}"
                            : "{\"status\":\"" + objects(rows) + " alarms stored for " + account + "\"}";
                    break;
                case "5": // licence request, op 6 licence check: never granted here
                case "6":
                    answer = "{\"status\":\"refused\",\"account\":\"" + account.replace("\"", "") + "\"}";
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    return;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** Counts the objects at the top level of a JSON array, skipping what strings hold. */
    private static int objects(String array) {
        int count = 0, depth = 0;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 1) {
                count++;
            } else if (c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return count;
    }
}
