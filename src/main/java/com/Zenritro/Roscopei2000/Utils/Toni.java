/*
 * Keeps the media library as one JSON array of ro2kimageinfo in library.json in the files dir:
 * loadIIs reads the whole file on each call and saveII rewrites it, both synchronized on the class
 * so one save's read-modify-write does not interleave with another's. getIIsWithDate turns the
 * entries into the sorted, date-headed list that screens index into, and getPosFromURL finds an
 * entry by fileURL in either list. The remaining helpers work on files next to the library:
 * thumbnails, history snapshots, asset copies, sharing and export.
 */
package com.Zenritro.Roscopei2000.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The media library, kept as JSON in the app's files dir, and the helpers around its files.
 */
public class Toni {

    private static final String TAG = Toni.class.getSimpleName();
    private static final String LIBRARY_FILE = "library.json";
    private static final int THUMB_SIZE = 256;
    /**
     * Dates are stored with milliseconds and a numeric zone offset, so creationDate reads back to
     * the millisecond; files written with this pattern need it to be read again.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    private static synchronized ArrayList<ro2kimageinfo> loadIIs(Context context) {
        File file = new File(context.getFilesDir(), LIBRARY_FILE);
        // A missing or unreadable file gives an empty library, as does an empty file, for which
        // fromJson returns null.
        try (FileReader reader = new FileReader(file)) {
            ArrayList<ro2kimageinfo> list = gson.fromJson(reader, new TypeToken<ArrayList<ro2kimageinfo>>() {}.getType());
            return list != null ? list : new ArrayList<ro2kimageinfo>();
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public static void saveII(Context context, ro2kimageinfo ii) {
        saveII(context, ii, false);
    }

    /**
     * Adds ii to the library, or with replace the entry with the same fileURL.
     */
    public static synchronized void saveII(Context context, ro2kimageinfo ii, boolean replace) {
        ArrayList<ro2kimageinfo> list = loadIIs(context);
        // Without replace, or when no entry has that fileURL, the entry is appended, so two plain
        // saves give two records.
        int pos = replace ? getPosFromURL(list, ii.fileURL) : -1;
        if (pos >= 0) {
            list.set(pos, ii);
        } else {
            list.add(ii);
        }
        // The whole list is rewritten as UTF-8 on every save; a failed write is only logged.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), LIBRARY_FILE))) {
            out.write(gson.toJson(list).getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "Error saving the library", e);
        }
    }

    /**
     * The entries newest first, each day's group after a header: the date as text.
     */
    public static ArrayList<Object> getIIsWithDate(Context context) {
        ArrayList<ro2kimageinfo> list = loadIIs(context);
        Collections.sort(list, (a, b) -> b.creationDate.compareTo(a.creationDate));
        // Days are compared as long localized date text in the device's zone, so 23:00 and 01:00
        // the next day get two headers; the sort puts equal days next to each other, so comparing
        // with the last one emits each header once.
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
        ArrayList<Object> result = new ArrayList<>();
        String lastDay = null;
        for (ro2kimageinfo ii : list) {
            String day = format.format(ii.creationDate);
            if (!day.equals(lastDay)) {
                result.add(day);
                lastDay = day;
            }
            result.add(ii);
        }
        return result;
    }

    /**
     * Works on the plain and the date-headed list alike: headers are skipped but still counted, so
     * in [day, A, B] B is at 2.
     */
    public static int getPosFromURL(List<?> iis, String url) {
        for (int i = 0; i < iis.size(); i++) {
            Object o = iis.get(i);
            if (o instanceof ro2kimageinfo && ((ro2kimageinfo) o).fileURL.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public static String getUniqueFileName(String ext) {
        return UUID.randomUUID().toString() + "." + ext;
    }

    /**
     * prefix_N.ext with the smallest N that no library entry has as its name.
     */
    public static String getNewName(Context context, String prefix, String ext) {
        ArrayList<String> names = new ArrayList<>();
        for (ro2kimageinfo ii : loadIIs(context)) {
            names.add(ii.name);
        }
        int n = 1;
        // Only library names count, not files on disk: with pic_1.jpg and pic_3.jpg taken, n goes
        // 1, 2 and pic_2.jpg is returned.
        while (names.contains(prefix + "_" + n + "." + ext)) {
            n++;
        }
        return prefix + "_" + n + "." + ext;
    }

    public static File thumbFile(Context context, ro2kimageinfo ii) {
        // The name keeps the whole fileURL, extension included, e.g. x.avi gives thumb_x.avi.jpg.
        return new File(context.getFilesDir(), "thumb_" + ii.fileURL + ".jpg");
    }

    /**
     * Writes the entry's thumbnail from bitmap, or when it is null from the entry's image.
     */
    public static void genThumbnail(Context context, ro2kimageinfo ii, Bitmap bitmap) {
        // BitmapFactory cannot decode an AVI, so such an entry gets a thumbnail only from a passed
        // bitmap; when nothing decodes, no file is written and an older thumbnail stays.
        Bitmap thumb = bitmap != null ? bitmap : thumbFromFile(context.getFilesDir() + "/" + ii.fileURL);
        if (thumb == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(thumbFile(context, ii))) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.e(TAG, "Error writing the thumbnail", e);
        }
    }

    /**
     * The image at path scaled down to at most THUMB_SIZE pixels a side; null when it can't be read.
     */
    public static Bitmap thumbFromFile(String path) {
        if (!new File(path).isFile()) {
            return null;
        }
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            return null;
        }
        // The scale is capped at 1, so small images are not enlarged: 1024x768 gives 0.25 and
        // 256x192, while 200x100 stays; max(1, …) keeps a side from rounding to 0, as 3 pixels at
        // 0.128 would.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
        return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                Math.max(1, Math.round(bmp.getHeight() * scale)), true);
    }

    /**
     * base with overlay drawn centred on it.
     */
    public static Bitmap OverlayBmps(Bitmap base, Bitmap overlay) {
        // The mutable ARGB_8888 copy leaves base unchanged and can back a Canvas; a 100x100
        // overlay on 320x240 lands at (110, 70), and a larger overlay gets negative offsets and is
        // cut evenly on each side.
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(overlay, (result.getWidth() - overlay.getWidth()) / 2f,
                (result.getHeight() - overlay.getHeight()) / 2f, null);
        return result;
    }

    public static void PlaySound(Context context, int rawId) {
        MediaPlayer player = MediaPlayer.create(context, rawId);
        if (player != null) {
            // The player releases itself when the sound ends; a null from create is skipped
            // silently.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    /**
     * Deletes DrawingView's undo/redo snapshots (history*.png).
     */
    public static void clearHistory(Context context) {
        File[] files = context.getFilesDir().listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // The whole name must match, e.g. history12.png is removed but history.png is not;
            // failed deletes are ignored.
            if (f.getName().matches("history\\d+\\.png")) {
                f.delete();
            }
        }
    }

    private static void copy(InputStream in, File dest) throws IOException {
        // Both streams are closed here, the one passed in included.
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    public static void copyFromAssetToFile(Context context, String asset, String path) {
        File dest = new File(path);
        // Parent folders are made first; on failure the partial copy is deleted.
        dest.getParentFile().mkdirs();
        try {
            copy(context.getAssets().open(asset), dest);
        } catch (IOException e) {
            Log.e(TAG, "Error copying asset " + asset, e);
            dest.delete();
        }
    }

    /**
     * A chooser that sends the entries' files, and their audio notes, through the FileProvider.
     */
    public static void shareMultipleFiles(Context context, ArrayList<ro2kimageinfo> iis) {
        ArrayList<Uri> uris = new ArrayList<>();
        String authority = context.getString(R.string.url_fileprovider);
        // One URI per entry, plus its audio when hasAudio is set; the wildcard type fits the mix,
        // and the read grant lets the chosen app open them.
        for (ro2kimageinfo ii : iis) {
            uris.add(FileProvider.getUriForFile(context, authority, new File(context.getFilesDir(), ii.fileURL)));
            if (ii.hasAudio) {
                uris.add(FileProvider.getUriForFile(context, authority, new File(context.getFilesDir(), ii.audioURL)));
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_share)));
    }

    /**
     * Copies the entries' files under their names into the public pictures folder; a JPEG copy
     * gets the entry's location as its EXIF GPS tags.
     */
    public static void copyMultipleFilesToPublicDir(Context context, ArrayList<ro2kimageinfo> iis) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        for (ro2kimageinfo ii : iis) {
            // The copy takes the entry's name, so a file of that name already in Pictures is
            // overwritten; a failure is logged and the loop goes on with the next entry.
            File dest = new File(dir, ii.name);
            try {
                copy(new FileInputStream(new File(context.getFilesDir(), ii.fileURL)), dest);
                if (ii.isJPEG() && ii.latitude != null && ii.longitude != null) {
                    ExifInterface exif = new ExifInterface(dest.getAbsolutePath());
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPSFormatConverter.convert(ii.latitude));
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPSFormatConverter.latitudeRef(ii.latitude));
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPSFormatConverter.convert(ii.longitude));
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPSFormatConverter.longitudeRef(ii.longitude));
                    exif.saveAttributes();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error copying " + ii.fileURL, e);
            }
        }
    }
}
