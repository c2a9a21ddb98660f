/*
 * Hands out random (version 4) UUIDs from the JDK generator.
 */
package com.lanretro.lib.util;

import java.util.UUID;

/**
 * UUID helpers.
 */
public final class Uuid
{
    private Uuid(){
    }

    public static UUID create(){
        return UUID.randomUUID();
    }
}
