package android.os;

/** Named by the dialog message setters, which keep no message. */
public final class Message {
}
