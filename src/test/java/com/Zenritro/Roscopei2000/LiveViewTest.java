/*
 * Tests the camera selection screen: how it is reached from the main screen, the buttons of its
 * first dialog, the network search, picking a found camera, typing an address and cancelling.
 * Tests that expect a camera to be chosen check two things. The next started activity must be the
 * Rocam4 live view carrying the address under SelectCameraHelper.EXTRA_CAMERA_ADDRESS, and the
 * selection screen must be finishing.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Zenritro.Roscopei2000.Models.CameraDescriptor;
import com.Zenritro.Roscopei2000.Utils.SelectCameraHelper;

import java.net.InetAddress;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class LiveViewTest extends AppTest {

    /**
     * Reads the next started intent, so any starts from the activity's setup must be cleared
     * first, as liveView does.
     */
    static void assertStartsCamera(LiveViewActivity live, String address) {
        Intent started = shadowOf(live).getNextStartedActivity();
        assertEquals(Rocam4LiveViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(address, started.getStringExtra(SelectCameraHelper.EXTRA_CAMERA_ADDRESS));
        assertTrue(live.isFinishing());
    }

    /**
     * Clearing started activities after setup means later assertions only see what the test's own
     * clicks started.
     */
    LiveViewActivity liveView() {
        LiveViewActivity live = Robolectric.buildActivity(LiveViewActivity.class).setup().get();
        shadowOf(live).clearNextStartedActivities();
        return live;
    }

    @Test
    public void liveViewButtonShowsCameraDialog() {
        // The declaration is accepted first so that the live view button starts the selection
        // screen directly.
        acceptLegals();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        press(main, R.string.button_live_view);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), started.getComponent().getClassName());

        Robolectric.buildActivity(LiveViewActivity.class, started).setup();
        assertEquals("Search", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("With IP", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void searchProbesLoopbackAndShowsDialogAgain() throws Exception {
        // The Wi-Fi connection reports the loopback address, so the search probes this machine and
        // needs no real network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        liveView();
        AlertDialog first = dialog();
        click(DialogInterface.BUTTON_NEUTRAL);
        // While the search runs, a progress dialog is the latest dialog. The wait ends once a
        // different, non-progress dialog has taken its place.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor("the camera dialog again", () -> dialog() != first && !(dialog() instanceof ProgressDialog));
        assertTrue(dialog().isShowing());
    }

    @Test
    public void pickingCameraOpensItsStream() {
        LiveViewActivity live = liveView();
        CameraDescriptor camera = new CameraDescriptor();
        camera.ip = "127.0.0.1";
        camera.mac = "00:23:a7:00:00:01";
        camera.name = "camera";
        ArrayList<CameraDescriptor> cameras = new ArrayList<>();
        cameras.add(camera);
        live.showSearchDialog(cameras);
        // The camera list is the second child of the dialog's layout. populateItems must run so
        // that performItemClick finds a row view for position 0.
        ListView list = (ListView) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        assertStartsCamera(live, "127.0.0.1");
    }

    @Test
    public void withIpAsksForAddressUntilGiven() {
        LiveViewActivity live = liveView();
        // The first positive click opens the address dialog. Confirming it with no text shows a
        // fresh dialog instead of starting anything.
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog empty = dialog();
        click(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(empty, dialog());
        ((EditText) shadowOf(dialog()).getView()).setText("127.0.0.1");
        // Only once an address is typed does the positive button start the live view with it.
        click(DialogInterface.BUTTON_POSITIVE);
        assertStartsCamera(live, "127.0.0.1");
    }

    @Test
    public void cancelLeaves() {
        LiveViewActivity live = liveView();
        // The negative button on the first dialog finishes the selection screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(live.isFinishing());
    }
}
