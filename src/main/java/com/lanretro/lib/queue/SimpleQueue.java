/*
 * Joins both queue ends over one LinkedBlockingQueue, so the module that reads a queue and those
 * that write it share the same items in first-in, first-out order.
 */
package com.lanretro.lib.queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An unbounded queue that one module reads and others write.
 */
public class SimpleQueue<T> implements Sink<T>, Source<T>
{
    private final BlockingQueue<T> queue = new LinkedBlockingQueue<>();

    @Override
    public void put(T item) throws InterruptedException {
        queue.put(item);
    }

    @Override
    public T get() throws InterruptedException {
        // Waits without a time limit; only an interrupt ends the wait early.
        return queue.take();
    }

    @Override
    public int available(){
        return queue.size();
    }

    @Override
    public T poll(int seconds) throws InterruptedException {
        // Gives null once the seconds pass with nothing queued; zero or fewer seconds checks once
        // without waiting.
        return queue.poll(seconds, TimeUnit.SECONDS);
    }
}
