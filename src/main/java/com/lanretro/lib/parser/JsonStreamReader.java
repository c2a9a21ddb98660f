package com.lanretro.lib.parser;

import com.fasterxml.jackson.databind.MappingIterator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Reads the JSON objects that a file holds one after another. Closing moves the file into the
 * backup folder, or deletes it when there is none, so it is read once.
 */
public final class JsonStreamReader implements AutoCloseable
{
    private final File file;
    private final Path backup;
    private final MappingIterator<Map<String, Object>> objects;
    private boolean ended;
    private boolean closed;

    public JsonStreamReader(File file, Path backup) throws IOException {
        this.file = file;
        this.backup = backup;
        this.objects = JsonParser.mapper.readerFor(Map.class).readValues(file);
    }

    /**
     * The next object, or null at the end of the file.
     */
    public Map<String, Object> read() throws IOException {
        if (!ended && objects.hasNextValue())
            return objects.nextValue();

        ended = true;
        objects.close();
        return null;
    }

    /**
     * True once read has reached the end of the file.
     */
    public boolean closed(){
        return ended;
    }

    @Override
    public void close() throws IOException {
        if (closed)
            return;

        closed = true;
        objects.close();
        if (backup != null)
            Files.move(file.toPath(), backup.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
        else
            Files.delete(file.toPath());
    }

    @Override
    public String toString(){
        return file.getPath();
    }
}
