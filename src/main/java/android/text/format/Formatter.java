/*
 * Formats IPv4 ints and byte counts as readable strings. Sizes use 1000-based units and US number
 * formatting, and the context is ignored.
 */
package android.text.format;

import android.content.Context;

import java.util.Locale;

public final class Formatter {
    private Formatter() {
    }

    public static String formatIpAddress(int ipv4) {
        return (ipv4 & 0xff) + "." + ((ipv4 >>> 8) & 0xff) + "."
                + ((ipv4 >>> 16) & 0xff) + "." + ((ipv4 >>> 24) & 0xff);
    }

    public static String formatFileSize(Context context, long bytes) {
        return size(bytes, false);
    }

    public static String formatShortFileSize(Context context, long bytes) {
        return size(bytes, true);
    }

    private static String size(long bytes, boolean shortStyle) {
        String[] units = {"B", "kB", "MB", "GB", "TB", "PB"};
        double number = Math.abs((double) bytes);
        int unit = 0;
        // Divides by 1000 while the value is above 900, stopping at PB. For example, 1,500,000
        // becomes 1500 kB and then 1.5 MB.
        while (number > 900 && unit < units.length - 1) {
            number /= 1000.0;
            unit++;
        }
        String pattern;
        // Plain bytes, and values of 100 or more, show no decimals. Below that, the long style
        // shows two decimals. The short style shows one below 10 and none from 10 up, so 1.5 MB
        // prints "1.50 MB" long and "1.5 MB" short.
        if (unit == 0) pattern = "%.0f";
        else if (number >= 100) pattern = "%.0f";
        else pattern = shortStyle ? (number < 10 ? "%.1f" : "%.0f") : "%.2f";
        // The sign comes from the original count, because number holds the absolute value.
        return (bytes < 0 ? "-" : "")
                + String.format(Locale.US, pattern, number)
                + " " + units[unit];
    }
}
