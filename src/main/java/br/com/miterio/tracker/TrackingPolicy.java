/*
 * Holds the sampling intervals and history thresholds, picks an interval from the current speed,
 * and pulls a pairing token out of whatever the user typed or pasted.
 */
package br.com.miterio.tracker;

import android.net.Uri;

public final class TrackingPolicy {
    public static final long MOVING_INTERVAL_MS = 180_000L;
    public static final long STATIONARY_INTERVAL_MS = 600_000L;
    public static final long HISTORY_MAX_INTERVAL_MS = 600_000L;
    public static final float HISTORY_MIN_DISTANCE_METERS = 50f;

    private TrackingPolicy() { }

    /**
     * Speeds of 1 m/s or more count as moving: 1.5 gives 180 000 ms, while 0.4 or 0 gives 600 000
     * ms.
     */
    public static long intervalForSpeed(float speedMetersPerSecond) {
        return speedMetersPerSecond >= 1f ? MOVING_INTERVAL_MS : STATIONARY_INTERVAL_MS;
    }

    // Accepts either a bare token or a link carrying it in the "token" query parameter.
    public static String extractToken(String value) {
        if (value == null) return "";
        String cleaned = value.trim();
        if (cleaned.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(cleaned);
            String token = uri.getQueryParameter("token");
            // A parse or query failure falls through to the trimmed input being returned as is.
            if (token != null && !token.trim().isEmpty()) return token.trim();
        } catch (Exception ignored) { }
        return cleaned;
    }
}
