package android.graphics;

/** Named by Drawable.setColorFilter, which applies none. */
public class ColorFilter {
}
