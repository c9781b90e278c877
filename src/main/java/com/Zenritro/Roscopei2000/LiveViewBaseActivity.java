/*
 * Gives the live views a phone location taken from cached fixes, without waiting for a new one,
 * and a dialog editing the "commentary" string in the private "UserInfo" SharedPreferences.
 */
package com.Zenritro.Roscopei2000;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

/**
 * What the live views share: the phone's location for captures and the settings dialog.
 */
public class LiveViewBaseActivity extends BaseActivity {

    /**
     * The newest last-known location of the location providers; null when there is none or no
     * permission.
     */
    public Location getLastLocation() {
        // Either location permission is enough; only when both are missing is null returned,
        // before LocationManager, which throws SecurityException without them, is asked.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // Only enabled providers are asked, and their fixes are compared by time alone, so a
        // network fix a minute old beats a GPS fix five minutes old.
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                newest = l;
            }
        }
        return newest;
    }

    /**
     * Edits the commentary that captures store as their userDescription.
     */
    public void showSettings() {
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        final EditText commentary = new EditText(this);
        commentary.setHint(R.string.commentary);
        // The field starts from the stored text, or empty; only OK writes it back.
        commentary.setText(settings.getString("commentary", ""));

        new AlertDialog.Builder(this)
                .setTitle(R.string.action_settings)
                .setView(commentary)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        settings.edit().putString("commentary", commentary.getText().toString()).apply())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
