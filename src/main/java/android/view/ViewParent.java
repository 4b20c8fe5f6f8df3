package android.view;

/** What holds a view: a ViewGroup here. */
public interface ViewParent {
}
