package android.view;

/** Insets of a full TV screen: none. */
public final class WindowInsets {
}
