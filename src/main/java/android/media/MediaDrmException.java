/*
 * Checked base exception for DRM setup failures that carries only a message.
 */
package android.media;

public class MediaDrmException extends Exception {
    public MediaDrmException(String message) {
        super(message);
    }
}
