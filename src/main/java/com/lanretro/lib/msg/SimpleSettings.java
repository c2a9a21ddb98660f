package com.lanretro.lib.msg;

import com.lanretro.lib.util.Files;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Settings over a map, such as one module's entry in a settings file.
 */
public class SimpleSettings implements Settings
{
    private final Map<String, Object> map;

    public SimpleSettings(Map<String, Object> map){
        this.map = map;
    }

    /**
     * Reads a settings file that holds a JSON object.
     */
    public static SimpleSettings load(Path path) throws IOException {
        return new SimpleSettings(Message.cast(Files.readJson(path)));
    }

    @Override
    public boolean contains(String name){
        return map.containsKey(name);
    }

    @Override
    public <T> T get(String name, T value){
        return map.containsKey(name) ? Message.cast(map.get(name)) : value;
    }

    @Override
    public String getString(String name){
        return getString(name, null);
    }

    @Override
    public String getString(String name, String value){
        final Object obj = map.get(name);
        return obj == null ? value : obj.toString();
    }
}
