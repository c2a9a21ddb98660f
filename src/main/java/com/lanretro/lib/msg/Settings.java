package com.lanretro.lib.msg;

/**
 * A module's configuration.
 */
public interface Settings
{
    boolean contains(String name);

    /**
     * The value, or the default when the name is absent.
     */
    <T> T get(String name, T value);

    /**
     * The value as a string (non-strings through toString), or null when absent.
     */
    String getString(String name);

    String getString(String name, String value);
}
