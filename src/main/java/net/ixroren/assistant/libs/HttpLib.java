package net.ixroren.assistant.libs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Blocking JSON requests (a GET without payload) that return the reply body. A null token sends no
 * Authorization header; a reply outside 2xx throws IOException.
 */
public class HttpLib {
    /**
     * With no payload, output is never enabled, so the connection keeps HttpURLConnection's
     * default GET.
     */
    public static String get(String url, String token) throws IOException {
        return post(url, null, token);
    }

    public static String post(String url, String payload, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (payload != null) {
            // Turning output on makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(payload.getBytes(StandardCharsets.UTF_8));
        }
        // Example: 404 / 100 is 4, so it throws. A 204 passes and gives an empty string.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
