/*
 * Base for modules that take messages from a source, wrap each one's decoded map in a
 * ControlMessage and pass it to the subclass's consume, sending replies to a sink through put. The
 * run loop counts consumed messages and stops on the Shutdown marker or a thread interrupt, while
 * put counts produced ones. Decoding failures become 400 replies, other failures 500 replies
 * carrying the request metadata, and interrupts propagate. On termination a shutdown message is
 * sent downstream so the next stage can stop too.
 */
package com.lanretro.util.app;

import com.lanretro.lib.app.Module;
import com.lanretro.lib.app.RunnableModule;
import com.lanretro.lib.msg.ControlMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.stats.IntegerCounter;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SupervisorModule extends RunnableModule
    implements Module.Consumer, Module.Transformer
{
    private static final Logger logger = LoggerFactory.getLogger(SupervisorModule.class);

    private final Counter consumed = new IntegerCounter("consumed");
    private final Counter produced = new IntegerCounter("produced");

    private final Source<Message> source;
    private final Sink<Message> sink;

    /**
     * Without a sink, replies go to Sink.nullSink().
     */
    protected SupervisorModule(Settings config, Source<Message> source){
        this(config, source, Sink.nullSink());
    }

    protected SupervisorModule(Settings config, Source<Message> source, Sink<Message> sink){
        super(config);

        required(source, "source is required parameter");
        this.source = source;
        this.sink = ensure(sink);
    }

    @Override
    public void init() throws Exception {
        super.init();
        add(consumed);
        add(produced);
        // Gauge that reports the current source backlog instead of a stored count; reset, inc and
        // add do nothing, and getAndReset returns the live value without resetting anything.
        add(new Counter("input queue size") {
            @Override
            public final int value(){
                return source.available();
            }

            @Override
            public final void reset(){
            }

            @Override
            public final int getAndReset (){
                return value();
            }

            @Override
            public void inc() {

            }

            @Override
            public void add(int val) {

            }
        });
    }

    abstract protected void consume(ControlMessage msg) throws InterruptedException;

    @Override
    public void put(final Message msg) throws InterruptedException {
        // Null messages are dropped and not counted as produced.
        if (msg != null) {
            sink.put(msg);
            produced.inc();
        }
    }

    @Override
    protected final void run(Thread thread) throws InterruptedException {
        while (!thread.isInterrupted()) {
            final Message msg = source.get();

            // The Shutdown marker is matched by identity and is not counted as consumed.
            if (msg == Message.Shutdown) break;
            consumed.inc();

            try {
                // Decoding happens inside the try, so a payload that is not a JSON object is
                // caught below as a bad request rather than a server error.
                consume(controlMessage(msg));
            }
            catch (IOException | ClassCastException e) {
                badRequest(String.format("Invalid json object: %s", e.getMessage()), msg);
            }
            catch (InterruptedException e){
                throw e;
            }
            catch (Exception e){
                final String errMessage = "Unable to process the request: " + msg;
                logger.error(errMessage, e);
                serverError(errMessage, msg.metadata());
            }
        }
    }

    @Override
    protected void terminated(){
        // The downstream shutdown message is sent before the parent's termination steps run.
        sendShutdownMessage(sink);
        super.terminated();
    }

    @SuppressWarnings("unchecked")
    private static ControlMessage controlMessage(final Map<String,Object> data, final Map<String,Object> meta)
            throws ClassCastException
    {
        // The returned message reads the given maps directly, without copying them, so toMap and
        // decode hand out the same data map and changes made through it alter the message.
        return new ControlMessage() {
            @Override
            public boolean isEmpty() {
                return data.isEmpty();
            }

            @Override
            public byte[] encode() {
                return Json.toBytes(data);
            }

            @Override
            public Object decode() {
                return data;
            }

            @Override
            public final Map<String, Object> metadata() {
                return meta;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T metadata(String name) {
                return (T) meta.get(name);
            }

            @Override
            public Map<String, Object> toMap() {
                return data;
            }

            @Override
            public boolean contains(String name) {
                return data.containsKey(name);
            }

            @Override
            public <T> T get(String name) {
                return (T) data.get(name);
            }

            @Override
            public <T> T get(String name, T value) {
                return (T) data.getOrDefault(name, value);
            }

            @Override
            public String getString(String name) {
                final Object obj = data.get(name);
                return obj == null ? null : obj.toString();
            }

            @Override
            public String getString(String name, String value) {
                // A key that is present but mapped to null also yields the default here.
                final Object obj = data.get(name);
                return obj == null ? value : obj.toString();
            }

            @Override
            public String toString() {
                return SimpleMessage.toString(data);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static ControlMessage controlMessage(Message msg) throws IOException, ClassCastException {
        // The cast to Map is checked at runtime only against Map itself, so a non-map payload
        // throws ClassCastException here, while wrong value types surface later in consume's own
        // get calls.
        return controlMessage((Map<String,Object>) Message.cast(msg.decode()), ensureMetadata(msg.metadata()));
    }

    private final static Map<String,Object> ensureMetadata(Map<String,Object> metadata){
        // A null metadata map is replaced by an immutable empty map, so metadata(name) lookups on
        // the wrapper cannot hit a null map.
        return metadata == null ? Collections.emptyMap() : metadata;
    }

    protected final void missingRequiredParameters(final Message msg,
                                                   final String... attr)
            throws InterruptedException
    {
        badRequest("Missing required parameter(s): " + Strings.arrayToString(attr), msg);
    }

    protected final void badRequest(final String text, final Message msg) throws InterruptedException {
        final Map<String,Object> meta = msg.metadata();
        logger.warn("{}. Request: {}", text, msg);
        // The reply body is a map with a single "message" key, and it carries the request's
        // metadata with status 400.
        put(message(Maps.create("message", text), meta, 400));
    }

    protected final void noContent(final Map<String,Object> meta) throws InterruptedException {
        // A 204 reply has no body, only the request metadata.
        put(message(meta, 204));
    }

    protected final void serverError(final String text,
                                     final Map<String,Object> meta)
            throws InterruptedException
    {
        put(message(Maps.create("message", text), meta, 500));
    }

    private static Message message(Map<String,Object> meta, int status){
        return message(null, meta, status);
    }

    protected static Message message(Object data, Map<String,Object> meta, int status){
        return SimpleMessage.message(data, metadata(meta, status));
    }
}
