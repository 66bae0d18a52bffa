package br.com.miterio.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final TrackingPreferences preferences = new TrackingPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void intervalIsTheMovingOneFromOneMetrePerSecond() {
        assertEquals(TrackingPolicy.MOVING_INTERVAL_MS, TrackingPolicy.intervalForSpeed(1f));
        assertEquals(TrackingPolicy.STATIONARY_INTERVAL_MS, TrackingPolicy.intervalForSpeed(0.99f));
        assertEquals(TrackingPolicy.STATIONARY_INTERVAL_MS, TrackingPolicy.intervalForSpeed(Float.NaN));
    }

    @Test
    public void tokenComesFromTheLinkElseFromTheWholeTrimmedInput() {
        assertEquals("ABC", TrackingPolicy.extractToken(" https://pairing-service.example/c?x=1&token=ABC "));
        assertEquals("https://pairing-service.example/c?token=", TrackingPolicy.extractToken("https://pairing-service.example/c?token="));
        assertEquals("ABC-1", TrackingPolicy.extractToken("  ABC-1 "));
        assertEquals("", TrackingPolicy.extractToken("   "));
        assertEquals("", TrackingPolicy.extractToken(null));
    }

    @Test
    public void onlyTheSavedPinVerifiesAndNoneWhenNoneWasSaved() {
        assertFalse(preferences.verifyPin(""));
        preferences.savePin("1234");
        assertTrue(preferences.verifyPin("1234"));
        assertFalse(preferences.verifyPin("4321"));
        assertEquals(64, preferences.pinHash().length());
        preferences.savePin(null);
        assertFalse(preferences.verifyPin("1234"));
        assertFalse(preferences.verifyPin(""));
    }

    @Test
    public void completingAGeofenceEventSavesItsStateAndClearsIt() {
        assertEquals("", preferences.geofenceState("casa"));
        preferences.savePendingGeofenceEvent("{\"geofenceId\":\"casa\"}");
        preferences.completeGeofenceEvent("casa", true);
        assertEquals("inside", preferences.geofenceState("casa"));
        assertEquals("", preferences.pendingGeofenceEvent());
    }

    @Test
    public void pairingClientHandsOnTheServersRefusalText() throws Exception {
        ApiStandIn.start();
        String[] error = {null};
        new PairingClient().activate("CONVITE-INEXISTENTE", "sessao", "Celular", new PairingClient.Callback() {
            public void onSuccess(JSONObject response) { error[0] = "aceito"; }
            public void onError(String message) { error[0] = message; }
        });
        ApiStandIn.await(() -> error[0] != null);
        assertEquals("Convite não encontrado. Confira o link ou o código.", error[0]);
    }
}
