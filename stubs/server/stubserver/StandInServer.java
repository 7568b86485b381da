/*
 * Stand-in for the app's own server, which can't be had. It answers the two requests of
 * util/http/Client from the data files beside it:
 *   GET /device?serial=<serial>  200 with the device's record from data/devices.properties, empty for
 *                                an unknown serial number;
 *   GET /version                 200 with data/version.json (version, features, download_address);
 *   GET /download/<file>         the files of data/download/, where download_address points.
 * Start it with: java stubs/server/stubserver/StandInServer.java [port] [data folder]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class StandInServer {

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/device", exchange -> {
            Properties devices = new Properties();
            try (Reader reader = Files.newBufferedReader(data.resolve("devices.properties"))) {
                devices.load(reader);
            }
            String serial = "";
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null && query.startsWith("serial=")) {
                serial = URLDecoder.decode(query.substring(7), "UTF-8");
            }
            reply(exchange, 200, devices.getProperty(serial, "").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/version", exchange -> reply(exchange, 200, Files.readAllBytes(data.resolve("version.json"))));
        server.createContext("/download/", exchange -> {
            Path file = data.resolve("download").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            reply(exchange, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, data);
        System.out.println("Stand-in server listening on http://localhost:" + port + "/ with the data of " + data);
    }
}
