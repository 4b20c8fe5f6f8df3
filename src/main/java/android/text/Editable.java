/*
 * Declares the editing, filter and span operations on mutable text. Each editing method returns
 * the Editable, so calls can be chained. Spans attach any object to a range of the text and are
 * looked up by type, range, position or flags.
 */
package android.text;

/** Text that can be changed in place; EditableText answers these methods. */
public interface Editable extends CharSequence, Appendable {
    /**
     * Replaces st to en with the slice start to end of source.
     */
    Editable replace(int st, int en, CharSequence source, int start, int end);

    Editable replace(int st, int en, CharSequence text);

    Editable insert(int where, CharSequence text, int start, int end);

    Editable insert(int where, CharSequence text);

    Editable delete(int st, int en);

    @Override
    Editable append(CharSequence text);

    @Override
    Editable append(CharSequence text, int start, int end);

    @Override
    Editable append(char text);

    void clear();

    void clearSpans();

    void setFilters(InputFilter[] filters);

    InputFilter[] getFilters();

    void getChars(int start, int end, char[] dest, int destoff);

    <T> T[] getSpans(int start, int end, Class<T> type);

    int getSpanStart(Object tag);

    int getSpanEnd(Object tag);

    int getSpanFlags(Object tag);

    int nextSpanTransition(int start, int limit, Class type);

    void setSpan(Object what, int start, int end, int flags);

    void removeSpan(Object what);
}
