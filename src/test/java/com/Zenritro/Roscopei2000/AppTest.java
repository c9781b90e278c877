package com.Zenritro.Roscopei2000;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;



import androidx.core.content.FileProvider;

import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.LegalHelper;

/**
 * What the tests share: the legal-text stand-in (stubs/legal served on loopback), the camera
 * stand-in, and waiting for work of other threads while the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static HttpServer legalServer;
    protected Context app;

    @Before
    public void pointLegalsAtStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (legalServer == null) {
            legalServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            legalServer.createContext("/", exchange -> {
                File f = new File("stubs/legal" + exchange.getRequestURI().getPath());
                byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
                exchange.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            legalServer.start();
        }
        setLegalPath("");
        // Every sound plays for a second through Robolectric's media player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // FileProvider keeps the files dir of the first test that used it; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Downloads finish inside the call that starts them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void setLegalPath(String path) {
        LegalHelper.Companion.setBaseUrl("http://127.0.0.1:" + legalServer.getAddress().getPort() + "/" + path);
    }

    /** Accepts the declaration on the start screen, as a user does. */
    void acceptLegals() {
        Robolectric.buildActivity(MainActivity.class).setup();
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /** A 320x240 JPEG library entry. */
    protected static ro2kimageinfo saveJpeg(Context context, String fileURL) throws Exception {
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(context.getFilesDir(), fileURL));
        return save(context, fileURL);
    }

    protected static ro2kimageinfo save(Context context, String fileURL) {
        ro2kimageinfo ii = new ro2kimageinfo();
        ii.name = "entry " + fileURL;
        ii.fileURL = fileURL;
        ii.creationDate = new Date();
        Toni.saveII(context, ii);
        return ii;
    }

    /** Taps the button that shows the text of the string textId. */
    protected static void press(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper's clock moves as the real one does, so delayed posts come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The camera stand-in: a live test picture as a JPEG stream on 127.0.0.1:1234. */
    static Process startCamera() throws Exception {
        Process camera = new ProcessBuilder("gst-launch-1.0", "-q", "videotestsrc", "is-live=true", "!",
                "video/x-raw,width=320,height=240,framerate=25/1", "!", "jpegenc", "!",
                "tcpserversink", "host=127.0.0.1", "port=1234")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        waitFor("the camera stand-in", () -> {
            try (Socket s = new Socket("127.0.0.1", 1234)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return camera;
    }

    static void stopCamera(Process camera) throws InterruptedException {
        camera.destroy();
        camera.waitFor();
    }
}
