// Stand-in for the IxroRen v4 API on 127.0.0.1: one server record and its token, telemetry, plug-in version and download.
package standin;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.*;
import org.yaml.snakeyaml.Yaml;

public class StandInApi {
    public final List<String> telemetry = new CopyOnWriteArrayList<>();
    public volatile String latestVersion;
    public volatile File pluginJar;
    private final HttpServer http;

    public StandInApi(int port, String token, File record) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v4/server/", exchange -> {
            String json = Files.readString(record.toPath());
            String[] path = exchange.getRequestURI().getPath().split("/");
            int status = !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401
                    : path[3].equals("" + new Yaml().<Map<String, Map<?, ?>>>load(json).get("server").get("id")) ? 200 : 404;
            if (status == 200 && path.length > 4) {
                json = new String(exchange.getRequestBody().readAllBytes());
                System.out.println("[API] telemetry: " + json);
                telemetry.add(json);
                json = "{}";
            }
            reply(exchange, status, (status == 200 ? json : "").getBytes());
        });
        http.createContext("/v4/plugin/version", exchange -> reply(exchange, latestVersion == null ? 404 : 200, ("" + latestVersion).getBytes()));
        http.createContext("/v4/plugin/download", exchange -> reply(exchange, 200, Files.readAllBytes(pluginJar.toPath())));
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StandInApi api = new StandInApi(Integer.parseInt(args[0]), args[1], new File(args[2]));
        if (args.length > 4) {
            api.latestVersion = args[3];
            api.pluginJar = new File(args[4]);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
