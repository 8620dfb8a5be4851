/*
 * The authenticated JSON call to the fleet server: GET when body is null, otherwise a POST of the
 * JSON body, with the token as a bearer credential. An answer other than 2xx throws an Exception
 * carrying the server's "error" text, which LiveConnection.reason matches. The base URL is the
 * panel host that ConnectActivity trusts, unless the system property dalteno.api names another.
 */
package mx.dalteno.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Api {
    private Api() {}

    public static JSONObject call(String token, String path, JSONObject body) throws Exception {
        URL url = new URL(System.getProperty("dalteno.api", "https://panel.fleet.example/api/") + path);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        try {
            // A stalled server ends in a SocketTimeoutException instead of a hung worker.
            http.setConnectTimeout(15_000);
            http.setReadTimeout(20_000);
            http.setRequestProperty("Authorization", "Bearer " + token);
            http.setRequestProperty("Accept", "application/json");
            if (body != null) {
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = http.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            String text = read(ok ? http.getInputStream() : http.getErrorStream());
            if (ok) return new JSONObject(text);
            String error = "";
            try { error = new JSONObject(text).optString("error"); } catch (Exception ignored) {}
            throw new Exception(error.isEmpty() ? "Respuesta " + code + " del servidor" : error);
        } finally {
            http.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
