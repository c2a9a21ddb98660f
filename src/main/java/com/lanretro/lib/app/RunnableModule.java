package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.stats.Counter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A module that the application runs on its own thread, named after the module.
 */
public abstract class RunnableModule implements Module
{
    private static final Logger logger = LoggerFactory.getLogger(RunnableModule.class);

    /**
     * The setting "name".
     */
    protected final String name;

    private final List<Counter> statistics = new ArrayList<>();

    public RunnableModule(Settings config){
        this.name = config.getString("name");
    }

    /**
     * Called once after construction, before the module's thread starts.
     */
    public void init() throws Exception {
    }

    protected abstract void run(Thread self) throws InterruptedException;

    /**
     * Runs once after run ends, and logs the module's counters.
     */
    protected void terminated(){
        if (logger.isInfoEnabled())
            logger.info("{} terminated: {}", name, statistics);
    }

    protected Supervisor supervisor(){
        return Application.instance().supervisor();
    }

    protected static void required(Object value, String message){
        if (value == null)
            throw new IllegalArgumentException(message);
    }

    /**
     * The sink, or a sink that drops everything when it is null.
     */
    protected static <T> Sink<T> ensure(Sink<T> sink){
        return sink != null ? sink : Sink.nullSink();
    }

    protected void add(Counter counter){
        statistics.add(counter);
    }

    protected List<Counter> statistics(){
        return statistics;
    }

    protected static void sendShutdownMessage(Sink<Message> sink){
        try {
            sink.put(Message.Shutdown);
        }
        catch (InterruptedException e){
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A copy of the metadata (null is empty) with the given status.
     */
    protected static Map<String, Object> metadata(Map<String, Object> meta, int status){
        final Map<String, Object> map = meta == null ? new LinkedHashMap<>() : new LinkedHashMap<>(meta);
        map.put("status", status);
        return map;
    }

    /**
     * Logs the message, then on another thread shuts the application down and ends the process
     * with the code.
     */
    protected void initiateExit(int code, String format, Object... args){
        logger.error(String.format(format, args));
        new Thread(() -> {
            Application.instance().shutdown();
            System.exit(code);
        }).start();
    }

    /**
     * The body of the module's thread: run, then terminated.
     */
    final void execute(){
        try {
            run(Thread.currentThread());
        }
        catch (InterruptedException e){
            logger.debug("{} interrupted", name);
        }
        catch (RuntimeException e){
            logger.error("{} failed", name, e);
        }
        finally {
            terminated();
        }
    }
}
