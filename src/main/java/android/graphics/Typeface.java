package android.graphics;

/** A style only: text is not drawn here, so font families are not kept. */
public class Typeface {
    public static final int NORMAL = 0;
    public static final int BOLD = 1;
    public static final Typeface DEFAULT = new Typeface(NORMAL);

    private final int style;

    private Typeface(int style) {
        this.style = style;
    }

    public static Typeface create(Typeface family, int style) {
        // The family is ignored and only the style kept, so create(x, BOLD).isBold() is true.
        return new Typeface(style);
    }

    public final boolean isBold() {
        return (style & BOLD) != 0;
    }
}
