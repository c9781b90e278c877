/*
 * Downloads the file at the constructor's URL into a local destination, off the UI thread. It
 * first connects once only to read the response code and stops unless that code is 200. It then
 * opens a second stream on the same URL, copies the body into the temporary file, and copies the
 * temporary file onto the destination before deleting it. The result is true only when every step
 * finishes; a non-200 code or any exception gives false.
 */
package com.Zenritro.Roscopei2000.Utils;

import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

/**
 * Background Async Task to download file
 * */
public class DownloadFileFromURL extends AsyncTask<String, Integer, Boolean> {

    private final File tempFile;
    private final URL url;
    private final File dest;

    public DownloadFileFromURL(URL u, File dest, File tempFile) {
        super();

        url = u;
        this.dest = dest;
        this.tempFile = tempFile;
    }

    /**
     * Downloading file in background thread
     * */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected Boolean doInBackground(String... f_url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            int responseCode = connection.getResponseCode();
            // The body is read through a connection of its own, so this one is done with.
            connection.disconnect();
            // Any code other than 200 stops here, before the temporary or destination file is
            // opened.
            if(responseCode != HttpURLConnection.HTTP_OK)
                return false;

            // download the file
            try (InputStream input = new BufferedInputStream(url.openStream(),
                    8192);

                 // Output stream
                 OutputStream output = new FileOutputStream(tempFile)) {

                byte data[] = new byte[4096];

                int count;
                // read returns -1 only at end of stream and may fill less than the buffer, so only
                // count bytes are written each pass.
                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
            }

            // Reached only after the whole body is in the temporary file, so an exception during
            // the download never reaches the destination file.
            moveFile(tempFile, dest);

        } catch (Exception e) {
            // Every exception, not only I/O ones, is collapsed into false, so the caller cannot
            // tell which step failed.
            return false;
        }

        return true;
    }

    private void moveFile(File srcFile, File destFile) throws IOException {

        FileChannel source = null;
        FileChannel destination = null;

        try {

            destination = new FileOutputStream(destFile).getChannel();
            source = new FileInputStream(srcFile).getChannel();
            source.transferTo(0, source.size(), destination);

            source.close();

            // Runs only after transferTo returns; if the copy throws, the temporary file stays on
            // disk.
            srcFile.delete();

        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

}
