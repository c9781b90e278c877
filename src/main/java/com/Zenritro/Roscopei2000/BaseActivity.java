/*
 * On every creation, checks each entry of PERMISSIONS and requests only the ones not yet granted,
 * all in one request; when all are granted nothing is shown, and a refused permission is asked for
 * again at the next creation.
 */
package com.Zenritro.Roscopei2000;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * The app's activities: asks for the dangerous permissions that the app uses while they are not
 * granted.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // A zero-length array makes toArray return a String[] sized to the list; 1 is the
            // request code the result callback receives.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }
}
