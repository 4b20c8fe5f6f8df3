/*
 * Holds a progress value inside a min..max range and writes it into a JSON description. Every
 * progress change goes through tvboxProgress, which clamps the value and calls the
 * onProgressRefresh hook only when the stored value really changes; SeekBar overrides that hook to
 * reach its listener.
 */
package android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressBar extends View {

    private int min;
    private int max = 100;
    private int progress;
    private int secondary;
    private boolean indeterminate;

    public ProgressBar(Context context) { super(context); }
    public ProgressBar(Context context, AttributeSet attrs) {
        this(context);
    }
    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context);
        // The flag is true for every style attribute except the one constant compared here.
        indeterminate = defStyleAttr != 16842872;
    }

    public synchronized int getMax() { return max; }
    public synchronized void setMax(int max) {
        // max never drops below min: with min 0, setMax(-5) stores 0, and a progress above the new
        // max is pulled down without calling onProgressRefresh.
        this.max = Math.max(max, min);
        if (progress > this.max) progress = this.max;
    }

    public synchronized int getMin() { return min; }
    /**
     * min is stored alone, so it can exceed max; tvboxProgress then yields min, as with min 10,
     * max 5 and progress 7: min(5,7)=5, then max(10,5)=10.
     */
    public synchronized void setMin(int min) { this.min = min; }

    public synchronized int getProgress() {
        // While indeterminate this reports 0, though the stored progress is kept and still written
        // by tvboxDescribe.
        return indeterminate ? 0 : progress;
    }

    public synchronized void setProgress(int progress) {
        setProgress(progress, false);
    }

    public void setProgress(int progress, boolean animate) {
        // animate is ignored, and fromUser is always false on this path.
        tvboxProgress(progress, false);
    }

    synchronized void tvboxProgress(int progress, boolean fromUser) {
        // With min 0 and max 100, 150 becomes 100 and -3 becomes 0.
        int next = Math.max(min, Math.min(max, progress));
        if (next == this.progress) return;
        this.progress = next;
        onProgressRefresh(fromUser);
    }

    void onProgressRefresh(boolean fromUser) { }

    public synchronized void incrementProgressBy(int diff) {
        // The sum is int arithmetic, so a diff that overflows wraps negative and the clamp then
        // raises it to min.
        setProgress(progress + diff);
    }

    public synchronized int getSecondaryProgress() { return secondary; }
    public synchronized void setSecondaryProgress(int secondaryProgress) {
        this.secondary = secondaryProgress;
    }

    public synchronized boolean isIndeterminate() { return indeterminate; }
    public synchronized void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public void setProgressDrawable(Drawable drawable) { }
    public void setIndeterminateDrawable(Drawable drawable) { }
    public void setProgressTintList(ColorStateList tint) { }
    public void setIndeterminateTintList(ColorStateList tint) { }
    public void setProgressBackgroundTintList(ColorStateList tint) { }

    @Override
    protected void tvboxDescribe(JSONObject out) throws JSONException {
        out.put("type", "progress")
            .put("min", min)
            .put("max", max)
            .put("progress", progress);
        if (indeterminate) out.put("indeterminate", true);
    }
}
