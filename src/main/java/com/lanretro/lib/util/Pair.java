/*
 * Holds a fixed name and an optional value; building a pair from the name alone leaves the value
 * null, which hasValue reports as false.
 */
package com.lanretro.lib.util;

/**
 * A name with an optional value.
 */
public final class Pair<N, V>
{
    public final N name;
    public final V value;

    public Pair(N name){
        this(name, null);
    }

    public Pair(N name, V value){
        this.name = name;
        this.value = value;
    }

    public boolean hasValue(){
        return value != null;
    }
}
