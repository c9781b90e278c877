/*
 * Tests the live view of a camera at the loopback address. It covers stream size, the warning when
 * nothing answers, taking a photo with a description and location, recording a video with a timer,
 * and opening the library. openStreaming starts a camera process through the shared test base,
 * builds the activity and waits until it reports playing. close tears down the activity first and
 * then stops that process. Saved results are checked through Toni's entry list and the files it
 * names.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.Zenritro.Roscopei2000.Components.GStreamerSurfaceView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.SelectCameraHelper;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Rocam4LiveViewTest extends AppTest {
    ActivityController<Rocam4LiveViewActivity> controller;
    Process camera;

    /**
     * The address extra is the one LiveViewTest expects the selection screen to pass on.
     */
    Rocam4LiveViewActivity open() {
        Intent intent = new Intent().putExtra(SelectCameraHelper.EXTRA_CAMERA_ADDRESS, "127.0.0.1");
        controller = Robolectric.buildActivity(Rocam4LiveViewActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * The camera process is started before the activity is built, so the stream the activity opens
     * has a source.
     */
    Rocam4LiveViewActivity openStreaming() throws Exception {
        camera = startCamera();
        Rocam4LiveViewActivity live = open();
        waitFor("PLAYING", () -> live.isPlaying);
        return live;
    }

    @After
    public void close() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (camera != null) {
            stopCamera(camera);
        }
    }

    /**
     * Two items mean the date header plus one entry. The entry's thumbnail file must also have
     * been written with data.
     */
    static ro2kimageinfo onlyEntry(Rocam4LiveViewActivity live) throws Exception {
        waitFor("the library entry", () -> Toni.getIIsWithDate(live).size() == 2);
        ro2kimageinfo ii = (ro2kimageinfo) Toni.getIIsWithDate(live).get(1);
        assertTrue(Toni.thumbFile(live, ii).length() > 0);
        return ii;
    }

    /** The video chunks (##db, ##dc) of an AVI's movi list: a recording stopped without EOS has no frame total. */
    static int aviFrames(File avi) throws Exception {
        // The movi list is found by searching the raw bytes read as ISO-8859-1, which maps each
        // byte to one character, so string indexes equal byte offsets.
        byte[] d = Files.readAllBytes(avi.toPath());
        ByteBuffer chunks = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        int frames = 0;
        // Each chunk has a 4-byte code and a 4-byte little-endian size, and its data is padded to
        // an even length. For example, a chunk of size 1001 is followed by the next one 8 + 1002
        // bytes later.
        for (int p = new String(d, StandardCharsets.ISO_8859_1).indexOf("movi") + 4; p + 8 <= d.length;
                p += 8 + ((chunks.getInt(p + 4) + 1) & ~1)) {
            // The third byte of the code is 'd' for ##db and ##dc chunks.
            if (d[p + 2] == 'd') {
                frames++;
            }
        }
        return frames;
    }

    @Test
    public void streamPlaysAtCameraSize() throws Exception {
        Rocam4LiveViewActivity live = openStreaming();
        GStreamerSurfaceView surface = live.findViewById(R.id.previewViewVideo);
        // The surface must report the camera's 320 by 240 frame size.
        waitFor("the media size", () -> surface.media_width == 320 && surface.media_height == 240);
    }

    @Test
    public void closedPortShowsRetryAndCancel() throws Exception {
        // Without a camera process nothing answers at the address, so a warning with retry and
        // cancel buttons must appear.
        Rocam4LiveViewActivity live = open();
        waitFor("the warning", () -> dialog() != null && dialog().isShowing());
        assertEquals(live.getString(R.string.retry), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(live.getString(R.string.cancel), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void photoIsSavedWithCommentaryAndLocation() throws Exception {
        // Location permission and a current last known GPS fix at 48.85, 2.35 let the photo carry
        // exactly these coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Rocam4LiveViewActivity live = openStreaming();
        // Text confirmed in the settings dialog becomes the user description of the next photo.
        shadowOf(live).clickMenuItem(R.id.action_settings);
        ((EditText) shadowOf(dialog()).getView()).setText("pipe 3");
        click(DialogInterface.BUTTON_POSITIVE);

        shadowOf(live).clickMenuItem(R.id.action_photo);
        ro2kimageinfo ii = onlyEntry(live);
        assertTrue(ii.isJPEG());
        assertEquals("pipe 3", ii.userDescription);
        // The first photo is named IMG_1.jpg and holds a full 320 by 240 frame.
        assertEquals("IMG_1.jpg", ii.name);
        assertEquals(48.85, ii.latitude, 0);
        assertEquals(2.35, ii.longitude, 0);
        BufferedImage image = ImageIO.read(new File(live.getFilesDir(), ii.fileURL));
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());
    }

    @Test
    public void videoIsRecordedWithTimer() throws Exception {
        Rocam4LiveViewActivity live = openStreaming();
        long start = System.currentTimeMillis();
        // Starting a recording shows the timer text and hides the photo, settings and library
        // actions.
        shadowOf(live).clickMenuItem(R.id.action_video);
        idle();
        assertTrue(live.isRecording);
        assertEquals(View.VISIBLE, live.liveViewInfoText.getVisibility());
        assertFalse(live.mOptionsMenu.findItem(R.id.action_photo).isVisible());
        assertFalse(live.mOptionsMenu.findItem(R.id.action_settings).isVisible());
        assertFalse(live.mOptionsMenu.findItem(R.id.action_library).isVisible());
        // Once lastthumb.jpg has data, frames are being recorded. After 4 s the timer must read
        // 00:0 followed by a single digit.
        waitFor("recorded frames", () -> new File(live.getFilesDir(), "lastthumb.jpg").length() > 0);
        waitFor("4 s of recording", () -> System.currentTimeMillis() - start >= 4000);
        assertTrue(live.liveViewInfoText.getText().toString().matches("00:0\\d"));

        shadowOf(live).clickMenuItem(R.id.action_video);
        // The recording time in seconds is measured up to the stop click.
        double recorded = (System.currentTimeMillis() - start) / 1000.0;
        idle();
        ro2kimageinfo ii = onlyEntry(live);
        assertTrue(ii.isAVI());
        // The pipeline stamps the camera's frames at 25 a second: the video lasts about as long as
        // the recording, less the pipeline's start
        double seconds = aviFrames(new File(live.getFilesDir(), ii.fileURL)) / 25.0;
        // For 4.3 s of recording, the bounds are 2.58 to 4.8 s, so 100 frames, or 4.0 s, pass.
        assertTrue(seconds + " s of video from " + recorded + " s of recording",
                seconds > 0.6 * recorded && seconds < recorded + 0.5);
        // Stopping the recording brings back the hidden actions.
        assertTrue(live.mOptionsMenu.findItem(R.id.action_photo).isVisible());
    }

    @Test
    public void libraryOpensAlbum() throws Exception {
        Rocam4LiveViewActivity live = openStreaming();
        // The library action opens the album screen.
        shadowOf(live).clickMenuItem(R.id.action_library);
        assertEquals(LibraryActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }
}
