package com.lanretro.lib.queue;

/**
 * Where a module reads its messages from.
 */
public interface Source<T>
{
    /**
     * Blocks until an item is there.
     */
    T get() throws InterruptedException;

    /**
     * How many items wait.
     */
    int available();

    /**
     * Waits up to the given seconds; null on time-out.
     */
    T poll(int seconds) throws InterruptedException;
}
