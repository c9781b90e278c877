package com.Zenritro.Roscopei2000.Models;

import android.location.Location;

import java.util.Date;

/**
 * One library entry: a JPEG or AVI in the app's files dir, with its audio note and where it was
 * taken.
 */
public class ro2kimageinfo {
    public String name;
    public String userDescription;
    public Date creationDate;
    public String fileURL;
    public String audioURL;
    public boolean hasAudio;
    // null when no location was known
    public Double latitude;
    public Double longitude;

    public boolean isAVI() {
        return fileURL != null && fileURL.toLowerCase().endsWith(".avi");
    }

    public boolean isJPEG() {
        return fileURL != null && (fileURL.toLowerCase().endsWith(".jpg") || fileURL.toLowerCase().endsWith(".jpeg"));
    }

    public void setLocation(Location location) {
        latitude = location == null ? null : location.getLatitude();
        longitude = location == null ? null : location.getLongitude();
    }
}
