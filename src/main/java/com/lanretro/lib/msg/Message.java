package com.lanretro.lib.msg;

import java.util.Map;

/**
 * A message that modules pass to each other through their queues: data with metadata.
 */
public interface Message
{
    /**
     * Marker that tells a module to stop; compared by identity.
     */
    Message Shutdown = new SimpleMessage("shutdown");

    /**
     * Unchecked cast: a wrong type surfaces as a ClassCastException where the value is used.
     */
    @SuppressWarnings("unchecked")
    static <T> T cast(Object obj){
        return (T) obj;
    }

    Object decode();

    Map<String, Object> metadata();

    /**
     * The data as a map.
     */
    Map<String, Object> toMap();

    <T> T get(String name);
}
