/*
 * Calls the pairing HTTP service in two ways: invite validation sends a GET with the token in the
 * query, and activation POSTs a JSON body with a bearer token. Both run on one background thread,
 * so calls are processed one at a time in submission order. Results come back on the main thread
 * through Callback. deliver reads and parses the response body and chooses onSuccess for 2xx
 * statuses or onError otherwise, and any exception becomes a fixed error message.
 */
package br.com.miterio.tracker;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PairingClient {
    public interface Callback {
        void onSuccess(JSONObject response);
        void onError(String message);
    }

    /**
     * The pairing.url system property overrides the base endpoint; when it is absent, the built-in
     * default is used.
     */
    private static final String BASE_URL = System.getProperty("pairing.url", "https://pairing-service.example/api");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted through this handler so they run on the main thread, where MainActivity
     * updates its views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public void validate(String token, Callback callback) {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Form-encodes the token so spaces or ampersands cannot break the query; for
                // example, "a b&c" becomes "a+b%26c".
                String encoded = URLEncoder.encode(token, StandardCharsets.UTF_8.name());
                connection = (HttpURLConnection) new URL(BASE_URL + "/pair/validate?token=" + encoded).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(12000);
                // Network or JSON errors thrown by deliver fall into the catch below and are
                // reported with a generic message.
                deliver(connection, callback);
            } catch (Exception error) {
                postError(callback, "Não foi possível validar o convite. Verifique sua internet.");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    public void activate(String token, String accessToken, String deviceName, Callback callback) {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(BASE_URL + "/pair/activate").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                JSONObject body = new JSONObject();
                body.put("token", token);
                body.put("deviceName", deviceName);
                body.put("notificationPreference", "show");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends the exact byte count, so it uses the UTF-8 byte length,
                // which differs from the character count for accented device names.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
                deliver(connection, callback);
            } catch (Exception error) {
                postError(callback, "Não foi possível vincular o aparelho. Tente novamente.");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private void deliver(HttpURLConnection connection, Callback callback) throws Exception {
        int status = connection.getResponseCode();
        // Non-2xx responses are read from the error stream, which can be null, hence the null
        // check below.
        InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder raw = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, which is harmless for JSON but means the body is
                    // joined into one line.
                    raw.append(line);
                }
            }
        }
        // An empty body becomes an empty object. A non-JSON body throws, so even a 2xx reply that
        // is not JSON reaches the caller's generic error.
        final JSONObject body = raw.length() == 0 ? new JSONObject() : new JSONObject(raw.toString());
        if (status >= 200 && status < 300) {
            main.post(() -> callback.onSuccess(body));
        } else {
            // Uses the server's "error" field when present, otherwise a default refusal message.
            postError(callback, body.optString("error", "O servidor recusou a solicitação."));
        }
    }

    private void postError(Callback callback, String message) {
        main.post(() -> callback.onError(message));
    }
}
