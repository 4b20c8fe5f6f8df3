package android.text;

/** Named by the filter setters; filters are kept but not applied. */
public interface InputFilter {
}
