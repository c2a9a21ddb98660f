package com.lanretro.lib.queue;

/**
 * Where a module writes its messages.
 */
public interface Sink<T>
{
    void put(T item) throws InterruptedException;

    /**
     * A sink that drops everything put into it.
     */
    static <T> Sink<T> nullSink(){
        return item -> { };
    }
}
