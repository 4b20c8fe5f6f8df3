package android.text.method;

/** Named by TextView.setMovementMethod, which keeps none. */
public interface MovementMethod {
}
