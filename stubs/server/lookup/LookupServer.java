/*
 * Stand-in for the lookup server that the app asks (numberlookup.example and
 * reverse-lookup.example), which can't be had here. GET /getData.php?num=NUMBER answers a JSON
 * array of one object: Results "true" with Name, info1 (operator), info2 (country) and avatar (an
 * image name) when numbers.csv beside this file lists the number, Results "false" with empty
 * fields when not. GET /images/NAME serves images/NAME from beside this file.
 * Run from the project's root: java stubs/server/lookup/LookupServer.java PORT
 */
package lookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LookupServer {

    static final Path DIR = Paths.get("stubs", "server", "lookup");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Lookup stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves on 127.0.0.1 at the given port, or at a free one for 0. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/getData.php", LookupServer::lookup);
        server.createContext("/images/", LookupServer::image);
        server.start();
        return server;
    }

    static void lookup(HttpExchange exchange) throws IOException {
        // The raw query keeps the number's '+', which decoding would turn into a space.
        String number = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("num="))
                number = pair.substring(4);
        }
        // numbers.csv: number,name,operator,country,avatar
        String[] found = {"", "", "", "", ""};
        String results = "false";
        for (String line : Files.readAllLines(DIR.resolve("numbers.csv"), StandardCharsets.UTF_8)) {
            String[] fields = line.split(",", -1);
            if (fields.length == 5 && fields[0].equals(number)) {
                found = fields;
                results = "true";
            }
        }
        String json = "[{\"Results\":" + quote(results) + ",\"Name\":" + quote(found[1])
                + ",\"info1\":" + quote(found[2]) + ",\"info2\":" + quote(found[3])
                + ",\"avatar\":" + quote(found[4]) + "}]";
        reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        Path file = DIR.resolve("images").resolve(name);
        if (Files.isRegularFile(file))
            reply(exchange, 200, "image/png", Files.readAllBytes(file));
        else
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
