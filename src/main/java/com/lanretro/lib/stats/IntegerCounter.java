/*
 * Keeps the count in an AtomicInteger, so module threads and readers can update and read it
 * without locks.
 */
package com.lanretro.lib.stats;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread-safe counter.
 */
public class IntegerCounter extends Counter
{
    private final AtomicInteger count = new AtomicInteger();

    public IntegerCounter(String name){
        super(name);
    }

    @Override
    public int value(){
        return count.get();
    }

    @Override
    public void reset(){
        count.set(0);
    }

    @Override
    public int getAndReset(){
        // Reads and zeroes in one atomic step, so an increment from another thread lands either in
        // the returned value or in the new count.
        return count.getAndSet(0);
    }

    @Override
    public void inc(){
        count.incrementAndGet();
    }

    @Override
    public void add(int value){
        // Counting past Integer.MAX_VALUE wraps to a negative value.
        count.addAndGet(value);
    }
}
