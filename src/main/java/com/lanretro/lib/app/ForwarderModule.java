package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A module that takes messages from its source and forwards their records, until it is
 * interrupted or takes Shutdown.
 */
public abstract class ForwarderModule extends RunnableModule implements Module.Consumer
{
    private static final Logger logger = LoggerFactory.getLogger(ForwarderModule.class);

    private final Source<Message> source;

    public ForwarderModule(Settings config, Source<Message> source){
        super(config);
        this.source = source;
    }

    /**
     * With a positive timeout, idle is called after that many seconds without a message.
     */
    @Override
    protected void run(Thread self) throws InterruptedException {
        while (!self.isInterrupted()) {
            final Message msg = timeout() > 0 ? source.poll(timeout()) : source.get();
            if (msg == null) {
                idle();
                continue;
            }
            if (msg == Message.Shutdown)
                break;

            try {
                consume(msg);
            }
            catch (RuntimeException e){
                logger.error("{}: unable to forward: {}", name, msg, e);
            }
        }
    }

    /**
     * Dispatches on the message type, then on its data: a map is one record, a collection holds
     * records, anything else is dropped.
     */
    protected void consume(Message msg) throws InterruptedException {
        if (msg instanceof MessageBatch) {
            forward((MessageBatch) msg);
        }
        else if (msg instanceof MessageList) {
            forward((MessageList) msg);
        }
        else {
            final Object data = msg.decode();
            if (data instanceof Map)
                forward(Message.<Map<String, Object>>cast(data), msg.metadata());
            else if (data instanceof Collection)
                forward(Message.<Collection<Map<String, Object>>>cast(data), msg.metadata());
            else
                logger.warn("{}: dropped a message without records: {}", name, msg);
        }
    }

    protected abstract void forward(MessageBatch msg);

    protected abstract void forward(MessageList list);

    protected abstract void forward(Map<String, Object> data, Map<String, Object> meta);

    protected abstract void forward(Collection<Map<String, Object>> col, Map<String, Object> meta);

    /**
     * Seconds to wait for a message before idle; not positive waits without end.
     */
    protected int timeout(){
        return -1;
    }

    protected void idle(){
    }

    protected void rollover(){
    }
}
