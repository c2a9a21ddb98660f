/*
 * Runs the console and service programs in a separate JVM with scripted input and checks their
 * combined output and exit code.
 */
package com.lanretro.lib.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started as a user starts it, with its input piped.
 */
class ConsoleApplicationTest
{
    @TempDir
    Path dir;

    /**
     * Starts the main class in a child JVM with the same classpath, sends the input, waits, and
     * returns everything the child printed.
     */
    private String run(String main, String config, String input) throws Exception {
        // The config path is made absolute because the child runs in the temporary directory,
        // where the relative path would not resolve; stderr is merged into a file so output cannot
        // block on a full pipe.
        final Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main, Paths.get(config).toAbsolutePath().toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end of input after the scripted commands.
        process.getOutputStream().close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        final String out = java.nio.file.Files.readString(dir.resolve("out"));
        // The output is passed as the assertion message so a failing exit code shows what the
        // child printed.
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    @Test
    void consoleSendsToModulesAndQuits() throws Exception {
        // The script lists modules, sends a valid and an invalid object, tries another module, and
        // issues an unknown command before quitting; "s" is taken as send.
        final String out = run(ConsoleApplication.class.getName(), "config/console.json",
                "ls\nuse printer\nsend {\"a\":1}\ns {bad\nuse reader\nsend {}\nprint\nfoo\nquit\n");

        // ls prints module names one per line, in config order.
        assertTrue(out.contains("writer\nreader\nprinter\n"), out);
        assertTrue(out.contains("{\n  \"a\" : 1\n}"), out);
        assertTrue(out.contains("Invalid message: {bad"), out);
        assertTrue(out.contains("reader does not exists"), out);
        assertTrue(out.contains("Invalid command: foo"), out);
        assertTrue(out.contains("Goodbye cruel world"), out);
        // Running the console config creates a data directory under the child's working directory.
        assertTrue(new File(dir.toFile(), "data").isDirectory());
    }

    @Test
    void consoleModuleEndsTheApplication() throws Exception {
        // Here a console module inside a plain application reads the commands, and its quit ends
        // the whole program with exit code 0.
        final String out = run(SimpleApplication.class.getName(), "config/service.json", "use printer\nsend {\"b\":2}\nquit\n");

        assertTrue(out.contains("{\n  \"b\" : 2\n}"), out);
        assertTrue(out.contains("Goodbye cruel world"), out);
    }
}
