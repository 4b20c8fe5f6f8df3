/*
 * Reports Wi-Fi details in which only the IP address is real. lanAddress scans the host's network
 * interfaces and getIpAddress packs the chosen IPv4 bytes into an int. The other getters return
 * fixed values.
 */
package android.net.wifi;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class WifiInfo {
    public int getIpAddress() {
        byte[] bytes = lanAddress();
        if (bytes == null) return 0;
        return (bytes[3] & 0xff) << 24
                | (bytes[2] & 0xff) << 16
                | (bytes[1] & 0xff) << 8
                | (bytes[0] & 0xff);
    }

    public static byte[] lanAddress() {
        try {
            byte[] fallback = null;
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Skips interfaces that are down, loopback, virtual or point-to-point.
                if (!nic.isUp() || nic.isLoopback() || nic.isVirtual() || nic.isPointToPoint()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    // Only IPv4 addresses that are not link-local qualify, so 169.254.x.x is
                    // ignored.
                    if (!(address instanceof Inet4Address) || address.isLinkLocalAddress()) {
                        continue;
                    }
                    // A private-range address is returned at once. Otherwise the first other
                    // qualifying address is kept as a fallback.
                    if (address.isSiteLocalAddress()) return address.getAddress();
                    if (fallback == null) fallback = address.getAddress();
                }
            }
            // When there is no candidate, and likewise on any error, the loopback address is
            // returned.
            return fallback != null ? fallback : new byte[]{127, 0, 0, 1};
        } catch (Exception ignored) {
            return new byte[]{127, 0, 0, 1};
        }
    }

    public String getSSID() {
        return "<unknown ssid>";
    }

    public String getBSSID() {
        return "02:00:00:00:00:00";
    }

    public String getMacAddress() {
        return "02:00:00:00:00:00";
    }

    public int getRssi() {
        return -50;
    }

    public int getLinkSpeed() {
        return 433;
    }

    public int getFrequency() {
        return 5180;
    }

    public int getNetworkId() {
        return 0;
    }

    public boolean getHiddenSSID() {
        return false;
    }
}
