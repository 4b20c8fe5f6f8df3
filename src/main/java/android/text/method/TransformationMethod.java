package android.text.method;

/** Named by TextView.setTransformationMethod, which keeps none. */
public interface TransformationMethod {
}
