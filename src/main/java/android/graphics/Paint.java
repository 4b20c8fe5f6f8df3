/*
 * Holds the drawing settings that Canvas reads: an ARGB color with alpha in the top byte, a style,
 * a stroke width, flag bits, an optional shader and text settings. Canvas uses getStyle and
 * getStrokeWidth to choose fill or stroke, and colorAt for each pixel's color, where a shader
 * takes precedence over the plain color. Text size feeds only getFontMetrics and measureText, as
 * fixed proportions. Copies share the shader and typeface references rather than duplicating them.
 */
package android.graphics;

/** Paint configuration used by the rasterizer. */
public class Paint {
    /**
     * Bits OR-ed into flags. The anti-alias, filter-bitmap and fake-bold bits have setters; the
     * dither bit can be set only through the constructor or setFlags.
     */
    public static final int ANTI_ALIAS_FLAG = 0x00000001;
    public static final int FILTER_BITMAP_FLAG = 0x00000002;
    public static final int DITHER_FLAG = 0x00000004;
    public static final int FAKE_BOLD_TEXT_FLAG = 0x00000020;

    public enum Style {FILL, STROKE, FILL_AND_STROKE}
    public enum Cap {BUTT, ROUND, SQUARE}
    public enum Join {MITER, ROUND, BEVEL}
    public enum Align {LEFT, CENTER, RIGHT}

    public static class FontMetrics {
        public float top;
        public float ascent;
        public float descent;
        public float bottom;
        public float leading;
    }

    private int flags;
    /**
     * Defaults are opaque black and FILL.
     */
    private int color = Color.BLACK;
    private Style style = Style.FILL;
    private Cap cap = Cap.BUTT;
    private Join join = Join.MITER;
    private Align align = Align.LEFT;
    /**
     * Zero by default; Canvas raises stroke widths below 1 to 1 pixel.
     */
    private float strokeWidth;
    private float textSize = 12f;
    private Shader shader;
    private Typeface typeface;

    public Paint() {
    }

    public Paint(int flags) {
        this.flags = flags;
    }

    public Paint(Paint source) {
        flags = source.flags;
        color = source.color;
        style = source.style;
        cap = source.cap;
        join = source.join;
        align = source.align;
        strokeWidth = source.strokeWidth;
        textSize = source.textSize;
        shader = source.shader;
        typeface = source.typeface;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isAntiAlias() {
        return (flags & ANTI_ALIAS_FLAG) != 0;
    }

    public void setAntiAlias(boolean enabled) {
        flags = enabled ? flags | ANTI_ALIAS_FLAG : flags & ~ANTI_ALIAS_FLAG;
    }

    public void setDither(boolean dither) {
        // Dithering is not supported.
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlpha() {
        // The unsigned shift keeps the result within 0 to 255.
        return color >>> 24;
    }

    public void setAlpha(int alpha) {
        // Keeps RGB and masks alpha to 8 bits, so 300 becomes 44.
        color = (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public void setARGB(int alpha, int red, int green, int blue) {
        color = Color.argb(alpha, red, green, blue);
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        // Null maps to FILL, so getStyle never returns null.
        this.style = style == null ? Style.FILL : style;
    }

    public Cap getStrokeCap() {
        return cap;
    }

    public void setStrokeCap(Cap cap) {
        this.cap = cap;
    }

    public Join getStrokeJoin() {
        return join;
    }

    public void setStrokeJoin(Join join) {
        this.join = join;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public Shader getShader() {
        return shader;
    }

    public Shader setShader(Shader shader) {
        this.shader = shader;
        // Returns the argument, as setTypeface does.
        return shader;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public Typeface setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return typeface;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public Align getTextAlign() {
        return align;
    }

    public void setTextAlign(Align align) {
        this.align = align;
    }

    public void setFakeBoldText(boolean fakeBold) {
        flags = fakeBold ? flags | FAKE_BOLD_TEXT_FLAG : flags & ~FAKE_BOLD_TEXT_FLAG;
    }

    public boolean isFakeBoldText() {
        return (flags & FAKE_BOLD_TEXT_FLAG) != 0;
    }

    /**
     * Fixed ratios of text size, with leading left at 0. For example, size 12 gives ascent -11.16
     * and descent 2.88.
     */
    public FontMetrics getFontMetrics() {
        FontMetrics metrics = new FontMetrics();
        metrics.top = -textSize * 1.06f;
        metrics.ascent = -textSize * .93f;
        metrics.descent = textSize * .24f;
        metrics.bottom = textSize * .27f;
        return metrics;
    }

    // Approximates monospace advances.
    public float measureText(String text) {
        // Char count times 0.6 of the size: "abc" at size 12 gives 21.6, and null gives 0.
        return text == null ? 0f : text.length() * textSize * .6f;
    }

    public void reset() {
        flags = 0;
        color = Color.BLACK;
        style = Style.FILL;
        cap = Cap.BUTT;
        join = Join.MITER;
        align = Align.LEFT;
        strokeWidth = 0f;
        textSize = 12f;
        shader = null;
        typeface = null;
    }

    public void set(Paint source) {
        // Copying onto itself is skipped. reset runs first, but every field it touches is then
        // overwritten from the source.
        if (source != this) {
            reset();
            flags = source.flags;
            color = source.color;
            style = source.style;
            cap = source.cap;
            join = source.join;
            align = source.align;
            strokeWidth = source.strokeWidth;
            textSize = source.textSize;
            shader = source.shader;
            typeface = source.typeface;
        }
    }

    public boolean isFilterBitmap() {
        return (flags & FILTER_BITMAP_FLAG) != 0;
    }

    public void setFilterBitmap(boolean filter) {
        flags = filter ? flags | FILTER_BITMAP_FLAG : flags & ~FILTER_BITMAP_FLAG;
    }

    public boolean isDither() {
        return (flags & DITHER_FLAG) != 0;
    }

    /**
     * The shader, when set, overrides the color. Coordinates are in untranslated canvas space,
     * since Canvas subtracts its offset first.
     */
    int colorAt(float x, float y) {
        return shader != null ? shader.colorAt(x, y) : color;
    }
}
