/*
 * Holds one decoded value and its metadata in final fields. The public constructor pairs the value
 * with an empty map, and message() pairs it with given metadata. Both toString methods render JSON
 * as UTF-8 text through Json.toBytes, and the instance form leaves the metadata out.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * A message holding any decoded JSON value and its metadata.
 */
public class SimpleMessage implements Message
{
    private final Object data;
    private final Map<String, Object> meta;

    public SimpleMessage(Object data){
        // Collections.emptyMap is unmodifiable, so a module that puts into metadata() of such a
        // message gets an UnsupportedOperationException.
        this(data, Collections.emptyMap());
    }

    private SimpleMessage(Object data, Map<String, Object> meta){
        this.data = data;
        this.meta = meta;
    }

    public static SimpleMessage message(Object data, Map<String, Object> meta){
        return new SimpleMessage(data, meta);
    }

    /**
     * Compact JSON text of the map.
     */
    public static String toString(Map<String, Object> map){
        return json(map);
    }

    private static String json(Object data){
        return new String(Json.toBytes(data), StandardCharsets.UTF_8);
    }

    @Override
    public Object decode(){
        return data;
    }

    @Override
    public Map<String, Object> metadata(){
        return meta;
    }

    @Override
    public Map<String, Object> toMap(){
        // Data that is not a map fails here with a ClassCastException, and so does get below,
        // which reads through this.
        return Message.cast(data);
    }

    @Override
    public <T> T get(String name){
        return Message.cast(toMap().get(name));
    }

    @Override
    public String toString(){
        return json(data);
    }
}
