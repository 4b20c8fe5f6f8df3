package android.provider;

import android.content.ContentResolver;

import com.github.ralmelia.utils.Crypto;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Settings {

    public static final class Secure {
        /**
         * "android_id" is 16 hex digits derived from the machine's id (or its host name where it
         * has none), so it is the same on every run on the same machine; any other name is null.
         */
        public static String getString(ContentResolver resolver, String name) throws IOException {
            // A null name also gives null.
            if (!"android_id".equals(name)) return null;
            Path machineId = Path.of("/etc/machine-id");
            String machine = Files.isReadable(machineId)
                    ? Files.readString(machineId).trim()
                    : InetAddress.getLocalHost().getHostName();
            // The prefix makes the result differ from a plain hash of the machine id.
            return Crypto.sha256("android_id:" + machine).substring(0, 16);
        }
    }
}
