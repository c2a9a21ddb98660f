/*
 * Treats a null collection like an empty one, so callers need no separate null check.
 */
package com.lanretro.lib.util;

import java.util.Collection;

/**
 * Collection helpers.
 */
public final class Lists
{
    private Lists(){
    }

    public static boolean isEmpty(Collection<?> collection){
        return collection == null || collection.isEmpty();
    }
}
