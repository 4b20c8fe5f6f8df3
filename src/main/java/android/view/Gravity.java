/*
 * Gravity flags and the masks that pick out their vertical or horizontal part.
 */
package android.view;

public class Gravity {
    public static final int TOP = 0x30;
    public static final int START = 0x00800003;
    public static final int VERTICAL_GRAVITY_MASK = 0x70;
    public static final int RELATIVE_HORIZONTAL_GRAVITY_MASK = 0x00800007;
}
