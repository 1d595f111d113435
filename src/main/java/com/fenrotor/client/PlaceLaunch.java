/*
 * Asks the place launcher to start a game and returns the signed join script once the game is
 * ready. fetchSignedJoin builds a RequestGame URI and polls it through fetch, reading the JSON
 * status each time, for up to 45 seconds. When the game is ready, joinUri checks the returned join
 * URL and moves it onto the game origin before one last fetch. Every request made by fetch uses
 * fixed timeouts, does not follow redirects, checks for a required update first and caps the body
 * at 1 MiB.
 */
package com.fenrotor.client;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PlaceLaunch {
    static final String BASE_URL = "https://revival.example/";
    static final String GAME_BASE_URL = "https://api.revival.example/";

    private static final String PLACE_LAUNCHER =
            GAME_BASE_URL + "Game/PlaceLauncher.ashx?";
    private static final URI GAME_ORIGIN = URI.create(GAME_BASE_URL);
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;

    static byte[] fetchSignedJoin(LaunchLink link) throws Exception {
        URI requestUri = URI.create(PLACE_LAUNCHER + "request=RequestGame"
                + "&placeId=" + link.placeId
                + "&authTicket=" + link.ticket);
        // The deadline is tested only after each 300 ms pause, so at least one request is always
        // made, and a slow last fetch can run past 45 seconds.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45);
        do {
            byte[] body = fetch(requestUri);
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            int status = json.getInt("status");
            // Status 2 means ready, 0 and 1 mean keep polling, and any other value ends the
            // attempt at once.
            if (status == 2) {
                return fetch(joinUri(json.getString("joinScriptUrl")));
            }
            if (status != 0 && status != 1) {
                Log.w("PlayHub", "Place launcher status: " + status);
                throw new IOException("PlayHub could not start this place");
            }
            Thread.sleep(300);
        } while (System.nanoTime() < deadline);
        throw new IOException("PlayHub did not finish starting this place");
    }

    // Accepts only join script URLs on known hosts and moves them onto the game origin.
    static URI joinUri(String value) {
        URI uri = URI.create(value);
        String host = uri.getHost();
        // The path is compared without regard to case, and any explicit port, user info or
        // fragment is rejected even on an allowed host.
        if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                || (!"revival.example".equalsIgnoreCase(host)
                && !"www.revival.example".equalsIgnoreCase(host)
                && !GAME_ORIGIN.getHost().equalsIgnoreCase(host)
                && !"assetgame.revival.example".equalsIgnoreCase(host))
                || uri.getPort() != -1
                || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null
                || !"/game/join.ashx".equalsIgnoreCase(uri.getRawPath())) {
            throw new IllegalArgumentException("Unexpected join URL");
        }
        String query = uri.getRawQuery();
        return URI.create(GAME_BASE_URL + uri.getRawPath().substring(1)
                + (query == null ? "" : "?" + query));
    }

    private static byte[] fetch(URI uri) throws IOException {
        // Every URI that reaches here starts with GAME_BASE_URL, an https origin, so the cast
        // holds.
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(12000);
            // A 3xx reply is not followed, so it reaches the update check or checkResponseStatus.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", ApexiaHttp.USER_AGENT);
            int code = connection.getResponseCode();
            // The update check runs before the status check, so its exception takes priority over
            // any other failure.
            if (ApexiaHttp.requiresUpdate(uri.toString(), code)) {
                String errorBody = "";
                // Reading the error body is best effort, and a failure leaves it empty.
                try {
                    errorBody = ClientUpdate.readBody(connection.getErrorStream());
                } catch (IOException ignored) {
                }
                throw new UpdateRequiredException(
                        ClientUpdate.required(errorBody, connection.getHeaderField("Location")));
            }
            if (code != HttpsURLConnection.HTTP_OK) {
                Log.w("PlayHub", "Join request HTTP status: " + code);
            }
            checkResponseStatus(code);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // With 1,048,000 bytes already buffered, an 8192-byte read exceeds the
                    // remaining 576 and throws before the write.
                    if (read > MAX_RESPONSE_BYTES - output.size()) {
                        throw new IOException("PlayHub response exceeds the size limit");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A 403 becomes ExpiredLinkException so callers can tell it apart, and any other code except
     * 200 gives a generic IOException.
     */
    static void checkResponseStatus(int code) throws IOException {
        if (code == HttpsURLConnection.HTTP_FORBIDDEN) {
            throw new ExpiredLinkException();
        }
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("PlayHub did not accept the request");
        }
    }

    /**
     * Carries the ClientUpdate built from the error body and Location header.
     */
    static final class UpdateRequiredException extends IOException {
        final ClientUpdate update;

        UpdateRequiredException(ClientUpdate update) {
            this.update = update;
        }
    }

    static final class ExpiredLinkException extends IOException {
    }
}
