package com.lanretro.lib.parser;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Parses JSON text. Objects come back as LinkedHashMap in key order, and a whole number as an
 * Integer when it fits.
 */
public final class JsonParser
{
    static final ObjectMapper mapper = new ObjectMapper();

    private JsonParser(){
    }

    /**
     * The parsed value; bad JSON throws.
     */
    public static Object parse(String text) throws IOException {
        return mapper.readValue(text, Object.class);
    }
}
