package br.com.miterio.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingServiceTest {
    private static final double HOME_LAT = -23.561414;
    private static final double HOME_LNG = -46.655881;

    private Application app;
    private TrackingPreferences preferences;
    private ShadowLocationManager locations;
    private long time = 1_700_000_000_000L;

    @Before
    public void setUp() throws Exception {
        ApiStandIn.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        preferences = new TrackingPreferences(app);
        locations = shadowOf(app.getSystemService(LocationManager.class));
        // The device the service posts for: this process's user, paired once through the API.
        String token = FirebaseAuth.getInstance().signInAnonymously().getResult().getUser().getIdToken(true).getResult().getToken();
        boolean[] answered = {false};
        new PairingClient().activate("CONVITE-BRUNO", token, "Celular do Bruno", new PairingClient.Callback() {
            public void onSuccess(org.json.JSONObject response) { answered[0] = true; }
            public void onError(String message) { answered[0] = true; }
        });
        ApiStandIn.await(() -> answered[0]);
    }

    private ServiceController<LocationTrackingService> start() {
        Intent intent = new Intent(app, LocationTrackingService.class).setAction("br.com.miterio.tracker.START");
        return Robolectric.buildService(LocationTrackingService.class, intent).create().startCommand(0, 1);
    }

    private void fix(double latitude, double longitude, float speed, long afterMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(8f);
        location.setTime(time += afterMillis);
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long requestedInterval() {
        List<android.location.LocationRequest> requests = locations.getLocationRequests(LocationManager.GPS_PROVIDER);
        return requests.get(requests.size() - 1).getIntervalMillis();
    }

    @Test
    public void startedServiceShowsItsNotificationSavesEachFixAndPostsHistoryPoints() throws Exception {
        LocationTrackingService service = start().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Localização compartilhada", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("request_stop", false));
        long posted = ApiStandIn.count("POST /api/locations -> 200");

        fix(-23.60, -46.70, 5f, TrackingPolicy.STATIONARY_INTERVAL_MS);
        assertEquals(time, preferences.lastUpdate());
        ApiStandIn.await(() -> preferences.lastHistoryAt() == time);
        assertEquals(-23.60, preferences.lastHistoryLatitude(), 1e-9);
        assertEquals(posted + 1, ApiStandIn.count("POST /api/locations -> 200"));

        // Three minutes later and a few metres away is no history point: saved, not posted.
        long anchor = time;
        fix(-23.60001, -46.70, 5f, TrackingPolicy.MOVING_INTERVAL_MS);
        assertEquals(time, preferences.lastUpdate());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(anchor, preferences.lastHistoryAt());
        assertEquals(posted + 1, ApiStandIn.count("POST /api/locations -> 200"));
    }

    @Test
    public void crossingAGeofencePostsTheEventAndCompletesIt() throws Exception {
        preferences.saveGeofenceState("casa", false);
        start();
        long events = ApiStandIn.count("POST /api/geofences/event -> 201");

        fix(HOME_LAT, HOME_LNG, 0f, TrackingPolicy.STATIONARY_INTERVAL_MS);
        ApiStandIn.await(() -> preferences.geofenceState("casa").equals("inside"));
        assertEquals("", preferences.pendingGeofenceEvent());
        assertEquals(events + 1, ApiStandIn.count("POST /api/geofences/event -> 201"));
        assertTrue(ApiStandIn.requests.get(ApiStandIn.requests.size() - 1).endsWith("enter casa"));
        // A geofence seen for the first time only records its side.
        assertEquals("outside", preferences.geofenceState("escola"));
    }

    @Test
    public void failedEventStaysPendingIsSentFirstAndBlocksNewCrossings() throws Exception {
        preferences.savePendingGeofenceEvent("não é JSON");
        start().destroy();
        assertEquals("", preferences.pendingGeofenceEvent());

        String refused = "{\"geofenceId\":\"rio\",\"transition\":\"enter\",\"latitude\":0,\"longitude\":0,\"recordedAt\":1}";
        preferences.savePendingGeofenceEvent(refused);
        preferences.saveGeofenceState("casa", false);
        long failures = ApiStandIn.count("POST /api/geofences/event -> 404");
        start();
        ApiStandIn.await(() -> ApiStandIn.count("POST /api/geofences/event -> 404") == failures + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(refused, preferences.pendingGeofenceEvent());

        fix(HOME_LAT, HOME_LNG, 0f, TrackingPolicy.STATIONARY_INTERVAL_MS);
        ApiStandIn.await(() -> preferences.lastHistoryAt() == time
                && ApiStandIn.count("POST /api/geofences/event -> 404") == failures + 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(refused, preferences.pendingGeofenceEvent());
        assertEquals("outside", preferences.geofenceState("casa"));
    }

    @Test
    public void requestIntervalFollowsTheSpeed() {
        start();
        assertEquals(TrackingPolicy.STATIONARY_INTERVAL_MS, requestedInterval());
        fix(-23.60, -46.70, 5f, TrackingPolicy.STATIONARY_INTERVAL_MS);
        assertEquals(TrackingPolicy.MOVING_INTERVAL_MS, requestedInterval());
        fix(-23.60, -46.70, 0.5f, TrackingPolicy.MOVING_INTERVAL_MS);
        assertEquals(TrackingPolicy.STATIONARY_INTERVAL_MS, requestedInterval());
    }

    @Test
    public void stopEndsTheServiceAndItsUpdatesAndNoPermissionStopsItAtOnce() {
        ServiceController<LocationTrackingService> controller = start();
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        controller.withIntent(new Intent("br.com.miterio.tracker.STOP")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationTrackingService unpermitted = start().get();
        assertTrue(shadowOf(unpermitted).isStoppedBySelf());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationClientReportsARefusedPointOnce() throws Exception {
        int[] calls = {0, 0};
        new LocationClient().submit(new org.json.JSONObject().put("accuracy", 5), new LocationClient.Callback() {
            public void onSuccess(org.json.JSONArray geofences) { calls[0]++; }
            public void onError() { calls[1]++; }
        });
        ApiStandIn.await(() -> calls[1] == 1);
        Thread.sleep(100);
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
    }
}
