/*
 * Tests the library list and the preview screen for photos and videos. It covers media size,
 * playback, pausing and seeking, the screen wake lock, swiping between entries, audio notes,
 * sharing and copying to public storage. Each test stores entries through the shared test base and
 * opens the preview on one by file name. It then waits until the GStreamer surface reports a media
 * size, because that size arrives after setup returns. The controller is kept in a field so that
 * the @After method can take the opened preview through pause, stop and destroy.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.Zenritro.Roscopei2000.Components.GStreamerSurfaceView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class PreviewTest extends AppTest {
    ActivityController<PreviewActivity> controller;

    /**
     * Returns only after the surface has a nonzero width, so callers can read media_width and
     * media_height right away.
     */
    PreviewActivity open(String fileURL) throws Exception {
        controller = Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra("url", fileURL)).setup();
        PreviewActivity preview = controller.get();
        GStreamerSurfaceView surface = preview.findViewById(R.id.previewViewVideo);
        waitFor("the media size", () -> surface.media_width > 0);
        return preview;
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void libraryListsEntriesUnderDatesAndOpensPreview() throws Exception {
        ro2kimageinfo ii = saveJpeg(app, "a.jpg");
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ListView list = library.listView;
        // There are two rows: the date header at 0 and the single entry at 1. That is why position
        // 1 is clicked and its url extra compared.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(library).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ii.fileURL, started.getStringExtra("url"));
    }

    @Test
    public void jpegIsShownAtItsSize() throws Exception {
        saveJpeg(app, "a.jpg");
        GStreamerSurfaceView surface = open("a.jpg").findViewById(R.id.previewViewVideo);
        // The surface must report 320 by 240 for the JPEG stored by saveJpeg.
        assertEquals(320, surface.media_width);
        assertEquals(240, surface.media_height);
    }

    @Test
    public void videoPlaysPausesAndSeeks() throws Exception {
        File avi = new File(app.getFilesDir(), "v.avi");
        // gst-launch-1.0 must be on the path and must exit with 0. It writes 100 frames at 10 per
        // second, which makes a 10 s, 160 by 120 JPEG-encoded AVI.
        assertEquals(0, new ProcessBuilder("gst-launch-1.0", "-q", "videotestsrc", "num-buffers=100", "!",
                "video/x-raw,width=160,height=120,framerate=10/1", "!", "jpegenc", "!", "avimux", "!",
                "filesink", "location=" + avi).inheritIO().start().waitFor());
        saveJpeg(app, "a.jpg");
        // The pause makes v.avi newer than a.jpg, so a.jpg is the entry reached by the leftward
        // swipe below.
        Thread.sleep(5);
        save(app, "v.avi");
        PreviewActivity preview = open("v.avi");
        // A duration over 9000 ms confirms that the 10 s file was read, and a positive position
        // confirms that it is playing.
        waitFor("playback", () -> preview.getCurrentPosition() > 0 && preview.getDuration() > 9000);
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());
        // The wake lock must be released when the preview stops and taken again after restart and
        // resume.
        controller.pause().stop();
        assertFalse(screenOn.isHeld());
        controller.restart().resume();
        assertTrue(screenOn.isHeld());

        // Two readings 600 ms apart, each after idle, must match while playback is paused.
        preview.pause();
        Thread.sleep(600);
        idle();
        int paused = preview.getCurrentPosition();
        Thread.sleep(600);
        idle();
        assertEquals(paused, preview.getCurrentPosition());

        // Seeking to 8000 ms and then starting must move the position past that point.
        preview.seekTo(8000);
        preview.start();
        waitFor("the position after the seek", () -> preview.getCurrentPosition() > 8000);
        // Swiping to the older photo must change the title and release the wake lock.
        fling(preview, 400, 100);
        assertEquals("entry a.jpg", preview.getTitle());
        assertFalse(screenOn.isHeld());
    }

    /**
     * Sends three events with the same down time, 10 ms apart, all at y = 100, straight to
     * onTouchEvent. The move lies halfway along the path, for example at 250 for a swipe from 400
     * to 100.
     */
    static void fling(PreviewActivity preview, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        preview.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        preview.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        preview.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void swipeMovesBetweenEntries() throws Exception {
        saveJpeg(app, "older.jpg");
        Thread.sleep(5);
        saveJpeg(app, "newer.jpg");
        PreviewActivity preview = open("newer.jpg");
        // A leftward swipe from 400 to 100 goes from newer.jpg to the older entry, and a rightward
        // one returns.
        fling(preview, 400, 100);
        assertEquals("entry older.jpg", preview.getTitle());
        fling(preview, 100, 400);
        assertEquals("entry newer.jpg", preview.getTitle());
    }

    @Test
    public void audioNoteIsRecordedSavedAndPlayed() throws Exception {
        saveJpeg(app, "a.jpg");
        PreviewActivity preview = open("a.jpg");
        // Without RECORD_AUDIO, the record action only shows a message. After the permission is
        // granted, confirming the dialog stores the note.
        shadowOf(preview).clickMenuItem(R.id.action_record);
        assertEquals("Need Audio Recording permissions", shadowOf(dialog()).getMessage().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(preview).clickMenuItem(R.id.action_record);
        click(DialogInterface.BUTTON_POSITIVE);
        // Index 1 is the only entry, after the date header. It must now point to an .mp4 audio
        // file, and the note must be playing.
        ro2kimageinfo saved = (ro2kimageinfo) Toni.getIIsWithDate(app).get(1);
        assertTrue(saved.hasAudio);
        assertTrue(saved.audioURL.endsWith(".mp4"));
        assertTrue(preview.isPlaying());
        preview.pause();
        assertFalse(preview.isPlaying());

        // Once the audio file exists on disk, recording again first asks whether to overwrite it.
        assertTrue(new File(app.getFilesDir(), saved.audioURL).createNewFile());
        shadowOf(preview).clickMenuItem(R.id.action_record);
        assertEquals(app.getString(R.string.action_overwrite_audio), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void shareAndCopyToPublic() throws Exception {
        ro2kimageinfo ii = saveJpeg(app, "a.jpg");
        Location l = new Location("gps");
        l.setLatitude(-12.5083);
        l.setLongitude(-45.25);
        // Latitude -12.5083 and longitude -45.25 are stored with the entry before the preview
        // opens.
        ii.setLocation(l);
        Toni.saveII(app, ii, true);
        PreviewActivity preview = open("a.jpg");

        shadowOf(preview).clickMenuItem(R.id.action_share);
        // Sharing starts an intent that wraps the send intent under EXTRA_INTENT. That send intent
        // carries the file as a content URI from the app's file provider.
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.Zenritro.Roscopei2000.fileprovider/files/a.jpg", uris.get(0).toString());

        shadowOf(preview).clickMenuItem(R.id.action_to_public);
        // The public copy keeps the entry's name in the shared Pictures directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ii.name);
        ExifInterface exif = new ExifInterface(copy.getPath());
        // Exif stores degrees, minutes and seconds as rationals. For 12.5083, the degrees are 12,
        // then 0.5083 × 60 = 30.498 gives 30 minutes, and 0.498 × 60 = 29.88 gives 29880/1000
        // seconds; the negative sign becomes S. For 45.25 the result is 45, 15 and 0, with W.
        assertEquals("12/1,30/1,29880/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("45/1,15/1,0/1000", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
    }
}
