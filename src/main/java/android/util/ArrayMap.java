package android.util;

import java.util.LinkedHashMap;

/** A map kept in insertion order. */
public class ArrayMap<K, V> extends LinkedHashMap<K, V> {
}
