/*
 * Starts whole applications from settings text and checks how named modules are wired: a reader
 * feeding a holding module, bad entries that abort init, and a shutdown that first lets queued
 * messages pass down the chain.
 */
package com.lanretro.lib.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.SimpleMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest
{
    @TempDir
    Path dir;

    @Test
    void wiresQueuesAndSinksByName() throws Exception {
        // The file is written before the application starts, so the reader finds it on its first
        // look at the directory.
        Files.writeString(dir.resolve("in.json"), "{\"n\":1}");
        final Application app = Apps.start("{\"modules\":["
                + "{\"name\":\"reader\",\"class\":\"com.lanretro.util.json.JsonReaderModule\",\"data\":\"" + dir + "\",\"sink\":\"hold\"},"
                + "{\"name\":\"hold\",\"class\":\"com.lanretro.lib.app.Apps$Hold\"}]}");

        // Module names come back in the order the settings list them.
        assertEquals(List.of("reader", "hold"), app.supervisor().getModules());
        // Asking for the reader's sink, or for an unknown name, gives null rather than an error.
        assertNull(app.supervisor().getModuleSink("reader"));
        assertNull(app.supervisor().getModuleSink("nobody"));
        // Hold never reads, so the reader's output waits in its queue; the reader sends a list per
        // batch, so the single object arrives as a one-element list.
        assertEquals(List.of(Map.of("n", 1)), Apps.take(app, "hold").decode());
        app.shutdown();
    }

    @Test
    void badEntryFailsInit() {
        // The %s slot takes extra keys; filling it with nothing leaves out the required data key.
        final String reader = "{\"modules\":[{\"name\":\"r\",\"class\":\"com.lanretro.util.json.JsonReaderModule\"%s}]}";

        assertTrue(assertThrows(IllegalArgumentException.class, () -> Apps.start(String.format(reader, "")))
                .getMessage().contains("Module r: IllegalArgumentException: Missing required configuration: data"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Apps.start(String.format(reader, ",\"sink\":\"r\"")))
                .getMessage().contains("unknown sink: r"));
        // A class that cannot be loaded also surfaces as IllegalArgumentException, with the
        // ClassNotFoundException named in the message.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Apps.start("{\"modules\":[{\"name\":\"x\",\"class\":\"no.Such\"}]}"))
                .getMessage().contains("ClassNotFoundException: no.Such"));
    }

    @Test
    void shutdownHandlesWhatWasQueuedBeforeDownTheChain() throws Exception {
        final Application app = Apps.start("{\"modules\":["
                + "{\"name\":\"echo\",\"class\":\"com.lanretro.util.app.SupervisorModuleTest$Echo\",\"sink\":\"w\"},"
                + "{\"name\":\"w\",\"class\":\"com.lanretro.util.json.JsonWriterModule\",\"work\":\"" + dir + "\"}]}");
        // All 100 messages are put on echo's queue before shutdown is called.
        for (int i = 0; i < 100; ++i)
            app.supervisor().getModuleSink("echo").put(new SimpleMessage(Map.of("id", i)));
        // The test counts on shutdown returning only after echo has answered every message and the
        // writer has written every answer.
        app.shutdown();

        try (var files = Files.list(dir)) {
            // The writer puts one line per object, so 100 lines in the first file listed means
            // nothing was lost.
            assertEquals(100, Files.readAllLines(files.findFirst().get()).size());
        }
    }
}
