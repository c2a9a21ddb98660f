package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.SimpleQueue;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Exceptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the modules that the settings list under "modules", wires them with queues, runs each on
 * its own thread and shuts them down.
 */
public final class Application
{
    private static final Logger logger = LoggerFactory.getLogger(Application.class);

    private static final long ShutdownTimeout = 10000;

    private static volatile Application instance;

    private final Settings settings;
    private final Map<RunnableModule, Thread> threads = new LinkedHashMap<>();
    private final Set<Object> downstream = new HashSet<>();
    private Supervisor supervisor;

    private Application(Settings settings){
        this.settings = settings;
    }

    /**
     * Makes the application for the settings; instance() returns it from then on.
     */
    public static Application instance(Settings settings){
        instance = new Application(settings);
        return instance;
    }

    public static Application instance(){
        return instance;
    }

    public Supervisor supervisor(){
        return supervisor;
    }

    /**
     * Builds each module in settings order and calls its init, then starts them all. A module
     * whose constructor takes a Source gets its own queue; a Sink parameter gets the queue of the
     * module named by "sink".
     */
    public void init() throws Exception {
        final List<Map<String, Object>> entries = settings.get("modules", Collections.emptyList());
        final Map<String, Sink<Message>> sinks = new LinkedHashMap<>();
        final Map<String, Constructor<?>> constructors = new LinkedHashMap<>();
        for (Map<String, Object> entry : entries) {
            final String name = (String) entry.get("name");
            try {
                final Constructor<?> constructor = constructor(Class.forName((String) entry.get("class")));
                constructors.put(name, constructor);
                sinks.put(name, List.of(constructor.getParameterTypes()).contains(Source.class) ? new SimpleQueue<>() : null);
            }
            catch (ReflectiveOperationException | RuntimeException e){
                throw failure(name, e);
            }
        }
        supervisor = new Supervisor(sinks);

        for (Map<String, Object> entry : entries) {
            final String name = (String) entry.get("name");
            final Constructor<?> constructor = constructors.get(name);
            final Class<?>[] types = constructor.getParameterTypes();
            final Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; ++i) {
                if (types[i] == Settings.class)
                    args[i] = new SimpleSettings(entry);
                else if (types[i] == Source.class)
                    args[i] = sinks.get(name);
                else if (entry.containsKey("sink")) {
                    args[i] = sinks.get(entry.get("sink"));
                    if (args[i] == null)
                        throw new IllegalArgumentException(String.format("Module %s: unknown sink: %s", name, entry.get("sink")));
                    downstream.add(entry.get("sink"));
                }
            }
            try {
                final RunnableModule module = (RunnableModule) constructor.newInstance(args);
                module.init();
                threads.put(module, new Thread(module::execute, name));
            }
            catch (InvocationTargetException e){
                throw failure(name, e.getCause());
            }
            catch (Exception e){
                throw failure(name, e);
            }
        }
        threads.values().forEach(Thread::start);
    }

    /**
     * The public constructor with the most parameters that are all Settings, Source or Sink.
     */
    private static Constructor<?> constructor(Class<?> type) throws NoSuchMethodException {
        Constructor<?> found = null;
        for (Constructor<?> constructor : type.getConstructors()) {
            final boolean wired = List.of(constructor.getParameterTypes()).stream()
                    .allMatch(t -> t == Settings.class || t == Source.class || t == Sink.class);
            if (wired && (found == null || constructor.getParameterCount() > found.getParameterCount()))
                found = constructor;
        }
        if (found == null)
            throw new NoSuchMethodException(type.getName() + " has no public constructor of Settings, Source and Sink");
        return found;
    }

    private static IllegalArgumentException failure(String name, Throwable e){
        return new IllegalArgumentException(String.format("Module %s: %s", name, Exceptions.details(e)), e);
    }

    /**
     * Puts Shutdown into the queue of each module that is no other module's sink (a sink gets it
     * from the module in front of it, after its last message), so what was queued before is still
     * handled, interrupts the modules that read no queue, and waits a bounded time for the module
     * threads other than the calling one.
     */
    public void shutdown(){
        logger.info("shutting down");
        try {
            for (Map.Entry<RunnableModule, Thread> e : threads.entrySet()) {
                final Sink<Message> queue = supervisor.getModuleSink(e.getKey().name);
                if (queue == null)
                    e.getValue().interrupt();
                else if (!downstream.contains(e.getKey().name))
                    queue.put(Message.Shutdown);
            }
            final long deadline = System.currentTimeMillis() + ShutdownTimeout;
            for (Thread thread : threads.values()) {
                if (thread != Thread.currentThread())
                    thread.join(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
        catch (InterruptedException e){
            Thread.currentThread().interrupt();
        }
    }
}
