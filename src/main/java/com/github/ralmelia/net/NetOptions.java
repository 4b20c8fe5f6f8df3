/*
 * Request options parsed from JSON with Gson. Each raw field is exposed through a getter that
 * applies a default or rejects bad values with IllegalArgumentException. Checks happen on read
 * rather than on parse, so a bad value fails only when its getter is called. text() builds options
 * in code for a plain request. toMap turns header-style JSON, given either as an object or as a
 * string holding one, into a string map.
 */
package com.github.ralmelia.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class NetOptions {

    private static final Gson GSON = new Gson();
    @SerializedName("params")
    private JsonElement params;
    @SerializedName("data")
    private JsonElement data;
    @SerializedName("body")
    private JsonElement body;
    @SerializedName("postType")
    private String postType;
    @SerializedName("method")
    private String method;
    @SerializedName("headers")
    private JsonElement headers;
    @SerializedName("timeout")
    private Integer timeout;
    @SerializedName("callTimeout")
    private Integer callTimeout;
    @SerializedName("redirect")
    private Integer redirect;
    @SerializedName("cookie")
    private Boolean cookie;
    @SerializedName("ping")
    private Integer ping;
    @SerializedName("idle")
    private Integer idle;
    @SerializedName("reconnect")
    private Boolean reconnect;
    @SerializedName("buffer")
    private JsonElement buffer;
    @SerializedName("maxBytes")
    private Long maxBytes;
    @SerializedName("size")
    private Long size;
    @SerializedName("threads")
    private Integer threads;

    public long getMaxBytes() {
        // Unset means no limit. Zero or a negative value is rejected.
        if (maxBytes != null && maxBytes <= 0) throw new IllegalArgumentException("Invalid download size limit");
        return maxBytes == null ? Long.MAX_VALUE : maxBytes;
    }

    public long getSize() {
        if (size != null && size <= 0) throw new IllegalArgumentException("Invalid download size");
        // Returns -1 as the unknown-size marker when size is unset.
        return size == null ? -1 : size;
    }

    public int getThreads() {
        // Allowed range is 0 to 4, and unset yields 0.
        if (threads != null && (threads < 0 || threads > 4)) throw new IllegalArgumentException("Invalid download threads");
        return threads == null ? 0 : threads;
    }

    public static NetOptions from(String json) {
        // Null or empty input, and JSON that Gson maps to null such as the literal null, give an
        // all-default instance.
        NetOptions result = json == null || json.isEmpty() ? null : GSON.fromJson(json, NetOptions.class);
        return result == null ? new NetOptions() : result;
    }

    static NetOptions text(String method, String body, Map<String, String> headers, int timeout) {
        NetOptions result = new NetOptions();
        JsonObject values = headers == null ? new JsonObject() : GSON.toJsonTree(headers).getAsJsonObject();
        // The JSON content type is added only when the method is exactly uppercase POST and no
        // header names Content-Type in any case. For example, the method post gets no content
        // type.
        if (method.equals("POST") && values.keySet().stream().noneMatch(key -> key.equalsIgnoreCase("Content-Type")))
            values.addProperty("Content-Type", "application/json; charset=utf-8");
        result.method = method;
        // The body is stored as a JSON string so that getBody accepts it.
        result.body = body == null ? null : new JsonPrimitive(body);
        result.headers = values;
        result.timeout = timeout;
        return result;
    }

    public int getBuffer() {
        // A missing or JSON-null buffer means 0.
        if (buffer == null || buffer.isJsonNull()) return 0;
        int result;
        if (!buffer.isJsonPrimitive() || !buffer.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException("Buffer must be an integer from 0 to 3");
        try {
            // intValueExact rejects fractions and values outside the int range, e.g. 1.5 or 1e20,
            // and these are rethrown as the same range error. A value of 2.0 passes as 2.
            result = buffer.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("Buffer must be an integer from 0 to 3", e);
        }
        if (result < 0 || result > 3) throw new IllegalArgumentException("Buffer must be an integer from 0 to 3");
        return result;
    }

    public int getRedirect() {
        // Unset means 1, for which isRedirect reports true. Any other number makes it report
        // false.
        return redirect == null ? 1 : redirect;
    }

    public int getTimeout() {
        // Defaults to 10000 when unset, with no range check.
        return timeout == null ? 10000 : timeout;
    }

    public int getCallTimeout() {
        if (callTimeout != null && callTimeout < 0)
            throw new IllegalArgumentException("callTimeout must not be negative");
        return callTimeout == null ? 0 : callTimeout;
    }

    public int getPing() {
        if (ping != null && ping < 0)
            throw new IllegalArgumentException("ping must not be negative");
        return ping == null ? 0 : ping;
    }

    public int getIdle() {
        if (idle != null && idle < 0)
            throw new IllegalArgumentException("idle must not be negative");
        return idle == null ? 0 : idle;
    }

    public boolean isReconnect() {
        return Boolean.TRUE.equals(reconnect);
    }

    public String getPostType() {
        return postType == null || postType.isEmpty() ? "json" : postType;
    }

    public String getMethod() {
        return method == null || method.isEmpty() ? "get" : method;
    }

    public String getBody() {
        JsonElement value = getRawBody();
        // Only a JSON string passes. Numbers, booleans, objects and arrays are rejected.
        if (value != null && (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()))
            throw new IllegalArgumentException("Body must be text");
        return value == null ? null : value.getAsString();
    }

    JsonElement getRawBody() {
        // A JSON-null body is treated like an absent one.
        return body == null || body.isJsonNull() ? null : body;
    }

    public JsonElement getData() {
        return data;
    }

    String message() {
        // Falls back to the text body when data is absent. A string data value is returned
        // unquoted, and anything else as its JSON text, e.g. {"a":1}.
        if (data == null) return getBody();
        if (data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()) return data.getAsString();
        return data.toString();
    }

    public JsonElement getParams() {
        return params;
    }

    public boolean isRedirect() {
        return getRedirect() == 1;
    }

    public boolean isCookie() {
        return Boolean.TRUE.equals(cookie);
    }

    public Map<String, String> getHeader() {
        return toMap(headers);
    }

    static Map<String, String> toMap(JsonElement value) {
        Map<String, String> result = new HashMap<>();
        JsonObject object;
        try {
            // A primitive value is parsed as JSON first, so headers may arrive as an object or as
            // a string containing one.
            if (value != null && value.isJsonPrimitive()) value = JsonParser.parseString(value.getAsString());
            object = value.getAsJsonObject();
        } catch (RuntimeException ignored) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet())
            result.put(entry.getKey(), textValue(entry.getValue()));
        return result;
    }

    private static String textValue(JsonElement value) {
        try {
            // Primitives are trimmed. Nested objects, arrays and JSON null become empty strings.
            return value.getAsJsonPrimitive().getAsString().trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    public String getCharset() {
        // Header names are matched case-insensitively. The first Content-Type that carries a
        // charset wins, otherwise the result is UTF-8.
        for (Map.Entry<String, String> entry : getHeader().entrySet()) {
            if (!entry.getKey().equalsIgnoreCase("Content-Type")) continue;
            String charset = findCharset(entry.getValue());
            if (charset != null) return charset;
        }
        return "UTF-8";
    }

    private String findCharset(String contentType) {
        for (String part : contentType.split(";")) {
            String text = part.trim();
            // The match on charset= is case-sensitive and quotes are stripped, e.g. charset="GBK"
            // gives GBK.
            if (text.startsWith("charset=")) return text.substring(8).replace("\"", "");
        }
        return null;
    }
}
