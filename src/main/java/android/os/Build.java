/*
 * Fixed device identity for Android compatibility. Every field is a compile-time constant
 * describing a 64-bit ARM device at API level 28, so code that branches on Build values always
 * sees one consistent configuration.
 */
package android.os;

public final class Build {
    /**
     * Only the 64-bit ABI is listed and the 32-bit list is empty. Code that picks native libraries
     * from these arrays therefore finds a match only for arm64-v8a.
     */
    public static final String[] SUPPORTED_ABIS = new String[]{"arm64-v8a"};
    public static final String[] SUPPORTED_64_BIT_ABIS = new String[]{"arm64-v8a"};
    public static final String[] SUPPORTED_32_BIT_ABIS = new String[0];
    public static final String CPU_ABI = "arm64-v8a";
    public static final String CPU_ABI2 = "";
    public static final String MODEL = "TVBox Apple Host";
    public static final String BRAND = "TVBox";
    public static final String MANUFACTURER = "TVBox";
    public static final String DEVICE = "apple-host";
    public static final String PRODUCT = "tvbox";
    public static final String FINGERPRINT = "tvbox/apple-host/compatibility";
    public static final String ID = "PQ3A.190705.003";
    /**
     * DISPLAY reuses ID, so the two always match.
     */
    public static final String DISPLAY = ID;
    public static final String BOARD = "apple-host";
    public static final String HARDWARE = "apple-host";
    public static final String HOST = "tvbox";
    public static final String USER = "tvbox";
    public static final String TAGS = "release-keys";
    public static final String TYPE = "user";
    public static final String BOOTLOADER = "unknown";
    public static final String SERIAL = "unknown";
    public static final long TIME = 1565000000000L;

    /**
     * SDK_INT and SDK state the same API level, once as an int and once as a string. They must
     * change together, along with RELEASE, or callers reading different fields will disagree.
     */
    public static final class VERSION {
        public static final int SDK_INT = 28;
        public static final int PREVIEW_SDK_INT = 0;
        public static final String RELEASE = "9";
        public static final String SDK = "28";
        public static final String INCREMENTAL = "5632";
        public static final String CODENAME = "REL";
        public static final String SECURITY_PATCH = "2019-07-05";
    }
}
