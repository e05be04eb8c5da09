// Stand-in for the sales server, which can't be had here: answers Login's POST to
// /sales_admin/login/auth from the users in USERS_FILE (one usuario=senha a line).
// Start: java stubs/server/SalesServer.java PORT USERS_FILE (listens on localhost only).
// The app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), so its URLs stay.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SalesServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        Properties users = new Properties();
        try (FileReader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/sales_admin/login/auth", exchange -> auth(exchange, users));
        server.start();
        System.out.println("SalesServer on localhost:" + args[0]);
    }

    private static void auth(HttpExchange exchange, Properties users) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String usuario = field(body, "usuario");
        String senha = field(body, "senha");
        if (usuario == null || senha == null || !senha.equals(users.getProperty(usuario))) {
            reply(exchange, "{\"response\":false,\"message\":\"Usuário ou senha inválidos\"}");
            return;
        }
        byte[] hash = new byte[16];
        RANDOM.nextBytes(hash);
        reply(exchange, "{\"response\":true,\"message\":\"OK\",\"url\":\"http://sales.example/sales_admin/portal/"
                + usuario.replaceAll("[^A-Za-z0-9_.-]", "") + "/" + HexFormat.of().formatHex(hash) + "\"}");
    }

    // a string field of the JSON object that Login sends
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        return m.group(1).replaceAll("\\\\(.)", "$1");
    }

    // Login reads a JSON array of one object
    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = ("[" + json + "]").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
