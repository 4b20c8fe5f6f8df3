/*
 * Public scale factors: density for dip and scaledDensity for sp.
 */
package android.util;

public class DisplayMetrics {
    public float density;
    public float scaledDensity;
}
