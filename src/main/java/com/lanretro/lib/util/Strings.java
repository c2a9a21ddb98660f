package com.lanretro.lib.util;

/**
 * Null-safe string helpers.
 */
public final class Strings
{
    private Strings(){
    }

    /**
     * Trims the text; null stays null.
     */
    public static String trim(String s){
        return s == null ? null : s.trim();
    }

    public static boolean isEmpty(String s){
        return s == null || s.isEmpty();
    }

    /**
     * Returns s unless it is null or empty, else value.
     */
    public static String ensure(String s, String value){
        return isEmpty(s) ? value : s;
    }

    /**
     * Joins the items with ", ".
     */
    public static String arrayToString(String[] items){
        return String.join(", ", items);
    }
}
