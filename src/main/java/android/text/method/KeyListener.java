package android.text.method;

/** Named by TextView.setKeyListener, which keeps none. */
public interface KeyListener {
}
