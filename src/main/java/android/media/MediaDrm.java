/*
 * Stands in for the platform DRM session with one accepted scheme: the constructor rejects any
 * other UUID, property reads answer from fixed values, and property writes, release and close do
 * nothing. The only computed value is the device unique ID. It is a SHA-256 digest of the scheme
 * and the secure android_id setting, so it stays stable for a given scheme and setting.
 */
package android.media;

import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public final class MediaDrm implements AutoCloseable {
    public static final String PROPERTY_DEVICE_UNIQUE_ID = "deviceUniqueId";
    public static final String PROPERTY_VENDOR = "vendor";
    public static final String PROPERTY_VERSION = "version";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_ALGORITHMS = "algorithms";
    /**
     * The only scheme UUID that isCryptoSchemeSupported accepts, because equals compares both
     * 64-bit halves.
     */
    private static final UUID WIDEVINE =
            new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);

    private final UUID scheme;

    public MediaDrm(UUID uuid) throws UnsupportedSchemeException {
        // Because this check comes first, every constructed instance holds the supported scheme.
        if (!isCryptoSchemeSupported(uuid)) {
            throw new UnsupportedSchemeException("Failed to instantiate drm object.");
        }
        scheme = uuid;
    }

    public static boolean isCryptoSchemeSupported(UUID uuid) {
        return WIDEVINE.equals(uuid);
    }

    /**
     * The MIME type is ignored, so support depends only on the UUID.
     */
    public static boolean isCryptoSchemeSupported(UUID uuid, String mimeType) {
        return isCryptoSchemeSupported(uuid);
    }

    public void setPropertyString(String propertyName, String value) {
    }

    public void setPropertyByteArray(String propertyName, byte[] value) {
    }

    public String getPropertyString(String propertyName) {
        switch (propertyName) {
            case PROPERTY_VENDOR:
                return "Google";
            case PROPERTY_VERSION:
                return "16.0.0";
            case PROPERTY_DESCRIPTION:
                return "Widevine CDM";
            case PROPERTY_ALGORITHMS:
                return "AES/CBC/NoPadding,HmacSHA256";
            case "securityLevel":
                return "L3";
            // Any other name yields an empty string rather than null.
            default:
                return "";
        }
    }

    public byte[] getPropertyByteArray(String propertyName) {
        // Every name except the device unique ID gets an empty array.
        if (!PROPERTY_DEVICE_UNIQUE_ID.equals(propertyName)) return new byte[0];
        try {
            String androidId = Settings.Secure.getString(null, "android_id");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The digest is always 32 bytes. A null android_id still hashes, because string
            // concatenation turns it into the text "null".
            return md.digest(("tvbox-drm:" + scheme + ":" + androidId).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // On any failure the result is 32 zero bytes, the same length as a digest.
            return new byte[32];
        }
    }

    public void release() {
    }

    @Override
    public void close() {
    }
}
