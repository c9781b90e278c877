/*
 * Shows one entry of the saved library full screen and lets the user swipe to neighbouring
 * entries, record a voice clip for a still image, edit, share or export it. Video and still images
 * are rendered by a native GStreamer pipeline drawn into a SurfaceView, while an entry's recorded
 * clip plays through a MediaPlayer. A single MediaController drives whichever of the two is
 * active: its callbacks go to the MediaPlayer when one exists and to the pipeline otherwise. The
 * library list and the index libraryPos are shared by every step, and updateScreen rebuilds the
 * player state for the entry at that index. A screen wake lock is held while video plays.
 */
package com.Zenritro.Roscopei2000;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.view.GestureDetectorCompat;

import com.Zenritro.Roscopei2000.Components.GStreamerSurfaceView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.freedesktop.gstreamer.GStreamer;

public class PreviewActivity extends BaseActivity implements
        MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl, SurfaceHolder.Callback {


    private static final String TAG = PreviewActivity.class.getSimpleName();
    /**
     * Library list as loaded in onResume; it may hold objects other than ro2kimageinfo, which
     * navigation and every menu action skip or ignore.
     */
    ArrayList<Object> iis = null;
    /**
     * Index into iis of the entry on screen; the entry there is expected to be a ro2kimageinfo.
     */
    int libraryPos = 0;
    /**
     * Pipeline position in milliseconds, reported through setCurrentPosition and read by the
     * MediaController when no audio clip is loaded.
     */
    int position = 0;

    //Fullscreen Control
    SurfaceView sv = null;
    SurfaceHolder sh = null;

    GestureDetectorCompat mDetector = null;

    // MediaPlayer
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;

    // Gstreamer
    private long native_custom_data;
    private int duration;
    private boolean is_playing_desired;
    private boolean is_local_media;
    /**
     * Kept equal to position by seekTo.
     */
    private int desired_position;        // Position where the users wants to seek to
    private PowerManager.WakeLock wake_lock;

    /**
     * URL of the entry handed to the editor, so onResume can find that entry again instead of the
     * one named in the launch intent.
     */
    private String oldURL = null;
    private Handler handler = new Handler();
    String audioFN = null;
    boolean isRecording = false;
    /**
     * Whether the wake lock was held when the activity stopped, so onResume takes it again.
     */
    boolean wakeLockOnResume = false;

    static {
        // Both libraries must be loaded before nativeClassInit runs, since calling a native method
        // whose library is not loaded throws UnsatisfiedLinkError.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("PreviewActivity");
        nativeClassInit();
    }

    private static native boolean nativeClassInit();
    private native void nativeInit();          // Initialize native code, build pipeline, etc
    private native void nativeFinalize();      // Destroy pipeline and shutdown native code
    private native void nativePlay();          // Set pipeline to PLAYING
    private native void nativePause();         // Set pipeline to PAUSED
    private native void nativeSurfaceInit(Object surface);
    private native void nativeSurfaceFinalize();
    private native void nativeSetPosition(int milliseconds);
    private native void nativeSetUri(String uri);

    @Override
    protected void onDestroy() {
        // Tears down the pipeline built by nativeInit in onCreate.
        nativeFinalize();
        if ( wake_lock != null && wake_lock.isHeld() ) wake_lock.release();
        super.onDestroy();
    }

    private void promptForRecording() {
        Object o = iis.get(libraryPos);

        // Clips are recorded only for entries that are not AVI.
        if ((o instanceof ro2kimageinfo) && !((ro2kimageinfo) o).isAVI()) {
            ro2kimageinfo ii = (ro2kimageinfo) o;
            // If the entry already has a clip file, the user must confirm before a new recording
            // replaces it; otherwise recording starts at once.
            File f = new File(getFilesDir() + "/" + ii.audioURL);
            if (f.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
                builder.setTitle(getString(R.string.action_overwrite_audio));
                builder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startRecording();
                            }
                        });
                builder.setNeutralButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
                alert.setCanceledOnTouchOutside(true);
            } else {
                startRecording();
            }
        }
    }

    MediaRecorder mRecorder;

    private void startRecording() {
        // Without the microphone permission the user only sees a message and nothing is recorded.
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setMessage("Need Audio Recording permissions");
            ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            ad.show();
            return;
        }

        audioFN = Toni.getUniqueFileName("mp4");

        mRecorder = new MediaRecorder();
        // MediaRecorder needs the source set before the output format, and the format before the
        // output file and encoder.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(getFilesDir() + "/" + audioFN);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Exception starting MeadiaRecorder: ", e);
            audioFN = null;
            mRecorder.release();
            mRecorder = null;
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
        builder.setTitle(getString(R.string.action_recording));
        builder.setPositiveButton(getString(R.string.action_stop),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopRecording();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        // Touching outside does not dismiss the dialog, so the Stop button is the usual way to end
        // the recording.
        alert.setCanceledOnTouchOutside(false);

        // Recording starts only after the dialog is showing.
        mRecorder.start();

        isRecording = true;
    }

    private void stopRecording() {
        // Both guards make this a no-op when no recording is running; audioFN keeps the last file
        // name after a successful stop, so the mRecorder check is what stops a second call.
        if (audioFN == null) {
            return;
        }

        if (mRecorder == null) {
            return;
        }

        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing valid was recorded: the new file is dropped, and the entry
            // keeps its old clip.
            Log.e(TAG, "Exception stopping MediaRecorder: ", e);
            new File(getFilesDir() + "/" + audioFN).delete();
            mRecorder.release();
            mRecorder = null;
            isRecording = false;
            return;
        }

        Object o1 = iis.get(libraryPos);

        if (o1 instanceof ro2kimageinfo) {
            ro2kimageinfo ii = (ro2kimageinfo) o1;
            // The old clip is deleted only once the new one has been written, then the entry
            // points at the new file and is saved.
            File f = new File(getFilesDir() + "/" + ii.audioURL);
            if (f.exists()) {
                f.delete();
            }
            ii.hasAudio = true;
            ii.audioURL = audioFN;
            Toni.saveII(PreviewActivity.this, ii, true); // Save to file
        }

        mRecorder.release();
        mRecorder = null;

        isRecording = false;

        // Rebuilding the screen loads the new clip into a MediaPlayer.
        updateScreen(0);
    }

    private void setMessage(final String message) {
        Log.d(message,message);
    }

    private void setMediaUri() {
        nativeSetUri (mediaUri);
        is_local_media = mediaUri.startsWith("file://");
    }

    private void onGStreamerInitialized () {
        Log.i ("GStreamer", "GStreamer initialized:");
        Log.i ("GStreamer", "seekpos:" + position + " playing:" + is_playing_desired  + " libraryPos:" + libraryPos + " uri: " + mediaUri);

        // updateScreen touches views and the MediaPlayer, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                updateScreen(0);
            }
        });
    }

    private void setCurrentPosition(final int position, final int duration) {
        this.position = position;
        this.duration = duration;
        // A position of zero is taken as the pipeline having stopped, so isPlaying reports false.
        if (position == 0) {
            is_playing_desired = false;
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d("GStreamer", "Surface changed to format " + format + " width "
                + width + " height " + height);
        // The pipeline is handed the surface again on every change of size or format.
        nativeSurfaceInit (holder.getSurface());
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("GStreamer", "Surface created: " + holder.getSurface());

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("GStreamer", "Surface destroyed");
        // Tells the pipeline to stop drawing into the surface before it goes away.
        nativeSurfaceFinalize ();
    }

    private void onMediaSizeChanged (int width, int height) {
        Log.i ("GStreamer", "Media size changed to " + width + "x" + height);
        // Seeks the pipeline back to the last known position once the media's size is known.
        nativeSetPosition (position);
        Log.i(TAG, "seekto:" + position);
        // Use the new width and height to adjust the aspect ratio
        final GStreamerSurfaceView gsv = this.findViewById(R.id.previewViewVideo);
        // Layout is requested only when the size differs, so the view can recompute its aspect
        // ratio.
        if (gsv.media_height != height || gsv.media_width != width) {
            gsv.media_width = width;
            gsv.media_height = height;
            runOnUiThread(new Runnable() {
                public void run() {
                    gsv.requestLayout();
                }
            });
        }
    }


    public void nextImg() {
        // The position is reset even when recording blocks the move.
        position = 0;

        if ( isRecording ) return;

        // Scans forward past entries that are not ro2kimageinfo; with iis [A, X, B] and libraryPos
        // 0, index 1 is skipped and libraryPos becomes 2. If none is found, i equals the size and
        // nothing changes.
        int i = libraryPos + 1;
        for (; i < iis.size(); i++) {
            Object o = iis.get(i);
            if (o instanceof ro2kimageinfo) {
                break;
            }
        }
        if (i < iis.size()) {
            Object o = iis.get(i);
            if (o instanceof ro2kimageinfo) {
                libraryPos = i;
                updateScreen(1);
            }
        }
    }

    public void prevImg() {
        position = 0;

        if ( isRecording ) return;

        // Mirror of nextImg scanning backwards; with no earlier entry, i ends at -1 and the screen
        // stays as it is.
        int i = libraryPos - 1;
        for (; i >= 0; i--) {
            Object o = iis.get(i);
            if (o instanceof ro2kimageinfo) {
                break;
            }
        }
        if (i >= 0) {
            Object o = iis.get(i);
            if (o instanceof ro2kimageinfo) {
                libraryPos = i;
                updateScreen(2);
            }
        }
    }


    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture so the detector goes on to report the fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // A fling counts only when it is mostly horizontal and passes both thresholds;
                // starting at x 300 and ending at x 120 gives diffX -180, so nextImg runs.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            prevImg();
                        } else {
                            nextImg();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Returning false leaves the event unconsumed by the listener.
            return false;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        this.mDetector.onTouchEvent(event);
        // Every touch re-evaluates whether the playback controls should appear for this entry.
        showMediaControllerOrNot();
        return super.onTouchEvent(event);
    }


    Menu mOptionsMenu = null;
    boolean showImageMenuItems = true;

    String mediaUri = "";

    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        try {
            // If GStreamer cannot start, the error is shown and the activity closes before any
            // native call is made.
            GStreamer.init(this);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_preview);

        mDetector = new GestureDetectorCompat(this, new GestureListener());

        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        this.wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.zenritro:previewlock");
        // Not reference counted, so one release frees the lock no matter how many times acquire
        // ran.
        this.wake_lock.setReferenceCounted(false);

        sv = this.findViewById(R.id.previewViewVideo);
        SurfaceHolder sh = sv.getHolder();
        // The activity receives the surface callbacks that pass the surface to the pipeline.
        sh.addCallback(this);

        mediaController = new MediaController(this);
        // The controller calls back into this activity's MediaPlayerControl methods.
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(sv);

        nativeInit();
    }

    public void onResume() {

        super.onResume();

        Intent i = this.getIntent();
        Bundle b = i.getExtras();

        // The library is reloaded on every resume, so edits made in the drawing screen show up.
        iis = Toni.getIIsWithDate(this);

        // After an edit, the entry is found again by its URL because its index may have changed.
        if ( oldURL == null ) {
            libraryPos = Toni.getPosFromURL(iis, b.getString("url"));
        } else {
            libraryPos = Toni.getPosFromURL(iis, oldURL);
        }

        if ( wakeLockOnResume ) {
            wake_lock.acquire();
        }
    }

    void updateMenuItems() {
        // The menu may not be created yet; onCreateOptionsMenu calls this again once it is.
        if ( mOptionsMenu != null ) {
            MenuItem recordItem = mOptionsMenu.findItem(R.id.action_record);
            MenuItem editItem = mOptionsMenu.findItem(R.id.action_edit);

            if ( recordItem != null ) {
                // Record and edit are only offered for JPEG entries.
                recordItem.setVisible(showImageMenuItems);
            }

            if ( editItem != null ) {
                editItem.setVisible(showImageMenuItems);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preview, menu);
        mOptionsMenu = menu;
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ArrayList<ro2kimageinfo> ii = null;
        switch ( item.getItemId () ) {
            case R.id.action_edit:
                Object o1 = iis.get(libraryPos);

                if (o1 instanceof ro2kimageinfo) {
                    ro2kimageinfo ii1 = (ro2kimageinfo) o1;

                    // Only JPEG entries can be edited.
                    if ( ii1.isJPEG() ) {
                        Intent i = new Intent(this,DrawingActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("pos", libraryPos);
                        i.putExtras(b);
                        startActivity(i);
                        oldURL = ii1.fileURL;
                    }
                }
                break;

            case R.id.action_record:
                promptForRecording();
                break;

            case R.id.action_share:
                Object o2 = iis.get(libraryPos);

                if (o2 instanceof ro2kimageinfo) {
                    // Share and export take a list, so the single entry is wrapped in one.
                    ii = new ArrayList<ro2kimageinfo>();
                    ii.add((ro2kimageinfo) o2);
                    Toni.shareMultipleFiles(this, ii);
                }
                break;

            case R.id.action_to_public:
                Object o3 = iis.get(libraryPos);

                if (o3 instanceof ro2kimageinfo) {
                    ii = new ArrayList<ro2kimageinfo>();
                    ii.add((ro2kimageinfo) o3);
                    Toni.copyMultipleFilesToPublicDir(this, ii);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    void initPlayerControls() {
        // The cast expects the entry at libraryPos to be a ro2kimageinfo; updateScreen checks this
        // before calling.
        ro2kimageinfo ii = (ro2kimageinfo) iis.get(libraryPos);

        // Only one audio player exists at a time; the previous entry's player is released before a
        // new one may be created. The previous entry's hold on the screen goes too.
        if ( mediaPlayer != null ) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        this.wake_lock.release();

        setTitle(ii.name);

        // Decided from this entry before the media checks, so the menu matches it even if the
        // entry is neither AVI nor JPEG.
        showImageMenuItems = ii.isJPEG();
        updateMenuItems();

        if ( ii.isAVI() || ii.isJPEG() ) {
            // Set the URI of the media to play
            this.mediaUri = "file://" + getFilesDir() + "/" + ii.fileURL;

            setMediaUri();

            // The clip is prepared synchronously and started at once, so onPrepared has nothing to
            // do; a file that cannot be opened is only logged.
            if (ii.hasAudio) {
                this.mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);

                try {
                    mediaPlayer.setDataSource(getFilesDir() + "/" + ii.audioURL);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException ioe) {
                    Log.e(TAG,"Could not open file " + ii.audioURL + " for playback.",ioe);
                }
            }

            // Video keeps the screen on and is marked as playing for the controller.
            if (ii.isAVI()) {
                this.is_playing_desired = true;
                this.wake_lock.acquire();
                nativePlay();
            }

            if (ii.isJPEG()) {
                // A still image is also run through the pipeline, but without the wake lock.
                nativePlay();
            }

            showMediaControllerOrNot();
        }
    }

    void showMediaControllerOrNot() {
        ro2kimageinfo ii = (ro2kimageinfo) iis.get(libraryPos);
        // Controls show only when there is something to play: a clip or a video.
        if ( ii.hasAudio || ii.isAVI() ) {
            mediaController.setEnabled(true);
            mediaController.show();
        } else {
            mediaController.hide();
            mediaController.setEnabled(false);
        }
    }

    void updateScreen(int direction) {
        // Items in the list that are not ro2kimageinfo leave the screen unchanged.
        Object o1 = iis.get(libraryPos);
        if (o1 instanceof ro2kimageinfo) {
            getWindowManager().getDefaultDisplay().getWidth();

            initPlayerControls();
        }
    }

    protected void onStop() {
        super.onStop();
        if ( mediaController != null ) {
            mediaController.hide();
        }

        if ( mediaPlayer != null ) {
            // Audio must not keep playing once the activity is hidden; the player is rebuilt on
            // the next updateScreen.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The screen is not held on while the activity is hidden; onResume takes the hold again.
        wakeLockOnResume = wake_lock.isHeld();
        wake_lock.release();
    }


    /****************************
     * MediaController Callbacks
     ****************************/

    public void start() {
        // When the entry has a clip, the controls drive only the clip; otherwise they drive the
        // pipeline.
        if ( mediaPlayer != null ) {
            mediaPlayer.start();
        } else {
            this.is_playing_desired = true;
            this.wake_lock.acquire();
            nativePlay();
        }
    }

    public void pause() {
        if ( mediaPlayer != null ) {
            mediaPlayer.pause();
        } else {
            this.is_playing_desired = false;
            // Pausing video lets the screen turn off again.
            this.wake_lock.release();
            nativePause();
        }
    }

    public int getDuration() {
        if ( mediaPlayer != null ) {
            return mediaPlayer.getDuration();
        } else {
            // Falls back to the duration last reported through setCurrentPosition.
            return duration;
        }
    }

    public int getCurrentPosition() {
        if ( mediaPlayer != null ) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return position;
        }
    }

    public void seekTo(int pos) {
        if ( mediaPlayer != null ) {
            mediaPlayer.seekTo(pos);
        } else {
            this.desired_position = pos;
            // The stored position is updated at once so the controller's progress bar moves before
            // the pipeline reports back.
            position = desired_position;
            if ( is_local_media ) {
                nativeSetPosition (desired_position);
            }
        }
    }

    public boolean isPlaying() {
        if ( mediaPlayer != null ) {
            return mediaPlayer.isPlaying();
        } else {
            return is_playing_desired;
        }
    }

    public int getBufferPercentage() {
        // The media is always local, so no buffering is reported.
        return 0;
    }

    public boolean canPause() {
        // All controller buttons are enabled for every entry.
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }


    public boolean canSeekForward() {
        return true;
    }


    public int getAudioSessionId() {
        return 0;
    }



    public void onPrepared(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the activity ends any recording in progress and keeps what was recorded.
        stopRecording();
    }
}
