package android.content.res;

import android.graphics.drawable.StateListDrawable;

/** Colors by state spec; the first spec that matches the view's states wins. */
public class ColorStateList {
    private final int[][] stateSpecs;
    private final int[] colors;

    /**
     * The arrays are kept, not copied. Specs pair with colors by index, so colors needs at least
     * as many entries as states.
     */
    public ColorStateList(int[][] states, int[] colors) {
        this.stateSpecs = states;
        this.colors = colors;
    }

    public static ColorStateList valueOf(int color) {
        // An empty spec matches any state set, so this color is returned for every state.
        return new ColorStateList(new int[][] {new int[0]}, new int[] {color});
    }

    public int getColorForState(int[] stateSet, int defaultColor) {
        for (int i = 0; i < stateSpecs.length; i++) {
            if (StateListDrawable.matches(stateSpecs[i], stateSet)) {
                return colors[i];
            }
        }
        return defaultColor;
    }

    /** The color of the first spec that matches any state, else the first color. */
    public int getDefaultColor() {
        for (int i = 0; i < stateSpecs.length; i++) {
            if (stateSpecs[i].length == 0) {
                return colors[i];
            }
        }
        // With no empty spec, the first color is used; an empty colors array throws here.
        return colors[0];
    }
}
