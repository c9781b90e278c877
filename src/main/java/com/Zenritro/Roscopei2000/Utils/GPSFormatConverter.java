/*
 * Turns a decimal coordinate into degree, minute and second rationals with a hemisphere letter, as
 * used for GPS metadata.
 */
package com.Zenritro.Roscopei2000.Utils;

public class GPSFormatConverter {

    /**
     * One builder is shared by every caller, which is why convert locks the class while it uses
     * it.
     */
    private static StringBuilder sb = new StringBuilder(20);

    // Converts decimal degrees into a "deg/1,min/1,sec*1000/1000," rational string
    public static final String convert(double num) {
        num = Math.abs(num);

        synchronized (GPSFormatConverter.class) {
            // Example: -33.75 becomes 33.75, then 33 degrees, then 45 minutes, then 0 seconds,
            // giving "33/1,45/1,0/1000,". Each part is truncated, not rounded, and the sign is
            // dropped.
            int degrees = (int) num;
            num = num * 60 - degrees * 60;
            int minutes = (int) num;
            num = num * 60 - minutes * 60;
            int thousandthsOfSeconds = (int) (num * 1000);

            sb.setLength(0);
            sb.append(degrees);
            sb.append("/1,");
            sb.append(minutes);
            sb.append("/1,");
            sb.append(thousandthsOfSeconds);
            sb.append("/1000,");

            return sb.toString();
        }
    }

    /**
     * Zero counts as north; longitudeRef likewise treats zero as east.
     */
    public static String latitudeRef(double num) { return num < 0 ? "S" : "N"; }

    public static String longitudeRef(double num) { return num < 0 ? "W" : "E"; }

}
