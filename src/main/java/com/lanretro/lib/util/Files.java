package com.lanretro.lib.util;

import com.lanretro.lib.parser.JsonParser;

import java.io.IOException;
import java.nio.file.Path;

/**
 * File helpers.
 */
public final class Files
{
    private Files(){
    }

    /**
     * The parsed JSON value of the file. Any failure is an IOException.
     */
    public static Object readJson(Path path) throws IOException {
        return JsonParser.parse(java.nio.file.Files.readString(path));
    }
}
