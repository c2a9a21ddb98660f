package com.lanretro.lib.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map builders and helpers. Every map made here keeps its keys in insertion order.
 */
public final class Maps
{
    private Maps(){
    }

    /**
     * A LinkedHashMap whose puts can be chained.
     */
    public static class FMap<K, V> extends LinkedHashMap<K, V>
    {
        public FMap<K, V> p(K key, V value){
            put(key, value);
            return this;
        }

        /**
         * Puts only a non-null value.
         */
        public FMap<K, V> o(K key, V value){
            if (value != null)
                put(key, value);
            return this;
        }
    }

    public static Map<String, Object> create(String key, Object value){
        return b().p(key, value);
    }

    public static FMap<String, Object> b(){
        return new FMap<>();
    }

    public static FMap<String, Object> b(Map<String, Object> map){
        final FMap<String, Object> fmap = b();
        fmap.putAll(map);
        return fmap;
    }

    public static <K, V> Map<K, V> of(K k1, V v1){
        return new FMap<K, V>().p(k1, v1);
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3){
        return new FMap<K, V>().p(k1, v1).p(k2, v2).p(k3, v3);
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4){
        return new FMap<K, V>().p(k1, v1).p(k2, v2).p(k3, v3).p(k4, v4);
    }

    /**
     * The value at the end of the path of nested maps, or null when a step is missing or is not
     * a map.
     */
    public static Object getIn(Map<String, ?> map, String[] path){
        Object value = map;
        for (String key : path) {
            if (!(value instanceof Map))
                return null;
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    /**
     * A new map with just the given keys that are present in the map.
     */
    public static Map<String, Object> project(Map<String, Object> map, Collection<String> fields){
        final Map<String, Object> projected = new LinkedHashMap<>();
        for (String field : fields) {
            if (map.containsKey(field))
                projected.put(field, map.get(field));
        }
        return projected;
    }

    /**
     * Puts the value, or removes the key when the value is null.
     */
    public static <K, V> void put(Map<K, V> map, K key, V value){
        if (value == null)
            map.remove(key);
        else
            map.put(key, value);
    }

    public static boolean isEmpty(Map<?, ?> map){
        return map == null || map.isEmpty();
    }
}
