/*
 * An unchecked exception with a fixed message, for work stopped by cancellation.
 */
package android.os;

public class OperationCanceledException extends RuntimeException {
    public OperationCanceledException() {
        super("The operation has been canceled.");
    }
}
