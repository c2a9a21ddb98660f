package com.lanretro.lib.flex;

/**
 * Helpers for loosely typed values.
 */
public final class FlexUtils
{
    private FlexUtils(){
    }

    /**
     * "null", or the simple class name of the value.
     */
    public static String simpleType(Object value){
        return value == null ? "null" : value.getClass().getSimpleName();
    }
}
