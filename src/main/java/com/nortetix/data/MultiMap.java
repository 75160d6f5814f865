package com.nortetix.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Several values under one key, keys in the order they were first added.
 */
public class MultiMap<K, V>
{
    private final Map<K, Collection<V>> map = new LinkedHashMap<>();

    public void addValue(K key, V value)
    {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public Collection<Collection<V>> values()
    {
        return map.values();
    }
}
