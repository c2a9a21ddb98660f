/*
 * Turns any value Jackson can serialize into JSON, either as indented text for people or as
 * compact UTF-8 bytes for storage and transport. Both methods share one mapper and turn Jackson's
 * checked failure into an unchecked one.
 */
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * Writes values as JSON text.
 */
public final class Json
{
    /**
     * Both methods use this one mapper; Jackson mappers may be shared across threads once
     * configured, and this one is never reconfigured after creation.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private Json(){
    }

    /**
     * Pretty-printed JSON text.
     */
    public static String format(Object data){
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(data);
        }
        catch (JsonProcessingException e){
            // JsonProcessingException is an IOException, so wrapping it lets callers use format
            // without declaring a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Compact JSON as UTF-8 bytes.
     */
    public static byte[] toBytes(Object data){
        try {
            return mapper.writeValueAsBytes(data);
        }
        catch (JsonProcessingException e){
            throw new UncheckedIOException(e);
        }
    }
}
