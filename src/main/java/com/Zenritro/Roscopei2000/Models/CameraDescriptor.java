package com.Zenritro.Roscopei2000.Models;

import org.joda.time.DateTime;

/**
 * A camera found on the Wi-Fi.
 */
public class CameraDescriptor {
    public String ip;
    public String mac;
    public String name;
    public DateTime lastConnection;
    public DateTime lastSeen;
}
