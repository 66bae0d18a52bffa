/*
 * Persists pairing, tracking, last-location, history-anchor, geofence and PIN state in one private
 * SharedPreferences file. Getters fall back to defaults (false, zero, empty, or a fixed device
 * name) when a key is absent. Doubles are kept as raw long bits, so an unset coordinate reads back
 * as 0.0. Most writes use apply and return before disk I/O finishes, while the
 * pending-geofence-event writes use commit so they are on disk when the call returns.
 * completeGeofenceEvent records a geofence state and drops the pending event in a single edit.
 */
package br.com.miterio.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class TrackingPreferences {
    private static final String FILE = "guardian_tracker";
    private final SharedPreferences prefs;

    public TrackingPreferences(Context context) {
        this.prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean isPaired() { return prefs.getBoolean("paired", false); }
    public boolean isTracking() { return prefs.getBoolean("tracking", false); }
    public String deviceName() { return prefs.getString("device_name", "Este aparelho"); }
    public String ownerAdminId() { return prefs.getString("owner_admin_id", ""); }
    public String adminName() { return prefs.getString("admin_name", ""); }
    public long lastUpdate() { return prefs.getLong("last_update", 0L); }
    /**
     * An absent key decodes to 0.0, so a stored 0.0 and a value never saved look the same.
     */
    public double lastLatitude() { return Double.longBitsToDouble(prefs.getLong("last_lat", 0L)); }
    public double lastLongitude() { return Double.longBitsToDouble(prefs.getLong("last_lng", 0L)); }
    public long lastHistoryAt() { return prefs.getLong("last_history_at", 0L); }
    public double lastHistoryLatitude() { return Double.longBitsToDouble(prefs.getLong("history_lat", 0L)); }
    public double lastHistoryLongitude() { return Double.longBitsToDouble(prefs.getLong("history_lng", 0L)); }
    /**
     * Empty means no state has been saved for that id; otherwise the value is "inside" or
     * "outside".
     */
    public String geofenceState(String id) { return prefs.getString("geofence_" + id, ""); }
    public String pinHash() { return prefs.getString("pin_hash", ""); }
    public String pendingGeofenceEvent() { return prefs.getString("pending_geofence_event", ""); }

    public void savePairing(String deviceName, String ownerId, String adminName) {
        prefs.edit()
                .putBoolean("paired", true)
                .putString("device_name", deviceName)
                .putString("owner_admin_id", ownerId == null ? "" : ownerId)
                .putString("admin_name", adminName == null ? "" : adminName)
                .apply();
    }

    public void setTracking(boolean value) { prefs.edit().putBoolean("tracking", value).apply(); }

    // Doubles are stored as their raw long bits to keep full precision.
    public void saveLocation(double latitude, double longitude, long timestamp) {
        prefs.edit()
                .putLong("last_lat", Double.doubleToRawLongBits(latitude))
                .putLong("last_lng", Double.doubleToRawLongBits(longitude))
                .putLong("last_update", timestamp)
                .apply();
    }

    public void saveHistoryAnchor(double latitude, double longitude, long timestamp) {
        prefs.edit()
                .putLong("history_lat", Double.doubleToRawLongBits(latitude))
                .putLong("history_lng", Double.doubleToRawLongBits(longitude))
                .putLong("last_history_at", timestamp)
                .apply();
    }

    public void saveGeofenceState(String id, boolean inside) {
        prefs.edit().putString("geofence_" + id, inside ? "inside" : "outside").apply();
    }

    public void savePendingGeofenceEvent(String event) {
        prefs.edit().putString("pending_geofence_event", event == null ? "" : event).commit();
    }

    public void clearPendingGeofenceEvent() {
        prefs.edit().remove("pending_geofence_event").commit();
    }

    /**
     * Both changes land in one commit, so the state update and the clearing of the pending event
     * are never seen apart.
     */
    public void completeGeofenceEvent(String id, boolean inside) {
        prefs.edit()
                .putString("geofence_" + id, inside ? "inside" : "outside")
                .remove("pending_geofence_event")
                .commit();
    }

    public void savePin(String pin) {
        prefs.edit().putString("pin_hash", hash(pin)).apply();
    }

    public boolean verifyPin(String pin) {
        String stored = pinHash();
        // An empty stored hash, whether never set or produced by a failed hash, rejects every PIN,
        // including one whose own hash also fails.
        return !stored.isEmpty() && stored.equals(hash(pin));
    }

    private String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving 64 characters for the 32 bytes of
            // SHA-256.
            for (byte item : bytes) result.append(String.format("%02x", item));
            return result.toString();
        } catch (Exception error) {
            // Any failure, including a null value, yields empty, which verifyPin treats as no
            // match.
            return "";
        }
    }
}
