package android.content;

/** Named by Settings.Secure.getString; no content providers exist here. */
public abstract class ContentResolver {
}
