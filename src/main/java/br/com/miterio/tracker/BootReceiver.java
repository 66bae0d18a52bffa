package br.com.miterio.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TrackingPreferences preferences = new TrackingPreferences(context);
        // Resumes tracking after boot only when the device is paired and tracking was left on.
        if (preferences.isPaired() && preferences.isTracking()) {
            Intent serviceIntent = new Intent(context, LocationTrackingService.class)
                    .setAction("br.com.miterio.tracker.START");
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }
}
