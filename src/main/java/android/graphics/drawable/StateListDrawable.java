/*
 * Keeps parallel lists of state specs and drawables, where the first spec that matches wins. draw
 * and getCurrent match against the state stored by setState, while tvboxColor matches against the
 * state it is given.
 */
package android.graphics.drawable;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

/** Selects among child drawables by state spec. */
public class StateListDrawable extends Drawable {
    private final List<int[]> specs = new ArrayList<>();
    private final List<Drawable> drawables = new ArrayList<>();

    public void addState(int[] stateSet, Drawable drawable) {
        // A null spec becomes empty and matches every state, so it only serves as a fallback if
        // added last.
        specs.add(stateSet == null ? new int[0] : stateSet);
        drawables.add(drawable);
    }

    public int getStateCount() {
        return specs.size();
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public Drawable getCurrent() {
        Drawable current = pick(getState());
        // Returns itself when nothing matches or the matching entry is null.
        return current == null ? this : current;
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable current = pick(getState());
        if (current != null) {
            current.draw(canvas);
        }
    }

    @Override
    public Integer tvboxColor(int[] stateSet) {
        Drawable current = pick(stateSet);
        return current == null ? null : current.tvboxColor(stateSet);
    }

    private Drawable pick(int[] stateSet) {
        for (int i = 0; i < specs.size(); i++) {
            if (matches(specs.get(i), stateSet)) {
                return drawables.get(i);
            }
        }
        return null;
    }

    /**
     * A positive id must be present and a negative id must be absent, and a 0 ends the spec. Spec
     * {10, -20} matches states {10} but not {10, 20}.
     */
    public static boolean matches(int[] spec, int[] states) {
        for (int required : spec) {
            if (required == 0) {
                break;
            }
            boolean present = false;
            for (int state : states) {
                if (state == Math.abs(required)) {
                    present = true;
                    break;
                }
            }
            if (required > 0 != present) {
                return false;
            }
        }
        return true;
    }
}
