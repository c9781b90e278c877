/*
 * Shows SelectCameraHelper's dialog on creation with a null camera list, and showSearchDialog
 * hands a given list to the same helper. connectWithAddress starts Rocam4LiveViewActivity with the
 * address under SelectCameraHelper.EXTRA_CAMERA_ADDRESS and finishes this screen, or for the word
 * "ip" first asks for one.
 */
package com.Zenritro.Roscopei2000;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.Zenritro.Roscopei2000.Models.CameraDescriptor;
import com.Zenritro.Roscopei2000.Utils.SelectCameraHelper;

import java.util.List;

/**
 * Picks the camera to connect to: from a search of the Wi-Fi, or by its address.
 */
public class LiveViewActivity extends BaseActivity {

    private final SelectCameraHelper selectCameraHelper = new SelectCameraHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSearchDialog(null);
    }

    public void showSearchDialog(List<CameraDescriptor> cameras) {
        selectCameraHelper.show(this, cameras);
    }

    /**
     * Opens the live stream of the camera at address; "ip" first asks for the address.
     */
    public void connectWithAddress(String address) {
        if ("ip".equals(address)) {
            final EditText field = new EditText(this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.with_IP)
                    .setView(field)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // Blank text becomes "ip", reopening the dialog until an address is typed
                        // or Cancel ends the activity; setCancelable(false) blocks the back key
                        // and outside taps.
                        String entered = field.getText().toString().trim();
                        connectWithAddress(entered.isEmpty() ? "ip" : entered);
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                    .show();
            return;
        }
        Intent intent = new Intent(this, Rocam4LiveViewActivity.class);
        intent.putExtra(SelectCameraHelper.EXTRA_CAMERA_ADDRESS, address);
        startActivity(intent);
        finish();
    }
}
