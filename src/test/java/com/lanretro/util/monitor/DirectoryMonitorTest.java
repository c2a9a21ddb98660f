/*
 * Runs DirectoryMonitor subclasses on their own threads and checks the Created, Modified and
 * Deleted events passed to notify, including events inside a folder made after the monitor
 * started. A blocking queue carries events from the monitor thread to the test thread. A second
 * test checks that monitors which end or fail to start release their file descriptors.
 */
package com.lanretro.util.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryMonitorTest
{
    @TempDir
    Path dir;

    private final BlockingQueue<Map.Entry<DirectoryMonitor.ChangeType, Path>> events = new LinkedBlockingQueue<>();

    /**
     * Waits up to 10 seconds per event and skips any other event, since one file operation may
     * raise several; a timeout gives null, which fails the assertion.
     */
    private void expect(DirectoryMonitor.ChangeType type, Path path) throws InterruptedException {
        Map.Entry<DirectoryMonitor.ChangeType, Path> event;
        do {
            event = events.poll(10, TimeUnit.SECONDS);
        } while (event != null && !event.equals(Map.entry(type, path)));
        assertEquals(Map.entry(type, path), event);
    }

    @Test
    void reportsChangesAlsoInNewFolders() throws Exception {
        // With true the test expects events from subfolders created later, not just from dir.
        final Thread thread = new Thread(new DirectoryMonitor(dir, true) {
            @Override
            protected void notify(ChangeType type, Path path){
                events.add(Map.entry(type, path));
            }
        });
        thread.start();
        try {
            final Path file = Files.writeString(dir.resolve("f"), "x");
            expect(DirectoryMonitor.ChangeType.Created, file);
            Files.writeString(file, "y");
            expect(DirectoryMonitor.ChangeType.Modified, file);
            Files.delete(file);
            expect(DirectoryMonitor.ChangeType.Deleted, file);

            final Path sub = Files.createDirectory(dir.resolve("sub"));
            expect(DirectoryMonitor.ChangeType.Created, sub);
            // Gives the monitor time to start watching sub before g is written, so g's Created
            // event is not missed.
            Thread.sleep(500);
            expect(DirectoryMonitor.ChangeType.Created, Files.writeString(sub.resolve("g"), "z"));
        }
        finally {
            // Interrupting stops the monitor thread, also when an expectation has failed.
            thread.interrupt();
        }
    }

    @Test
    void releasesItsWatchServiceWhenItEndsOrFailsToStart() throws Exception {
        // The cast needs a Unix-like JVM, since only this bean reports open file descriptors.
        final UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        final long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 10; ++i) {
            // The missing folder makes the constructor itself throw, covering the failed start.
            assertThrows(NoSuchFileException.class, () -> new DirectoryMonitor(dir.resolve("missing")) {
                @Override
                protected void notify(ChangeType type, Path path){
                }
            });
            final Thread thread = new Thread(new DirectoryMonitor(dir) {
                @Override
                protected void notify(ChangeType type, Path path){
                }
            });
            thread.start();
            // Interrupting right after start and then joining covers the monitor ending normally.
            thread.interrupt();
            thread.join();
        }
        // Each watch service holds file descriptors of its own, so 20 left open would show here.
        assertTrue(os.getOpenFileDescriptorCount() - open < 10);
    }
}
