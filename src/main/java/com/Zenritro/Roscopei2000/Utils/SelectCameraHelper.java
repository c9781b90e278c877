/*
 * Lets the user pick a camera from a dialog, or find one by sweeping the local Wi-Fi subnet. show
 * must run first, because it stores the activity and the camera list that the click listener and
 * doScan use. doScan pings every address of the phone's last-octet range on a pool of threads.
 * Each reachable host whose ARP-cache MAC has the wanted prefix is added to the shared list under
 * that list's lock. Back on the UI thread, the list is handed to the activity's showSearchDialog.
 */
package com.Zenritro.Roscopei2000.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Zenritro.Roscopei2000.LiveViewActivity;
import com.Zenritro.Roscopei2000.Models.CameraDescriptor;
import com.Zenritro.Roscopei2000.Models.CameraDescriptorAdapter;
import com.Zenritro.Roscopei2000.R;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class SelectCameraHelper {

    private static final String LOG_TAG = SelectCameraHelper.class.getSimpleName();
    /**
     * With up to 254 probes and a 1000 ms reach timeout each, 100 threads need about three rounds,
     * roughly 3 s, which fits the 4000 ms wait in doScan.
     */
    private static final int NB_THREADS = 100;
    private BluetoothAdapter mBtAdapter;

    private LiveViewActivity activity;

    public static String EXTRA_CAMERA_ADDRESS = "device_address";
    AlertDialog alert;

    /**
     * The same list object the caller passed to show, so scans clear and refill the caller's list
     * too.
     */
    List<CameraDescriptor> foundCameras;
    private CameraDescriptorAdapter foundCamerasAdapter;


    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // The item comes from the clicked view's adapter, which in show is
            // foundCamerasAdapter.
            CameraDescriptor clicked = (CameraDescriptor) av.getItemAtPosition(position);

            // Create the result Intent and include the IP address
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CAMERA_ADDRESS, clicked.ip);
            alert.dismiss();

            // connect to the selected camera
            activity.connectWithAddress(clicked.ip);
        }
    };

    /**
     * Two descriptors count as the same camera when their MAC strings are equal; the IP is not
     * compared.
     */
    boolean cameraIsInList(CameraDescriptor candidate, List<CameraDescriptor> list)
    {
        for(CameraDescriptor c : list)
        {
            if(c.mac.equals(candidate.mac))
                return true;
        }
        return false;
    }

    public void show(LiveViewActivity ac, List<CameraDescriptor> mKnownCameras) {
        activity = ac;
        foundCameras= mKnownCameras;
        // A null list is replaced so that the adapter and doScan always have a list to work on.
        if(foundCameras == null)
            foundCameras = new ArrayList<>();
        foundCamerasAdapter = new CameraDescriptorAdapter(activity, foundCameras);

        ListView lv_knownCameras = new ListView(activity);
        lv_knownCameras.setOnItemClickListener(mDeviceClickListener);
        ListView knownCameras = new ListView(activity);
        knownCameras.setAdapter(foundCamerasAdapter);
        knownCameras.setOnItemClickListener(mDeviceClickListener);

        AlertDialog.Builder dialog_select_device = new AlertDialog.Builder(activity);
        dialog_select_device.setTitle(R.string.title_found_cameras);
        // The dialog cannot be dismissed by tapping outside it, so it only closes through a camera
        // row or one of the three buttons.
        dialog_select_device.setCancelable(false);

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(lv_knownCameras);

        // The camera ListView is added only when the caller supplied at least one camera.
        if(mKnownCameras != null && mKnownCameras.size() > 0){
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tl.weight = 1;
            tl.gravity = Gravity.CENTER;
            list.addView(knownCameras);
        }
        dialog_select_device.setView(list);


        dialog_select_device.setNeutralButton(activity.getString(R.string.button_search), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                doScan();
            }
        });

        dialog_select_device.setPositiveButton(R.string.with_IP, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                activity.connectWithAddress("ip");
            }
        });

        dialog_select_device.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel closes the whole activity, not just the dialog.
                activity.finish();
            }
        });

        alert = dialog_select_device.create();
        alert.show();
    }

    public void hide() {
        // alert is null until show has run once.
        if (alert != null)
            alert.dismiss();
    }

    public void doScan() {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.searching));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Start scanning");

                // Runs on the background thread, so the list may be emptied while the old dialog's
                // adapter still refers to it.
                foundCameras.clear();

                // Get the wifi manager
                WifiManager wifi = (WifiManager) activity.getSystemService(activity.WIFI_SERVICE);

                // get wifi ip address
                String ip = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
                Log.i(LOG_TAG, "IP: " + ip);

                // Strip last octet
                int lastDotPosition = ip.lastIndexOf(".");
                if (lastDotPosition != -1) {
                    String subnetPrefix = ip.substring(0, lastDotPosition + 1);

                    ExecutorService executor = Executors.newFixedThreadPool(NB_THREADS);

                    // Map over the entire subnet range, creating a runnable to ping each address and fill the ARP cache
                    for (int i = 0; i < 255; i++) {
                        String host = subnetPrefix + i;

                        if (ip.equals(host))
                            continue; // Don't ping to ourself

                        executor.execute(pingRunnable(host));
                    }

                    Log.i(LOG_TAG, "Waiting for executor to terminate...");

                    executor.shutdown();
                    try {
                        // The boolean result is not checked, so after 4000 ms the scan moves on
                        // even if some probes are still running.
                        executor.awaitTermination(4000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Log.i(LOG_TAG, "Timeout waiting for ping sweep");
                    }

                    Log.i(LOG_TAG, "Scan finished");
                }

                // scanning done, refresh camera list
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        updateKnownWithFoundCameras();
                        activity.showSearchDialog(foundCameras);
                    }
                });
            }
        }.start();
    }

    void updateKnownWithFoundCameras() {
        List<CameraDescriptor> toAdd = new ArrayList<>();

        // Uses the same lock as the probe threads, so no late probe can add to the list while it
        // is copied, cleared and refilled.
        synchronized (foundCameras) {
            for (CameraDescriptor foundCamera : foundCameras) {
                toAdd.add(foundCamera);
            }

            foundCameras.clear();
            foundCameras.addAll(toAdd);
        }
    }

    // -----------------------------------------------------
    // Network (Wifi) discover devices and preload for use.
    // -----------------------------------------------------

    private Runnable pingRunnable(final String host) {
        return new Runnable() {
            public void run() {
                try {
                    // With a numeric address, getByName needs no name lookup. The reachability
                    // probe has to come before the ARP lookup so that the cache holds an entry for
                    // this host.
                    InetAddress inetAddress = InetAddress.getByName(host);
                    boolean reachable = inetAddress.isReachable(1000);
                    if (reachable) {
                        // Get hardware address (mac) from ARP cache
                        CameraDescriptor cam = new CameraDescriptor();

                        cam.ip = host;
                        cam.mac = ARPHelper.getMacFromArpCache(host);

                        // only keep devices whose MAC starts with the camera vendor prefix
                        if (cam.mac == null || !cam.mac.toLowerCase().startsWith("00:23:a7")) {
                            return;
                        }

                        // The label is the MAC followed by the IP in parentheses.
                        cam.name = cam.mac + " (" + cam.ip + ")";
                        cam.lastConnection = DateTime.now();
                        cam.lastSeen = DateTime.now();
                        // The probes run on many threads at once, and late ones while the list is read.
                        synchronized (foundCameras) {
                            foundCameras.add(cam);
                        }
                        Log.i(LOG_TAG, cam.name);
                    }
                } catch (IOException e) {
                }
            }
        };
    }
}
