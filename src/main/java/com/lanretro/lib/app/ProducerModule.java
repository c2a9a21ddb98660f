package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;

/**
 * A module that makes messages and writes them to its sink. When it ends, it passes Shutdown on.
 */
public abstract class ProducerModule extends RunnableModule
{
    private final Sink<Message> sink;

    public ProducerModule(Settings config, Sink<Message> sink){
        super(config);
        this.sink = ensure(sink);
    }

    protected void put(Message msg) throws InterruptedException {
        sink.put(msg);
    }

    @Override
    protected void terminated(){
        sendShutdownMessage(sink);
        super.terminated();
    }
}
