/*
 * Thrown by the MediaDrm constructor when the given scheme UUID is not supported.
 */
package android.media;

public final class UnsupportedSchemeException extends MediaDrmException {
    public UnsupportedSchemeException(String message) {
        super(message);
    }
}
