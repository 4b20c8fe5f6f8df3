/*
 * Holds the text, hint, colours, size, typeface and input settings of a text view and turns them
 * into a JSON description. Every text change goes through replaceText, which notifies the
 * registered TextWatchers around the swap, and tvboxSubmit picks an IME action and hands it to the
 * editor action listener. Many layout and styling setters store nothing, so only the fields kept
 * here reach tvboxDescribe.
 */
package android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.MovementMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tvbox.runtime.EditableText;
import tvbox.runtime.PluginNotices;
import tvbox.runtime.PluginWindows;

public class TextView extends View {
    public enum BufferType { NORMAL, SPANNABLE, EDITABLE }

    public interface OnEditorActionListener {
        boolean onEditorAction(TextView textView, int actionId, KeyEvent event);
    }

    /**
     * Starts empty, and setText turns null into an empty string, so length() does not meet null
     * through that path.
     */
    CharSequence text = "";
    private CharSequence hint;
    private ColorStateList textColors = ColorStateList.valueOf(Color.BLACK);
    private ColorStateList hintColors;
    private final TextPaint paint = new TextPaint();
    private Typeface typeface = Typeface.DEFAULT;
    private TextUtils.TruncateAt ellipsize;
    private OnEditorActionListener editorListener;
    /**
     * A copy-on-write list lets a watcher add or remove watchers during a callback without a
     * ConcurrentModificationException; the loop in progress keeps its snapshot.
     */
    final List<TextWatcher> watchers = new CopyOnWriteArrayList<>();
    private int gravity = Gravity.START | Gravity.TOP;
    /**
     * Integer.MAX_VALUE means no line limit, and tvboxDescribe then leaves out the lines key.
     */
    private int maxLines = Integer.MAX_VALUE;
    private boolean singleLine;
    private boolean allCaps;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private int imeOptions;
    /**
     * Set only through setImeActionLabel; 0 means unset, and a non-zero value wins over imeOptions
     * in tvboxSubmit.
     */
    private int imeAction;

    public TextView(Context context) {
        super(context);
        // Default size of 28 pixels; the other constructors delegate here and ignore their
        // attributes.
        paint.setTextSize(28);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context);
    }

    public CharSequence getText() { return text; }
    public void setText(CharSequence text) {
        replaceText(text == null ? "" : text);
    }
    public final void setText(CharSequence text, BufferType type) { setText(text); }
    public final void setText(int resId) { setText(getResources().getString(resId)); }
    public final void setText(char[] text, int start, int length) {
        // new String throws IndexOutOfBoundsException when start and length fall outside the
        // array.
        setText(new String(text, start, length));
    }
    /**
     * Joins the string forms, so spans are lost and a null value appends the word null: with text
     * ab, append(null) gives abnull.
     */
    public final void append(CharSequence value) { setText("" + getText() + value); }

    void replaceText(CharSequence value) {
        CharSequence previous = this.text;
        // With no watchers the text is swapped directly and no Editable is built.
        if (watchers.isEmpty()) {
            this.text = value;
            return;
        }
        // Each change is reported as a whole replacement from index 0: changing cat to horse calls
        // beforeTextChanged(cat, 0, 3, 5) on every watcher, then stores the text, then
        // onTextChanged(horse, 0, 3, 5) on every watcher, then afterTextChanged.
        for (TextWatcher watcher : watchers) watcher.beforeTextChanged(previous, 0, previous.length(), value.length());
        this.text = value;
        for (TextWatcher watcher : watchers) watcher.onTextChanged(this.text, 0, previous.length(), value.length());
        // editable() is called once per watcher, each time from the current text.
        for (TextWatcher watcher : watchers) watcher.afterTextChanged(editable());
    }

    Editable editable() {
        return EditableText.create(text);
    }

    public int length() { return text.length(); }
    public CharSequence getHint() { return hint; }
    public final void setHint(CharSequence hint) { this.hint = hint; }
    public final void setHint(int resId) { hint = getResources().getString(resId); }

    public void setTextColor(int color) {
        textColors = ColorStateList.valueOf(color);
    }

    public void setTextColor(ColorStateList colors) {
        // A null list is ignored and the previous colours stay.
        if (colors != null) textColors = colors;
    }

    public final ColorStateList getTextColors() { return textColors; }
    /**
     * Picks the colour for the current drawable state, falling back to the list's default colour.
     */
    public final int getCurrentTextColor() { return textColors.getColorForState(getDrawableState(), textColors.getDefaultColor()); }
    public final void setHintTextColor(int color) { hintColors = ColorStateList.valueOf(color); }
    public final void setHintTextColor(ColorStateList colors) { hintColors = colors; }
    public final void setLinkTextColor(int color) { }
    public void setHighlightColor(int color) { }

    public float getTextSize() { return paint.getTextSize(); }
    /**
     * A bare size counts as sp; applyDimension converts it to pixels, which getTextSize returns:
     * with scaledDensity 2, setTextSize(14) stores 28.
     */
    public void setTextSize(float size) { setTextSize(TypedValue.COMPLEX_UNIT_SP, size); }
    public void setTextSize(int unit, float size) {
        paint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
    }
    public TextPaint getPaint() { return paint; }
    public Typeface getTypeface() { return typeface; }
    public void setTypeface(Typeface typeface) { this.typeface = typeface == null ? Typeface.DEFAULT : typeface; }
    public void setTypeface(Typeface typeface, int style) {
        // A NORMAL style keeps a non-null typeface as given; any other style, or a null typeface,
        // goes through Typeface.create.
        this.typeface = style == Typeface.NORMAL && typeface != null ? typeface : Typeface.create(typeface, style);
    }
    public int getGravity() { return gravity; }
    public void setGravity(int gravity) { this.gravity = gravity; }
    public int getMaxLines() { return maxLines; }
    public void setMaxLines(int maxLines) { this.maxLines = maxLines; }
    public void setLines(int lines) { this.maxLines = lines; }
    public void setMinLines(int minLines) { }
    public void setSingleLine() { setSingleLine(true); }
    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
        // Turning single line off leaves maxLines as it was, so a limit of 1 stays until
        // setMaxLines changes it.
        if (singleLine) maxLines = 1;
    }
    public void setEllipsize(TextUtils.TruncateAt where) { ellipsize = where; }
    public TextUtils.TruncateAt getEllipsize() { return ellipsize; }
    /**
     * Affects only the described text; the stored text keeps its case.
     */
    public void setAllCaps(boolean allCaps) { this.allCaps = allCaps; }
    public void setMarqueeRepeatLimit(int marqueeLimit) { }
    public void setHorizontallyScrolling(boolean whether) { }

    public void setMinHeight(int minHeight) { setMinimumHeight(minHeight); }
    public void setMinWidth(int minWidth) { setMinimumWidth(minWidth); }
    /**
     * From here to setKeyListener the setters take their arguments and store nothing.
     */
    public void setMaxWidth(int maxPixels) { }
    public void setMaxHeight(int maxPixels) { }
    public void setWidth(int pixels) { }
    public void setHeight(int pixels) { }
    public void setEms(int ems) { }
    public void setMaxEms(int maxEms) { }
    public void setLineSpacing(float add, float mult) { }
    public void setLetterSpacing(float letterSpacing) { }
    public void setShadowLayer(float radius, float dx, float dy, int color) { }
    public void setIncludeFontPadding(boolean includePadding) { }
    public void setCursorVisible(boolean visible) { }
    public void setTextIsSelectable(boolean selectable) { }
    public void setTextAlignment(int textAlignment) { }
    public void setAutoSizeTextTypeWithDefaults(int autoSizeTextType) { }
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) { }
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) { }
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) { }
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom) { }
    public void setCompoundDrawablePadding(int pad) { }
    public void setFilters(InputFilter[] filters) { }
    public void setMovementMethod(MovementMethod movement) { }
    public void setTransformationMethod(TransformationMethod method) { }
    public void setKeyListener(KeyListener input) { }

    public void setError(CharSequence error) {
        // A non-null error is handed to PluginNotices; passing null does nothing.
        if (error != null) PluginNotices.add(error);
    }

    public int getInputType() { return inputType; }
    public void setInputType(int type) { inputType = type; }
    public void setRawInputType(int type) { inputType = type; }
    public int getImeOptions() { return imeOptions; }
    public void setImeOptions(int imeOptions) { this.imeOptions = imeOptions; }
    /**
     * The label is not kept; only the action id is stored, for tvboxSubmit.
     */
    public void setImeActionLabel(CharSequence label, int actionId) { imeAction = actionId; }
    /**
     * The view reports one line and a caret at the end with no selection: for text abc both
     * selection ends are 3.
     */
    public int getLineCount() { return 1; }
    public int getSelectionStart() { return text.length(); }
    public int getSelectionEnd() { return text.length(); }
    public boolean hasSelection() { return false; }

    public void setOnEditorActionListener(OnEditorActionListener listener) {
        editorListener = listener;
    }

    public void onEditorAction(int actionCode) {
        // No KeyEvent is passed and the listener's return value is not used.
        if (editorListener != null) editorListener.onEditorAction(this, actionCode, null);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        // Null watchers are skipped; a watcher added twice is called twice per change, and
        // removeTextChangedListener drops one entry at a time.
        if (watcher != null) watchers.add(watcher);
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        watchers.remove(watcher);
    }

    @Override
    public void tvboxSubmit() {
        // Chooses the action: the stored imeAction if non-zero, else the action bits of
        // imeOptions, else IME_ACTION_DONE. For imeOptions
        // IME_ACTION_SEARCH|IME_FLAG_NO_EXTRACT_UI, the 0xff action mask leaves IME_ACTION_SEARCH.
        int action = imeAction != 0 ? imeAction : (imeOptions & EditorInfo.IME_MASK_ACTION) != 0 ? imeOptions & EditorInfo.IME_MASK_ACTION : EditorInfo.IME_ACTION_DONE;
        // A listener that returns true ends submission; otherwise it is called a second time with
        // IME_NULL and an Enter key-down event.
        if (editorListener != null && editorListener.onEditorAction(this, action, null)) return;
        if (editorListener != null) {
            editorListener.onEditorAction(this, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }

    boolean tvboxSubmits() {
        return editorListener != null;
    }

    @Override
    protected void tvboxDescribe(JSONObject out) throws JSONException {
        // super.tvboxDescribe is not called; the keys below are written by this method itself.
        String shown = String.valueOf(getText());
        out.put("type", "text").put("text", allCaps ? shown.toUpperCase() : shown);
        // A null or empty hint leaves the hint key out.
        if (hint != null && hint.length() > 0) out.put("hint", hint.toString());
        out.put("color", PluginWindows.hex(getCurrentTextColor()));
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // Converts pixels back to sp rounded to one decimal: 29 pixels at scaledDensity 1.5 is
        // 19.33, times 10 rounds to 193, giving 19.3.
        out.put("size", Math.round(getTextSize() / scaledDensity * 10f) / 10f);
        // Bold is reported when either the typeface or the paint's fake bold flag says so.
        if (typeface.isBold() || paint.isFakeBoldText()) out.put("bold", true);
        if (maxLines != Integer.MAX_VALUE) out.put("lines", maxLines);
        out.put("gravity", gravity);
    }
}
