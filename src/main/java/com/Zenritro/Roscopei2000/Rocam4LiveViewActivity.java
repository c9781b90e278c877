/*
 * Shows a live JPEG video stream from a camera over TCP port 1234 through a native GStreamer
 * pipeline, and lets the user take photos and record AVI videos from it. Each capture releases the
 * surface, destroys the native pipeline and builds a longer one that tees decoded frames into
 * files as well as to the screen. When a capture ends, the plain viewing pipeline in stdInit is
 * rebuilt. Playback begins only after a worker thread finds the camera port accepting connections;
 * otherwise a dialog offers a retry. isPlaying, which follows the messages passed to setMessage,
 * gates both capture entry points, and isRecording, captureDate, capturedFileUrl and
 * imageCaptureFileName carry a recording from start to stop.
 */
package com.Zenritro.Roscopei2000;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.Zenritro.Roscopei2000.Components.GStreamerSurfaceView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.SelectCameraHelper;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;

import org.freedesktop.gstreamer.GStreamer;

public class Rocam4LiveViewActivity extends LiveViewBaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = Rocam4LiveViewActivity.class.getSimpleName();
    SurfaceView sv = null;
    SurfaceHolder sh = null;
    Menu mOptionsMenu = null;
    boolean isRecording = false;
    /**
     * Default camera host, replaced in onCreate when the launching intent carries an address
     * extra.
     */
    String cameraAddress = "192.168.5.1";
    /**
     * Plain viewing pipeline, built in onCreate and rebuilt after every photo and recording.
     */
    String stdInit;
    boolean isPlaying = false;
    /**
     * Intermediate JPEG that a capture pipeline writes into the app files directory: lastthumb.jpg
     * while recording, lastimage2.jpg for a photo.
     */
    private String imageCaptureFileName;
    /**
     * Shared by the photo poller and the recording timer; each posted task reposts whatever this
     * field holds when it runs.
     */
    Runnable runnable = null;
    private String capturedFileUrl;
    private Date captureDate;
    TextView liveViewInfoText;

    private WakeLock wake_lock;
    // Used by the native code to store its state
    private long native_custom_data;

    protected void onDestroy() {
        // The native pipeline is torn down before the wake lock and the superclass are handled.
        nativeFinalize();
        // Releasing an unheld lock is avoided by checking first; there is none when onCreate
        // finished early.
        if (wake_lock != null && wake_lock.isHeld()) {
            wake_lock.release();
        }
        super.onDestroy();
    }

    /**
     * Matching is by substring, so "PAUSED" also clears isPlaying; a message containing both words
     * ends with isPlaying false because the PAUSE check runs second.
     */
    private void setMessage(final String message) {
        Log.i(TAG, message);
        if (message.contains("PLAYING")) {
            isPlaying = true;
        }
        if (message.contains("PAUSE")) {
            isPlaying = false;
        }
    }

    /**
     * Opens and closes a TCP connection to test reachability; timeout is in milliseconds. Any
     * failure, such as refusal, timeout or an unresolvable host, returns false instead of
     * throwing.
     */
    public static boolean isPortOpen(final String ip, final int port, final int timeout) {

        try {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(ip, port);

            socket.connect(socketAddress, timeout);
            socket.close();
            return true;
        } catch (ConnectException connectException) {
            connectException.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * The port probe blocks for up to one second, so it runs on a new thread, and nativePlay is
     * called from that thread when the probe succeeds.
     */
    private void playOrPromptForReconnect(){
        Thread thread = new Thread() {
            public void run() {
                if (isPortOpen(cameraAddress, 1234, 1000))
                    nativePlay();
                else {
                    // Dialogs must be built on the UI thread, hence the hop from the worker
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dial = new AlertDialog.Builder(Rocam4LiveViewActivity.this);

                            dial.setTitle(R.string.warning);
                            // The device name is inserted into the connection_failed format
                            // string.
                            dial.setMessage(String.format(getString(R.string.connection_failed), getString(R.string.device_name)));
                            dial.setCancelable(false);
                            dial.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry repeats the whole probe on a new thread; Cancel only
                                    // dismisses the dialog, and nothing plays until another
                                    // attempt is made.
                                    playOrPromptForReconnect();
                                }
                            });

                            dial.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            dial.create().show();
                        }
                    });
                }
            }
        };

        thread.start();
    }

    private void onGStreamerInitialized() {
        Log.i("GStreamer", "GStreamer initialized:");

        playOrPromptForReconnect();
    }


    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d("GStreamer", "Surface changed to format " + format + " width "
                + width + " height " + height);
        // Each format or size change hands the current surface to native code again.
        nativeSurfaceInit(holder.getSurface());
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("GStreamer", "Surface created: " + holder.getSurface());
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("GStreamer", "Surface destroyed");
        // Native code must drop the surface here, before it becomes invalid.
        nativeSurfaceFinalize();
    }

    // Called from native code.
    private void setCurrentPosition(final int position, final int duration) {
    }

    // Called from native code when the size of the video changes.
    private void onMediaSizeChanged(int media_width, int media_height) {
        Log.i(TAG, "Media size changed to " + media_width + "x" + media_height);
        // The new video size is stored on the view and a layout is requested on the UI thread; a
        // repeated size, such as 640x480 twice, changes nothing the second time.
        final GStreamerSurfaceView gsv = this.findViewById(R.id.previewViewVideo);
        if (gsv.media_height != media_height || gsv.media_width != media_width) {
            gsv.media_width = media_width;
            gsv.media_height = media_height;
            runOnUiThread(new Runnable() {
                public void run() {
                    gsv.requestLayout();
                }
            });
        }
    }

    static {
        // The GStreamer library is loaded before the activity's own library, and nativeClassInit
        // runs once per class load, before any native instance method is called.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("Rocam4LiveView");
        nativeClassInit();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If GStreamer cannot start, the activity shows the error and finishes, skipping the
            // layout, the wake lock and the pipeline.
            GStreamer.init(this);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_preview);

        String address = getIntent().getStringExtra(SelectCameraHelper.EXTRA_CAMERA_ADDRESS);
        if (address != null) {
            cameraAddress = address;
        }
        // Reads JPEG frames from the camera over TCP, decodes them and displays them.
        stdInit = "tcpclientsrc host=" + cameraAddress + " port=1234 ! jpegdec ! autovideosink ";

        liveViewInfoText = findViewById(R.id.liveViewInfoText);

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Created without an acquire here; because it is not reference counted, a single release
        // frees it however many times it was acquired.
        this.wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "GStreamer tutorial 5");
        this.wake_lock.setReferenceCounted(false);

        sv = this.findViewById(R.id.previewViewVideo);
        SurfaceHolder sh = sv.getHolder();
        // With this callback registered, surfaceChanged passes the surface to native code;
        // playback itself waits for onGStreamerInitialized.
        sh.addCallback(this);

        nativeInit(stdInit);

    }


    /**
     * Does nothing before the menu exists. While recording, the photo, library and settings items
     * are hidden, so only the video item, which stops the recording, stays usable.
     */
    void updateMenuItems() {
        if (mOptionsMenu != null) {
            MenuItem photoItem = mOptionsMenu.findItem(R.id.action_photo);
            MenuItem libraryItem = mOptionsMenu.findItem(R.id.action_library);
            MenuItem settingsItem = mOptionsMenu.findItem(R.id.action_settings);
            photoItem.setVisible(!isRecording);
            settingsItem.setVisible(!isRecording);
            libraryItem.setVisible(!isRecording);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rocam4_live_view, menu);
        mOptionsMenu = menu;
        updateMenuItems();

        return true;
    }

    /**
     * Works only while the stream is playing; otherwise the call has no effect.
     */
    void startVideoRecording() {
        if (isPlaying) {
            liveViewInfoText.setText("00:00");
            liveViewInfoText.setVisibility(View.VISIBLE);
            imageCaptureFileName = "lastthumb.jpg";
            capturedFileUrl = Toni.getUniqueFileName("avi");
            captureDate = new Date();
            // The surface is released before the pipeline is destroyed, and reattached only after
            // the new pipeline exists.
            nativeSurfaceFinalize();
            nativeFinalize();

            // Decoded frames are split: one branch is fixed to 25 fps I420 and split again into an
            // AVI of quality-50 JPEG frames under capturedFileUrl and a JPEG stream in
            // lastthumb.jpg, later used for the thumbnail; the other branch feeds the display.
            nativeInit("tcpclientsrc host=" + cameraAddress + " port=1234 ! jpegdec ! tee name=t ! queue ! videorate ! video/x-raw,format=I420,framerate=25/1 ! tee name=t2 ! queue ! jpegenc quality=50 ! avimux ! filesink location=" + getFilesDir() + "/" + capturedFileUrl + " t2. ! queue ! jpegenc ! filesink location=" + getFilesDir() + "/" + imageCaptureFileName + " t. ! queue ! autovideosink ");

            nativeSurfaceInit(sv.getHolder().getSurface());
            Toni.PlaySound(Rocam4LiveViewActivity.this, R.raw.beepbeep);
            final Handler handler = new Handler();
            // Refreshes the elapsed-time label every 500 ms from captureDate; after 125 seconds,
            // for example, it shows "02:05". Once isRecording is false the task stops rescheduling
            // itself.
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (isRecording) {
                        long currentDate = new Date().getTime();
                        long delta = (currentDate - captureDate.getTime()) / 1000;
                        liveViewInfoText.setText(String.format("%02d:%02d", delta / 60, delta % 60));
                        handler.postDelayed(runnable, 500);
                    }
                }
            };
            handler.postDelayed(runnable, 500);
            // Set after the first post, but the first tick runs 500 ms later, so it already sees
            // true.
            isRecording = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_photo:
                capturePhoto();
                return true;
            case R.id.action_library:
                startActivity(new Intent(this, LibraryActivity.class));
                return true;
            case R.id.action_settings:
                showSettings();
                return true;
            case R.id.action_video:

                if (!isRecording) {
                    startVideoRecording();
                } else {
                    stopVideoRecording();
                }
                // Makes the menu be rebuilt, which reruns updateMenuItems with the new isRecording
                // value.
                invalidateOptionsMenu();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the entry's metadata first (comment from the UserInfo preferences, generated name,
     * current date, unique file name, last location), then swaps in a pipeline that also writes
     * decoded frames as JPEG to lastimage2.jpg and polls for that file every 50 ms.
     */
    private void capturePhoto() {
        if (isPlaying) {
            SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

            final ro2kimageinfo ii = new ro2kimageinfo();
            imageCaptureFileName = "lastimage2.jpg";
            ii.userDescription = settings.getString("commentary", "");
            ii.name = Toni.getNewName(this, getString(R.string.photo_file_prefix), "jpg");
            ii.creationDate = new Date();
            ii.fileURL = Toni.getUniqueFileName("jpg");
            ii.setLocation(getLastLocation());
            nativeSurfaceFinalize();
            nativeFinalize();
            nativeInit("tcpclientsrc host=" + cameraAddress + " port=1234 ! jpegdec ! tee name=t ! queue ! jpegenc ! filesink location=" + getFilesDir() + "/" + imageCaptureFileName + " t. ! queue ! autovideosink ");
            nativeSurfaceInit(sv.getHolder().getSurface());
            final Handler handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // The file name has no format specifiers, so String.format returns it
                    // unchanged.
                    String fileURL = getFilesDir() + "/" + String.format(imageCaptureFileName, 0);
                    File lastFile = new File(fileURL);
                    // The poller waits until the pipeline has written at least one byte before
                    // decoding.
                    if (lastFile.exists() && lastFile.length() > 0) {

                        Bitmap capturedImage = BitmapFactory.decodeFile(fileURL);

                        // The captured image is re-encoded at JPEG quality 85 into the entry's own
                        // file in private storage; if that fails, the whole step is retried after
                        // 50 ms.
                        try (FileOutputStream out = openFileOutput(ii.fileURL, MODE_PRIVATE)) {

                            capturedImage.compress(Bitmap.CompressFormat.JPEG, 85, out);


                            out.flush();
                            out.close();
                            Log.i(TAG, "Converted JPEG file size: " + new File(getFilesDir() + "/" + ii.fileURL).length());

                        } catch (Exception e) {
                            Log.e(TAG, "Error converting file", e);
                            handler.postDelayed(runnable, 50);
                            return;
                        }
                        Log.i(TAG, "Original JPEG file size: " + lastFile.length());

                        // After the thumbnail and saved entry, the viewing pipeline is restored
                        // and the intermediate JPEG deleted, so the next photo waits for a fresh
                        // file.
                        Toni.genThumbnail(Rocam4LiveViewActivity.this, ii, null);
                        Toni.saveII(Rocam4LiveViewActivity.this, ii);
                        Toni.PlaySound(Rocam4LiveViewActivity.this, R.raw.camera_click);
                        nativeSurfaceFinalize();
                        nativeFinalize();
                        nativeInit(stdInit);
                        nativeSurfaceInit(sv.getHolder().getSurface());

                        lastFile.delete();


                    } else {
                        handler.postDelayed(runnable, 50);
                    }
                }
            };
            handler.postDelayed(runnable, 50);
        }
    }

    /**
     * Does nothing unless recording. The saved entry uses the recording start time and the AVI
     * name chosen in startVideoRecording.
     */
    private void stopVideoRecording() {
        if (isRecording) {
            SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

            final ro2kimageinfo ii = new ro2kimageinfo();
            ii.userDescription = settings.getString("commentary", "");
            ii.name = Toni.getNewName(this, getString(R.string.photo_file_prefix), "avi");
            ii.creationDate = captureDate;
            ii.fileURL = capturedFileUrl;
            ii.setLocation(getLastLocation());

            // The thumbnail is the first recorded frame overlaid with a play icon; if the frame
            // cannot be decoded, no thumbnail is generated, but the entry is still saved.
            Bitmap orImg = Toni.thumbFromFile(getFilesDir() + "/" + imageCaptureFileName);
            if (orImg != null) {
                Bitmap thumbOv = BitmapFactory.decodeResource(getResources(), R.drawable.play_over_video);
                Bitmap ov = Toni.OverlayBmps(orImg, thumbOv);

                Toni.genThumbnail(Rocam4LiveViewActivity.this, ii, ov);
            }
            Toni.saveII(Rocam4LiveViewActivity.this, ii);


            // Replacing the recording pipeline with the viewing pipeline ends the writes to the
            // AVI and thumbnail files.
            nativeSurfaceFinalize();
            nativeFinalize();
            nativeInit(stdInit);
            nativeSurfaceInit(sv.getHolder().getSurface());
            Toni.PlaySound(Rocam4LiveViewActivity.this, R.raw.beepbeep);
            File imageToDelete = new File(getFilesDir(), imageCaptureFileName);
            if (imageToDelete.exists()) {
                while (!imageToDelete.delete()) {
                }

                Log.i(TAG, "atttempt2 to delete file " + imageCaptureFileName);
            }

            // Clearing the flag stops the timer at its next tick, and the label is hidden.
            isRecording = false;
            liveViewInfoText.setVisibility(View.INVISIBLE);
        }

    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Any recording in progress is finished and saved whenever the activity leaves the
        // foreground.
        stopVideoRecording();

        super.onPause();
    }

    // Native methods
    private native void nativeInit(String pipeline);     // Initialize native code, build pipeline, etc
    private native void nativeFinalize(); // Destroy pipeline and shutdown native code
    private native void nativeSetPipeline(String pipeline);
    private native void nativePlay();     // Set pipeline to PLAYING
    private native void nativePause();    // Set pipeline to PAUSED
    private static native boolean nativeClassInit(); // Initialize native class
    private native void nativeSurfaceInit(Object surface);
    private native void nativeSurfaceFinalize();


}
