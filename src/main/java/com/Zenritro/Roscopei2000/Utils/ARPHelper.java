package com.Zenritro.Roscopei2000.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads hardware addresses from the kernel's ARP cache.
 */
public class ARPHelper {

    /**
     * The MAC address of ip in /proc/net/arp, or null when there is none or it is incomplete.
     */
    public static String getMacFromArpCache(String ip) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && fields[0].equals(ip)) {
                    String mac = fields[3];
                    if (mac.matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}") && !mac.equals("00:00:00:00:00:00")) {
                        return mac;
                    }
                    return null;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
