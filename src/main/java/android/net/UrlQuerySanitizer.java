/*
 * Parses the query part of a URL into name/value pairs and decodes each side. Lookups are answered
 * from a map that keeps the first value for each name. A second list records every pair, repeats
 * included. The sanitizer registration and preference setters have no effect. The
 * allow-unregistered flag is stored and read back but does not change parsing.
 */
package android.net;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UrlQuerySanitizer {
    /**
     * Insertion-ordered, so getParameterSet lists names in the order they first appear.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private final List<String[]> list = new ArrayList<>();
    private boolean allowUnregistered = true;

    public UrlQuerySanitizer() {
    }

    public UrlQuerySanitizer(String url) {
        parseUrl(url);
    }

    public void parseUrl(String url) {
        // A null URL, or one without '?', parses as an empty query and still clears earlier
        // results.
        int query = url == null ? -1 : url.indexOf('?');
        parseQuery(query < 0 ? "" : url.substring(query + 1));
    }

    public void parseQuery(String query) {
        // Each parse replaces earlier results instead of adding to them.
        values.clear();
        list.clear();
        int hash = query.indexOf('#');
        // Drops a fragment, so "a=1#top" keeps "a=1".
        if (hash >= 0) query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            // Empty pieces, as in "a=1&&b=2" or after a trailing '&', are skipped.
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            // A piece without '=' becomes a name with an empty value, so "flag" gives flag -> "".
            // Only the first '=' splits, so "k=a=b" gives k -> "a=b".
            String name = unescape(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : unescape(pair.substring(equals + 1));
            // putIfAbsent keeps the first value of a repeated name, so "a=1&a=2" leaves a -> "1".
            values.putIfAbsent(name, value);
            list.add(new String[]{name, value});
        }
    }

    public Set<String> getParameterSet() {
        return values.keySet();
    }

    public boolean hasParameter(String parameter) {
        return values.containsKey(parameter);
    }

    public String getValue(String parameter) {
        return values.get(parameter);
    }

    public void setAllowUnregisteredParamaters(boolean allowed) {
        allowUnregistered = allowed;
    }

    public boolean getAllowUnregisteredParamaters() {
        return allowUnregistered;
    }

    public void registerParameter(String parameter, Object valueSanitizer) {
    }

    public void setUnregisteredParameterValueSanitizer(Object sanitizer) {
    }

    public void setPreferFirstRepeatedParameter(boolean preferFirst) {
    }

    public String unescape(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A malformed percent escape makes decode throw. The raw text is then kept, with only
            // '+' turned into a space.
            return value.replace('+', ' ');
        }
    }
}
