package br.com.miterio.tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts history points to the tracker API, which answers with the geofences to check them
 * against.
 */
public final class LocationClient {

    public interface Callback {
        void onSuccess(JSONArray geofences);

        void onError();
    }

    private static final String ENDPOINT =
            System.getProperty("tracker.url", "https://tracker-api.example/api") + "/locations";

    /**
     * One worker thread, so posts run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Calls exactly one callback method per submit. Early failures report on the caller or
     * listener thread; HTTP results report on the worker thread.
     */
    public void submit(JSONObject location, Callback callback) {
        GeofenceEventClient.withIdToken(callback::onError, token -> executor.execute(() -> post(location, token, callback)));
    }

    private void post(JSONObject location, String token, Callback callback) {
        HttpURLConnection connection = null;
        JSONArray geofences = null;
        try {
            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            byte[] body = location.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                StringBuilder raw = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        raw.append(line);
                    }
                }
                JSONObject answer = raw.length() == 0 ? new JSONObject() : new JSONObject(raw.toString());
                geofences = answer.optJSONArray("geofences");
                if (geofences == null) {
                    geofences = new JSONArray();
                }
            } else {
                InputStream stream = connection.getErrorStream();
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (Exception error) {
            // geofences stays null, so this is reported as an error below.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Called outside the try, so an exception thrown by the callback cannot add a second one.
        if (geofences != null) {
            callback.onSuccess(geofences);
        } else {
            callback.onError();
        }
    }
}
