package android.os;

/** Named in launch and lifecycle signatures; no state is saved here. */
public final class Bundle {
}
