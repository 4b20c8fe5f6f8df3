package com.github.ralmelia.utils;

import java.io.File;
import java.io.IOException;

public final class Path {

    /** Fails when the directory's volume has less usable space than bytes; a negative size is unknown and passes. */
    public static void requireSpace(File dir, long bytes) throws IOException {
        // Java returns 0 for a directory that does not exist, so any positive size then fails.
        long usable = dir.getUsableSpace();
        if (usable < bytes) {
            throw new IOException("Not enough space in " + dir + ": " + bytes + " bytes needed, " + usable + " free");
        }
    }

    /** Makes a finished file readable by all. */
    public static void chmod(File file) throws IOException {
        // The false argument makes it readable by everyone, not just the owner.
        if (!file.setReadable(true, false)) throw new IOException("Cannot make " + file + " readable");
    }
}
