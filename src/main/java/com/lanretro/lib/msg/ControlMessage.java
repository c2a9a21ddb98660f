package com.lanretro.lib.msg;

import java.util.Map;

/**
 * A message whose data is a JSON object, with typed access to its entries and metadata.
 */
public interface ControlMessage extends Message
{
    boolean isEmpty();

    byte[] encode();

    <T> T metadata(String name);

    boolean contains(String name);

    <T> T get(String name, T value);

    String getString(String name);

    String getString(String name, String value);
}
