/*
 * Checks that parsing JSON text and writing it back through Json keeps key order, integer types
 * and the text itself.
 */
package com.lanretro.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanretro.lib.parser.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest
{
    @Test
    void roundTripKeepsIntegersAndKeyOrder() throws Exception {
        // 3000000000 is above the int maximum of 2147483647, so it must come back as a Long while
        // 1 stays an Integer.
        final String text = "{\"z\":1,\"a\":{\"y\":2,\"b\":3000000000},\"m\":[1.5,\"s\",null,true]}";
        final Map<?, ?> map = (Map<?, ?>) JsonParser.parse(text);

        assertEquals(List.of("z", "a", "m"), List.copyOf(map.keySet()));
        assertEquals(Integer.valueOf(1), map.get("z"));
        assertEquals(Long.valueOf(3000000000L), ((Map<?, ?>) map.get("a")).get("b"));
        // The input has no spaces, so compact output must equal it byte for byte, key order
        // included.
        assertEquals(text, new String(Json.toBytes(map), StandardCharsets.UTF_8));
        // Pretty text must parse back to an equal map.
        assertEquals(map, JsonParser.parse(Json.format(map)));
    }
}
