/*
 * Names a statistic and renders it for logs, leaving storage and counting to subclasses.
 */
package com.lanretro.lib.stats;

/**
 * A named statistic of a module.
 */
public abstract class Counter
{
    private final String name;

    public Counter(String name){
        this.name = name;
    }

    public abstract int value();

    public abstract void reset();

    public abstract int getAndReset();

    public abstract void inc();

    public abstract void add(int value);

    @Override
    public String toString(){
        // Gives text such as "successful=3", the form in which a module's terminated log lists its
        // counters.
        return name + '=' + value();
    }
}
