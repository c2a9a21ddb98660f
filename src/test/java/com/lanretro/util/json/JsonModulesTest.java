/*
 * Starts the JSON printer, writer, rolling writer and reader modules from settings text and checks
 * what they print, the files they write, roll, move or delete, and the messages they send.
 */
package com.lanretro.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.app.Apps;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.SimpleQueue;
import com.lanretro.lib.util.Json;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JSON modules run by the application as a settings file wires them.
 */
class JsonModulesTest
{
    @TempDir
    Path dir;

    /**
     * keys is pasted after the class entry, so it must be empty or start with a comma.
     */
    private static String module(String name, String type, String keys){
        return String.format("{\"name\":\"%s\",\"class\":\"%s\"%s}", name, type, keys);
    }

    private static Application start(String... modules) throws Exception {
        return Apps.start("{\"modules\":[" + String.join(",", modules) + "]}");
    }

    /**
     * Listing is sorted by name; for the writer's name-number file names this puts the earlier
     * file first, which the tests take as file order.
     */
    private static List<Path> files(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    private static void send(Application app, String name, Object data) throws InterruptedException {
        app.supervisor().getModuleSink(name).put(new SimpleMessage(data));
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, and returns whatever is there even if
     * fewer than count files have appeared.
     */
    private static List<Path> waitForFiles(Path folder, int count) throws Exception {
        for (int i = 0; i < 100 && files(folder).size() < count; ++i)
            Thread.sleep(100);
        return files(folder);
    }

    @Test
    void printerPrintsEachObject() throws Exception {
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output goes to a buffer with autoflush so the printed text can be compared; the finally
        // block restores the real stdout even when a step fails.
        System.setOut(new PrintStream(out, true));
        try {
            final Application app = start(module("p", JsonPrinterModule.class.getName(), ""));
            send(app, "p", Map.of("a", 1));
            // A list is printed as its elements, each on its own, not as one array.
            send(app, "p", List.of(Map.of("b", 2), Map.of("c", 3)));
            // Shutting down first makes sure both sends have been printed before the comparison.
            app.shutdown();
        }
        finally {
            System.setOut(stdout);
        }
        assertEquals(Stream.of(Map.of("a", 1), Map.of("b", 2), Map.of("c", 3)).map(m -> Json.format(m) + System.lineSeparator())
                .collect(Collectors.joining()), out.toString());
    }

    @Test
    void writerWritesLinesOrPrettyJson() throws Exception {
        // lines keeps the defaults, compact JSON in files named after the module with .json;
        // pretty sets indentation and a p.log name, which becomes p-<number>.log.
        final Application app = start(
                module("lines", JsonWriterModule.class.getName(), ",\"work\":\"" + dir.resolve("lines") + "\""),
                module("pretty", JsonWriterModule.class.getName(), ",\"work\":\"" + dir.resolve("pretty") + "\",\"pretty\":true,\"filename\":\"p.log\""));
        final Map<String, Object> a = Map.of("a", 1);
        final Map<String, Object> b = Map.of("b", List.of(1, 2));
        for (String name : List.of("lines", "pretty")) {
            send(app, name, a);
            send(app, name, b);
        }
        app.shutdown();

        final Path lines = files(dir.resolve("lines")).get(0);
        assertTrue(lines.getFileName().toString().matches("lines-\\d+\\.json"));
        // Compact output holds one object per line.
        assertEquals(List.of("{\"a\":1}", "{\"b\":[1,2]}"), Files.readAllLines(lines));
        final Path pretty = files(dir.resolve("pretty")).get(0);
        assertTrue(pretty.getFileName().toString().matches("p-\\d+\\.log"));
        assertEquals(Json.format(a) + System.lineSeparator() + Json.format(b) + System.lineSeparator(), Files.readString(pretty));
    }

    @Test
    void recordPastMaxFileSizeStartsNewFile() throws Exception {
        // {"a":1} and a line separator are 8 bytes: two fill 16 exactly, the third starts a file.
        final Application app = start(module("w", JsonWriterModule.class.getName(), ",\"work\":\"" + dir + "\",\"max_file_size\":16"));
        Thread.sleep(5);
        for (int i = 0; i < 3; ++i)
            send(app, "w", Map.of("a", i));
        // After shutdown the files are complete; with a 16-byte limit the third 8-byte record
        // would make 24, so it goes to a second file.
        app.shutdown();

        final List<Path> files = files(dir);
        assertEquals(2, files.size());
        assertEquals(List.of("{\"a\":0}", "{\"a\":1}"), Files.readAllLines(files.get(0)));
        assertEquals(List.of("{\"a\":2}"), Files.readAllLines(files.get(1)));
    }

    @Test
    void failedWriteCountsAsUnsuccessful() throws Exception {
        // The writer's file names for the next 5 seconds lead to /dev/full, a disk that is full.
        final long now = System.currentTimeMillis();
        // One link for each millisecond of the next 5000, so whatever millisecond the writer's
        // file name uses, opening it lands on /dev/full.
        for (long t = now; t < now + 5000; ++t)
            Files.createSymbolicLink(dir.resolve("w-" + t + ".json"), Path.of("/dev/full"));
        // The anonymous subclass only exposes the protected statistics counters; the module is
        // driven directly without an application.
        final var writer = new JsonWriterModule(new SimpleSettings(Map.of("name", "w", "work", dir.toString())), new SimpleQueue<>()) {
            String counters(){
                return statistics().toString();
            }
        };
        // init, write and terminated are called in the order the module's life would call them.
        writer.init();
        writer.write(Map.of("a", 1));
        writer.terminated();

        // The write does not throw out of write: the failure is counted as unsuccessful instead.
        assertEquals("[successful=0, unsuccessful=1]", writer.counters());
    }

    @Test
    void rollingWriterMovesFinishedFilesAndDeletesEmptyOnes() throws Exception {
        final Path work = dir.resolve("work");
        final Path data = dir.resolve("data");
        // With a 1 second interval the finished file moves from work to data soon after the first
        // record.
        final Application app = start(module("w", JsonRollingWriterModule.class.getName(),
                ",\"work\":\"" + work + "\",\"data\":\"" + data + "\",\"rollover_interval\":\"1s\""));
        send(app, "w", Map.of("r", 1));

        final List<Path> moved = waitForFiles(data, 1);
        assertEquals(List.of("{\"r\":1}"), Files.readAllLines(moved.get(0)));
        // After further intervals with no records, no new file appears in data and work holds just
        // one file, so intervals with no records leave no files behind.
        Thread.sleep(2500);
        assertEquals(moved, files(data));
        assertEquals(1, files(work).size());

        send(app, "w", Map.of("r", 2));
        // Shutdown moves the file holding the second record, leaving two files in data and an
        // empty work.
        app.shutdown();
        assertEquals(2, files(data).size());
        assertEquals(List.of(), files(work));
    }

    @Test
    void rolloverIntervalUnits() {
        final Map<String, Object> config = Map.of("name", "w", "work", dir.toString(), "rollover_interval", "2w");
        // 2w is 2 weeks in seconds: 2 × 7 × 24 × 3600 = 1209600, which timeout returns.
        assertEquals(2 * 7 * 24 * 3600, new JsonRollingWriterModule(new SimpleSettings(config), new SimpleQueue<>()).timeout());

        final Map<String, Object> bad = Map.of("name", "w", "rollover_interval", "5x");
        // The unit letter is checked in the constructor, here without any work key, and the
        // message names only the bad unit.
        assertEquals("Invalid interval: x", assertThrows(IllegalArgumentException.class,
                () -> new JsonRollingWriterModule(new SimpleSettings(bad), new SimpleQueue<>())).getMessage());
    }

    @Test
    void readerSendsFilesInNameOrderInBatches() throws Exception {
        final Path batched = Files.createDirectory(dir.resolve("batched"));
        final Path single = Files.createDirectory(dir.resolve("single"));
        // a.json holds three line-separated objects; b.json is not valid JSON; c.json is one
        // object spread over several lines; d.txt does not end in .json.
        Files.writeString(batched.resolve("a.json"), "{\"o\":1}\n{\"o\":2}\n{\"o\":3}\n");
        Files.writeString(batched.resolve("b.json"), "{bad");
        Files.writeString(batched.resolve("c.json"), Json.format(Map.of("o", 4)));
        Files.writeString(batched.resolve("d.txt"), "{\"o\":5}");
        // Two objects with nothing between them are still read as two.
        Files.writeString(single.resolve("s.json"), "{\"s\":1}{\"s\":2}");
        final Application app = start(
                module("batched", JsonReaderModule.class.getName(), ",\"data\":\"" + batched + "\",\"batch_size\":2,\"backup\":\"" + dir.resolve("backup") + "\",\"sink\":\"out\""),
                module("single", JsonReaderModule.class.getName(), ",\"data\":\"" + single + "\",\"batch_size\":1,\"sink\":\"one\""),
                module("out", Apps.Hold.class.getName(), ""),
                module("one", Apps.Hold.class.getName(), ""));

        // With batch_size 2 the three objects of a.json arrive as [1,2] then [3]; batches do not
        // span files, so c.json's object comes alone.
        assertEquals(List.of(Map.of("o", 1), Map.of("o", 2)), Apps.take(app, "out").decode());
        assertEquals(List.of(Map.of("o", 3)), Apps.take(app, "out").decode());
        assertEquals(List.of(Map.of("o", 4)), Apps.take(app, "out").decode());
        // A batch_size of 1 sends each object bare, not wrapped in a list.
        assertEquals(Map.of("s", 1), Apps.take(app, "one").decode());
        assertEquals(Map.of("s", 2), Apps.take(app, "one").decode());
        app.shutdown();

        // Only d.txt stays; a, b and c, the bad file included, are moved to backup, while single's
        // file is removed since it has no backup directory.
        assertEquals(List.of(batched.resolve("d.txt")), files(batched));
        assertEquals(3, files(dir.resolve("backup")).size());
        assertEquals(List.of(), files(single));
    }

    @Test
    void writtenObjectsComeBackThroughTheReader() throws Exception {
        final Path data = dir.resolve("data");
        // The reader watches the data directory the rolling writer fills, checking about every
        // second, so an object sent to the writer returns through the reader.
        final Application app = start(
                module("writer", JsonRollingWriterModule.class.getName(), ",\"work\":\"" + dir.resolve("work") + "\",\"data\":\"" + data + "\",\"rollover_interval\":\"1s\""),
                module("reader", JsonReaderModule.class.getName(), ",\"data\":\"" + data + "\",\"timeout\":1,\"sink\":\"out\""),
                module("out", Apps.Hold.class.getName(), ""));
        send(app, "writer", Map.of("loop", 1));

        assertEquals(List.of(Map.of("loop", 1)), Apps.take(app, "out").decode());
        app.shutdown();
    }
}
