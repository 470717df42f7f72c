/*
 * Stand-in for the library's back-end server, which is not part of this project. Run from the
 * project folder: java stubs/SBServer.java [port] (8080 by default). It knows the apps listed in
 * stubs/apps.txt and serves GET /config?apiKey=, GET /messages?appId= and POST /log.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SBServer {
    static final Map<String, String> configs = new HashMap<>();
    static final Map<String, String> messages = new HashMap<>();
    static final Map<String, Integer> logged = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/apps.txt"))) {
            String[] f = line.split(" ", 4);
            if (f[0].equals("app")) {
                String[] v = f[3].split(" ");
                configs.put(f[1], "{\"appId\":" + f[2] + ",\"sendType\":" + v[0] + ",\"partnerId\":" + v[1] + ",\"initCode\":" + v[2] + "}");
            } else if (f[0].equals("message")) {
                String item = "{\"number\":" + f[2] + ",\"name\":\"" + f[3] + "\"}";
                messages.merge(f[1], item, (a, b) -> a + "," + b);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        server.createContext("/config", e -> {
            String config = configs.get(query(e, "apiKey"));
            answer(e, config == null ? 401 : 200, config == null ? "unknown api key" : config);
        });
        server.createContext("/messages", e -> answer(e, 200, "[" + messages.getOrDefault(query(e, "appId"), "") + "]"));
        server.createContext("/log", e -> {
            String event = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher key = Pattern.compile("\"apiKey\":\"([^\"]*)\"").matcher(event);
            int count = logged.merge(key.find() ? key.group(1) : "", 1, Integer::sum);
            System.out.println("log " + event);
            answer(e, 200, "logged " + count);
        });
        server.start();
        System.out.println("SBServer listening on " + server.getAddress().getPort());
    }

    static String query(HttpExchange e, String name) {
        String query = e.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        return null;
    }

    static void answer(HttpExchange e, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        e.sendResponseHeaders(status, bytes.length);
        e.getResponseBody().write(bytes);
        e.close();
    }
}
