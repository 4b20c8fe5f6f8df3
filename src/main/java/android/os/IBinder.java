package android.os;

/** Named by the window token getters; there are no window tokens here. */
public interface IBinder {
}
