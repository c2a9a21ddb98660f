/*
 * Drives a supervisor module through an application, with its answers collected in a Hold module,
 * and checks the status and message each kind of request gets back.
 */
package com.lanretro.util.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.app.Apps;
import com.lanretro.lib.msg.ControlMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SupervisorModuleTest
{
    /**
     * Answers each request with its data and status 200; "id" is required.
     */
    public static class Echo extends SupervisorModule
    {
        public Echo(Settings config, Source<Message> source, Sink<Message> sink){
            super(config, source, sink);
        }

        @Override
        protected void consume(ControlMessage msg) throws InterruptedException {
            // An exception thrown while consuming must be answered with status 500 rather than
            // stopping the module, since later requests are still answered.
            if (msg.contains("fail"))
                throw new IllegalStateException("failed");
            // A missing "id" is answered with 400 and the parameter name; "empty" asks for a 204
            // answer that carries no data.
            if (!msg.contains("id"))
                missingRequiredParameters(msg, "id");
            else if (msg.contains("empty"))
                noContent(msg.metadata());
            else
                put(message(msg.toMap(), msg.metadata(), 200));
        }
    }

    /**
     * Every request carries the request id r1 in its metadata, which the answer must echo back.
     */
    private static Message request(Application app, Object data) throws InterruptedException {
        app.supervisor().getModuleSink("echo").put(SimpleMessage.message(data, Map.of("request", "r1")));
        return Apps.take(app, "out");
    }

    /**
     * Only the start of the message text is compared, so any detail added after it does not
     * matter.
     */
    private static void assertAnswer(Message answer, int status, String message){
        assertEquals(Map.of("request", "r1", "status", status), answer.metadata());
        assertTrue(answer.<String>get("message").startsWith(message), answer.toString());
    }

    @Test
    void answersEachRequestOnItsSink() throws Exception {
        // echo answers to out, a Hold module whose queue the test reads.
        final Application app = Apps.start("{\"modules\":[{\"name\":\"echo\",\"class\":\"" + Echo.class.getName() + "\",\"sink\":\"out\"},"
                + "{\"name\":\"out\",\"class\":\"" + Apps.Hold.class.getName() + "\"}]}");

        assertEquals(Map.of("id", 1), request(app, Map.of("id", 1)).decode());
        // Echo has no such message, so a list instead of an object is refused with 400 by the base
        // class before Echo's own checks.
        assertAnswer(request(app, List.of(1)), 400, "Invalid json object");
        assertAnswer(request(app, Map.of("id", 1, "fail", true)), 500, "Unable to process the request");
        assertAnswer(request(app, Map.of()), 400, "Missing required parameter(s): id");
        final Message empty = request(app, Map.of("id", 1, "empty", true));
        assertEquals(Map.of("request", "r1", "status", 204), empty.metadata());
        // A 204 answer decodes to null.
        assertNull(empty.decode());

        app.supervisor().getModuleSink("echo").put(Message.Shutdown);
        // The shutdown message is passed on to the sink as the same object.
        assertSame(Message.Shutdown, Apps.take(app, "out"));
        app.shutdown();
    }
}
