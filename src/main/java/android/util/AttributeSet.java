package android.util;

/** Layout XML attributes; nothing is inflated here, so none are read. */
public interface AttributeSet {
}
