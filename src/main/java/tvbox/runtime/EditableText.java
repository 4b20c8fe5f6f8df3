/*
 * Builds an Editable as a dynamic proxy whose text lives in a StringBuilder, dispatching each call
 * by method name. Text reads and edits map onto the builder, spans are never stored so span
 * queries report none, input filters are kept and returned but not applied to edits, and other
 * methods return a default value.
 */
package tvbox.runtime;

import android.text.Editable;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class EditableText implements InvocationHandler {
    private final StringBuilder text = new StringBuilder();
    private Object filters;

    public static Editable create(CharSequence initial) {
        EditableText handler = new EditableText();
        if (initial != null) handler.text.append(initial);
        return (Editable) Proxy.newProxyInstance(Editable.class.getClassLoader(),
                new Class<?>[]{Editable.class}, handler);
    }

    /**
     * Overloads share a name, so the cases below tell them apart by argument count or type.
     */
    @Override public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        int count = args == null ? 0 : args.length;
        return switch (name) {
            case "toString" -> text.toString();
            case "length" -> text.length();
            case "isEmpty" -> text.length() == 0;
            case "charAt" -> text.charAt((Integer) args[0]);
            case "subSequence" -> text.substring((Integer) args[0], (Integer) args[1]);
            case "chars" -> text.chars();
            case "codePoints" -> text.codePoints();
            case "append" -> {
                // Character is checked first because append(char) arrives boxed; three arguments
                // mean append(text, start, end).
                if (args[0] instanceof Character character) text.append(character.charValue());
                else if (count == 3) {
                    text.append((CharSequence) args[0], (Integer) args[1], (Integer) args[2]);
                }
                else text.append((CharSequence) args[0]);
                // Editing calls return the proxy so chained calls keep working on the same text.
                yield proxy;
            }
            case "insert" -> {
                CharSequence inserted = (CharSequence) args[1];
                // Four arguments mean insert(where, text, start, end); only text[start, end) is
                // inserted.
                text.insert((Integer) args[0],
                        count == 4 ? inserted.subSequence((Integer) args[2], (Integer) args[3])
                                : inserted);
                yield proxy;
            }
            case "replace" -> {
                CharSequence replacement = (CharSequence) args[2];
                // Example: on "hello", replace(1, 3, "XYZ", 0, 2) swaps "el" for "XY", giving
                // "hXYlo".
                text.replace((Integer) args[0], (Integer) args[1],
                        String.valueOf(count == 5
                                ? replacement.subSequence((Integer) args[3], (Integer) args[4]) : replacement));
                yield proxy;
            }
            case "delete" -> {
                text.delete((Integer) args[0], (Integer) args[1]);
                yield proxy;
            }
            case "clear" -> { text.setLength(0); yield null; }
            case "getChars" -> {
                text.getChars((Integer) args[0], (Integer) args[1], (char[]) args[2], (Integer) args[3]);
                yield null;
            }
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "getSpans" -> Array.newInstance((Class<?>) args[2], 0);
            // -1 and 0 are what a span that is not attached reports.
            case "getSpanStart", "getSpanEnd" -> -1;
            case "getSpanFlags" -> 0;
            // Returning the limit means there is no span boundary before it.
            case "nextSpanTransition" -> args[1];
            case "setSpan", "removeSpan", "clearSpans" -> null;
            case "setFilters" -> { filters = args[0]; yield null; }
            case "getFilters" -> filters == null
                    ? Array.newInstance(method.getReturnType().getComponentType(), 0)
                    : filters;
            default -> {
                Class<?> returnType = method.getReturnType();
                if (returnType == boolean.class) yield false;
                if (returnType == int.class) yield 0;
                if (returnType == char.class) yield '\0';
                // Other methods returning a type the proxy implements, such as Editable, return
                // the proxy; the rest get null.
                yield returnType.isInstance(proxy) ? proxy : null;
            }
        };
    }
}
