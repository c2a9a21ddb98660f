package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.queue.Sink;

import java.util.List;
import java.util.Map;

/**
 * Lets a user reach the application's modules by name.
 */
public class Supervisor
{
    /**
     * Module names in settings order, each with the queue it reads or null.
     */
    private final Map<String, Sink<Message>> sinks;

    Supervisor(Map<String, Sink<Message>> sinks){
        this.sinks = sinks;
    }

    /**
     * The queue that the module reads, or null for an unknown module or one that reads none.
     */
    public Sink<Message> getModuleSink(String name){
        return sinks.get(name);
    }

    public List<String> getModules(){
        return List.copyOf(sinks.keySet());
    }
}
