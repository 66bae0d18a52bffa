package br.com.miterio.tracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares the location from a foreground service: every fix is saved, history points are posted to
 * the tracker API, and geofence crossings against the geofences it returns are reported.
 */
public class LocationTrackingService extends Service implements LocationListener {
    private static final String CHANNEL_ID = "location_sharing";
    private static final int NOTIFICATION_ID = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocationClient locationClient = new LocationClient();
    private final GeofenceEventClient geofenceClient = new GeofenceEventClient();
    private TrackingPreferences preferences;
    private LocationManager locationManager;
    private long interval;
    private boolean sendingEvent;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new TrackingPreferences(this);
        locationManager = getSystemService(LocationManager.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "br.com.miterio.tracker.STOP".equals(intent.getAction())) {
            locationManager.removeUpdates(this);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent is the system restarting the service, which then starts as before.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        showNotification();
        requestUpdates(TrackingPolicy.STATIONARY_INTERVAL_MS);
        sendPendingEvent();
        return START_STICKY;
    }

    private void showNotification() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notification_description));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // Tapping the notification opens the PIN prompt.
        Intent open = new Intent(this, MainActivity.class)
                .putExtra("request_stop", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_guardian)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text))
                .setContentIntent(tap)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void requestUpdates(long value) {
        interval = value;
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, value, 0f, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location) {
        preferences.saveLocation(location.getLatitude(), location.getLongitude(), location.getTime());
        long wanted = TrackingPolicy.intervalForSpeed(location.getSpeed());
        if (wanted != interval) {
            requestUpdates(wanted);
        }
        sendPendingEvent();
        if (isHistoryPoint(location)) {
            postHistoryPoint(location);
        }
    }

    private boolean isHistoryPoint(Location location) {
        if (location.getTime() - preferences.lastHistoryAt() >= TrackingPolicy.HISTORY_MAX_INTERVAL_MS) {
            return true;
        }
        float[] distance = new float[1];
        Location.distanceBetween(preferences.lastHistoryLatitude(), preferences.lastHistoryLongitude(),
                location.getLatitude(), location.getLongitude(), distance);
        return distance[0] >= TrackingPolicy.HISTORY_MIN_DISTANCE_METERS;
    }

    private void postHistoryPoint(Location location) {
        JSONObject body = new JSONObject();
        try {
            body.put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.getSpeed())
                    .put("recordedAt", location.getTime());
        } catch (JSONException error) {
            return;
        }
        locationClient.submit(body, new LocationClient.Callback() {
            public void onSuccess(JSONArray geofences) {
                main.post(() -> {
                    preferences.saveHistoryAnchor(location.getLatitude(), location.getLongitude(), location.getTime());
                    checkGeofences(location, geofences);
                });
            }

            public void onError() {
            }
        });
    }

    private void checkGeofences(Location location, JSONArray geofences) {
        // One event at a time: while one is pending, no new crossing is raised.
        if (!preferences.pendingGeofenceEvent().isEmpty()) {
            return;
        }
        for (int i = 0; i < geofences.length(); i++) {
            JSONObject geofence = geofences.optJSONObject(i);
            if (geofence == null) {
                continue;
            }
            String id = geofence.optString("id");
            float[] distance = new float[1];
            Location.distanceBetween(geofence.optDouble("latitude"), geofence.optDouble("longitude"),
                    location.getLatitude(), location.getLongitude(), distance);
            boolean inside = distance[0] <= geofence.optDouble("radius");
            String state = preferences.geofenceState(id);
            // The first fix seen for a geofence only records which side it is on.
            if (state.isEmpty()) {
                preferences.saveGeofenceState(id, inside);
            } else if (state.equals("inside") != inside) {
                try {
                    JSONObject event = new JSONObject()
                            .put("geofenceId", id)
                            .put("transition", inside ? "enter" : "exit")
                            .put("latitude", location.getLatitude())
                            .put("longitude", location.getLongitude())
                            .put("recordedAt", location.getTime());
                    preferences.savePendingGeofenceEvent(event.toString());
                } catch (JSONException error) {
                    return;
                }
                sendPendingEvent();
                return;
            }
        }
    }

    private void sendPendingEvent() {
        String pending = preferences.pendingGeofenceEvent();
        if (pending.isEmpty() || sendingEvent) {
            return;
        }
        JSONObject event;
        try {
            event = new JSONObject(pending);
        } catch (JSONException error) {
            preferences.clearPendingGeofenceEvent();
            return;
        }
        sendingEvent = true;
        geofenceClient.submit(event, new GeofenceEventClient.Callback() {
            public void onSuccess() {
                main.post(() -> {
                    sendingEvent = false;
                    preferences.completeGeofenceEvent(event.optString("geofenceId"), "enter".equals(event.optString("transition")));
                });
            }

            // The event stays pending and is sent again first with the next fix or start.
            public void onError() {
                main.post(() -> sendingEvent = false);
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
