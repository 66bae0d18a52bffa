package br.com.miterio.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ShadowApplication shadowApp;
    private TrackingPreferences preferences;

    @Before
    public void setUp() throws Exception {
        ApiStandIn.start();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        preferences = new TrackingPreferences(app);
    }

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void pairedAndTracking(String pin) {
        preferences.savePairing("Celular da Ana", "admin-01", "Carlos Souza");
        preferences.setTracking(true);
        if (pin != null) {
            preferences.savePin(pin);
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fillPairing(MainActivity activity, String token, boolean consent, String pin) {
        ((EditText) activity.findViewById(R.id.tokenInput)).setText(token);
        ((android.widget.CheckBox) activity.findViewById(R.id.consentCheck)).setChecked(consent);
        ((EditText) activity.findViewById(R.id.pinInput)).setText(pin);
        click(activity, R.id.pairButton);
    }

    private static AlertDialog confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private String nextServiceAction() {
        Intent started = shadowApp.getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), started.getComponent().getClassName());
        return started.getAction();
    }

    @Test
    public void launchShowsPairingCardWhenUnpairedAndTrackingCardWhenPaired() {
        MainActivity unpaired = launch();
        assertEquals(View.VISIBLE, unpaired.findViewById(R.id.pairingCard).getVisibility());
        assertEquals(View.GONE, unpaired.findViewById(R.id.trackingCard).getVisibility());

        pairedAndTracking("1234");
        preferences.saveLocation(-23.5, -46.6, 1_700_000_000_000L);
        MainActivity paired = launch();
        assertEquals(View.GONE, paired.findViewById(R.id.pairingCard).getVisibility());
        assertEquals(View.VISIBLE, paired.findViewById(R.id.trackingCard).getVisibility());
        assertEquals("Celular da Ana · administrado por Carlos Souza", text(paired, R.id.deviceName));
        assertEquals("Compartilhamento ativo", text(paired, R.id.statusText));
        assertEquals(View.VISIBLE, paired.findViewById(R.id.stopButton).getVisibility());
        assertEquals("Última atualização: " + DateFormat.getDateTimeInstance().format(new Date(1_700_000_000_000L)),
                text(paired, R.id.lastUpdateText));
    }

    @Test
    public void inviteLinkFillsTheTokenAtLaunchAndThroughNewIntent() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pairing-service.example/convite?token=CONVITE-LIA"));
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals("CONVITE-LIA", text(controller.get(), R.id.tokenInput));
        assertTrue(text(controller.get(), R.id.messageText).startsWith("Convite recebido."));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pairing-service.example/convite?token=CONVITE-BRUNO")));
        assertEquals("CONVITE-BRUNO", text(controller.get(), R.id.tokenInput));
    }

    @Test
    public void pairingValidatesSignsInActivatesAndSavesPairingAndPin() throws Exception {
        MainActivity activity = launch();
        fillPairing(activity, "https://pairing-service.example/convite?token=CONVITE-ANA", true, "4821");
        ApiStandIn.await(preferences::isPaired);

        assertEquals("Celular da Ana", preferences.deviceName());
        assertEquals("admin-01", preferences.ownerAdminId());
        assertEquals("Carlos Souza", preferences.adminName());
        assertTrue(preferences.verifyPin("4821"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trackingCard).getVisibility());
        assertEquals("Aparelho vinculado. Agora autorize a localização para iniciar.", text(activity, R.id.messageText));
    }

    @Test
    public void pairingRefusesEmptyTokenMissingConsentBadPinAndWhatTheServerRefuses() throws Exception {
        MainActivity activity = launch();
        fillPairing(activity, "  ", true, "1234");
        assertEquals("Cole o link ou o código do convite.", text(activity, R.id.messageText));
        fillPairing(activity, "CONVITE-BRUNO", false, "1234");
        assertEquals("É necessário autorizar claramente o compartilhamento antes de vincular.", text(activity, R.id.messageText));
        fillPairing(activity, "CONVITE-BRUNO", true, "12a4");
        assertEquals("Crie um PIN de segurança com exatamente 4 números.", text(activity, R.id.messageText));

        fillPairing(activity, "CONVITE-INEXISTENTE", true, "1234");
        ApiStandIn.await(() -> text(activity, R.id.messageText).equals("Convite não encontrado. Confira o link ou o código."));
        assertTrue(activity.findViewById(R.id.pairButton).isEnabled());
        assertFalse(preferences.isPaired());
    }

    @Test
    public void startAsksEachPermissionInTurnThenStartsTheService() {
        pairedAndTracking("1234");
        preferences.setTracking(false);
        MainActivity activity = launch();
        ShadowActivity shadowActivity = shadowOf(activity);

        click(activity, R.id.startButton);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowActivity.getLastRequestedPermission().requestedPermissions[0]);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(activity, R.id.startButton);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowActivity.getLastRequestedPermission().requestedPermissions[0]);
        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click(activity, R.id.startButton);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowActivity.getNextStartedActivity().getAction());
        assertNull(shadowApp.getNextStartedService());
        assertFalse(preferences.isTracking());

        shadowApp.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        click(activity, R.id.startButton);
        assertEquals("br.com.miterio.tracker.START", nextServiceAction());
        assertTrue(preferences.isTracking());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopButton).getVisibility());
    }

    @Test
    public void stopNeedsTheRightPin() {
        pairedAndTracking("1234");
        MainActivity activity = launch();

        click(activity, R.id.stopButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("9999");
        confirm(dialog);
        assertTrue(preferences.isTracking());
        assertNull(shadowApp.getNextStartedService());
        assertEquals("PIN incorreto. O compartilhamento continua ativo.", text(activity, R.id.messageText));

        click(activity, R.id.stopButton);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("1234");
        confirm(dialog);
        assertEquals("br.com.miterio.tracker.STOP", nextServiceAction());
        assertFalse(preferences.isTracking());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startButton).getVisibility());
    }

    @Test
    public void deviceWithoutPinCreatesOneThatMatchesAndStops() {
        pairedAndTracking(null);
        MainActivity activity = launch();

        click(activity, R.id.stopButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        EditText first = (EditText) fields.getChildAt(0);
        EditText second = (EditText) fields.getChildAt(1);
        first.setText("12");
        confirm(dialog);
        assertNotNull(first.getError());
        first.setText("5678");
        second.setText("5677");
        confirm(dialog);
        assertNotNull(second.getError());
        assertTrue(dialog.isShowing());
        assertTrue(preferences.pinHash().isEmpty());

        second.setText("5678");
        assertFalse(confirm(dialog).isShowing());
        assertTrue(preferences.verifyPin("5678"));
        assertEquals("br.com.miterio.tracker.STOP", nextServiceAction());
        assertFalse(preferences.isTracking());
    }

    @Test
    public void stopRequestFromTheNotificationOpensThePinPromptOnlyWhileTracking() {
        pairedAndTracking("1234");
        preferences.setTracking(false);
        Intent request = new Intent(app, MainActivity.class).putExtra("request_stop", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, request).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        preferences.setTracking(true);
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("request_stop", true));
        assertEquals("Confirmar interrupção", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void trackingCardRereadsThePreferencesEveryThreeSeconds() {
        pairedAndTracking("1234");
        MainActivity activity = launch();
        assertEquals("Aguardando a primeira localização…", text(activity, R.id.lastUpdateText));

        preferences.saveLocation(-23.5, -46.6, 1_700_000_000_000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Última atualização: " + DateFormat.getDateTimeInstance().format(new Date(1_700_000_000_000L)),
                text(activity, R.id.lastUpdateText));
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenPairedAndTracking() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedService());

        pairedAndTracking("1234");
        preferences.setTracking(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedService());

        preferences.setTracking(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("br.com.miterio.tracker.START", nextServiceAction());
    }
}
