package br.com.miterio.tracker;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class GeofenceEventClient {

    public interface Callback {
        void onSuccess();

        void onError();
    }

    private static final String ENDPOINT =
            System.getProperty("tracker.url", "https://tracker-api.example/api") + "/geofences/event";

    /**
     * One worker thread, so posts run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Calls exactly one callback method per submit. Early failures report on the caller or
     * listener thread; HTTP results report on the worker thread.
     */
    public void submit(JSONObject payload, Callback callback) {
        withIdToken(callback::onError, token -> executor.execute(() -> post(payload, token, callback)));
    }

    /**
     * Hands the signed-in user's ID token to onToken, or calls onError once when there is no user
     * or no token.
     */
    static void withIdToken(Runnable onError, Consumer<String> onToken) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            onError.run();
            return;
        }

        // Passing false reuses a cached token unless it has expired. Callers hand the post to their
        // executor in onToken, so no network I/O runs in the listener.
        user.getIdToken(false)
                .addOnSuccessListener(result -> {
                    String token = result.getToken();
                    if (token == null || token.isEmpty()) {
                        onError.run();
                        return;
                    }
                    onToken.accept(token);
                })
                .addOnFailureListener(error -> onError.run());
    }

    private void post(JSONObject payload, String token, Callback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            // The length is counted in UTF-8 bytes, not characters, to match the fixed-length
            // streaming size.
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int status = connection.getResponseCode();
            // The response body is discarded; only a 2xx status counts as success.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            if (stream != null) {
                stream.close();
            }

            if (status >= 200 && status < 300) {
                callback.onSuccess();
            } else {
                callback.onError();
            }
        } catch (Exception error) {
            callback.onError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
