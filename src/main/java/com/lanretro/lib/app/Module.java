package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;

/**
 * A part of the pipeline that the application builds from its settings and runs.
 */
public interface Module
{
    /**
     * A module that reads messages from a Source.
     */
    interface Consumer
    {
    }

    /**
     * A module that writes messages to a Sink.
     */
    interface Transformer
    {
        void put(Message msg) throws InterruptedException;
    }
}
