package com.lanretro.util.monitor;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocks on a WatchService and passes create, modify and delete events to notify. In this class,
 * keys changes only in the constructors and in run. notify runs on the thread that calls run, and
 * an unchecked exception from notify ends the loop.
 */
public abstract class DirectoryMonitor implements Runnable {

    private final static Logger logger = LoggerFactory.getLogger(DirectoryMonitor.class);

    private final WatchService watcher;
    /**
     * Event contexts are names relative to the watched directory, so this map is what turns an
     * event back into a full path.
     */
    private final Map<WatchKey, Path> keys;
    private final boolean recursive;
    private final Predicate<Path> visitSubTree;
    private final WatchEvent.Kind<?>[] events;

    public enum ChangeType {
        Created,
        Modified,
        Deleted
    }

    /**
     * Override this method to receive notifications.
     * @param type the event type
     * @param path the path of the file or directory that was changed.
     */
    protected abstract void notify(final ChangeType type, final Path path);

    public DirectoryMonitor(final Path dir) throws IOException {
        this(dir, false);
    }

    public DirectoryMonitor(final Path dir, final boolean recursive) throws IOException {
        // Defaults: every directory in the tree is accepted, and create, delete and modify are
        // watched.
        this(dir, recursive, ScanSubTree, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
    }

    /**
     *
     * @param dir starting directory for recursive scans
     * @param recursive if true recursively registers the directory tree rooted at dir
     * @param visitSubTree is invoked before visiting a directory. If the predicate returns TRUE
     *                     the directory is visited, else the visitor skips visiting the directory.
     * @param events list of events to register the watch service
     * @throws IOException if an I/O error occurs
     */
    public DirectoryMonitor(final Path dir, final boolean recursive, final Predicate<Path> visitSubTree, final WatchEvent.Kind<?>... events) throws IOException {
        // Paths registered with this service must come from the default file system, because
        // Path.register rejects other providers.
        this.watcher = FileSystems.getDefault().newWatchService();
        this.keys = new HashMap<WatchKey, Path>();
        this.recursive = recursive;
        this.visitSubTree = visitSubTree;
        this.events = events;

        if (logger.isInfoEnabled()) {
            logger.info("watching directory: {}, recursive: {}", dir.toString(), recursive);
        }

        try {
            if (recursive) {
                registerTree(dir);
            } else {
                register(dir);
            }
        } catch (final IOException ex) {
            // No monitor is made, so its watch service is closed here.
            watcher.close();
            throw ex;
        }
    }

    public static final Predicate<Path> ScanSubTree =  path -> true;

    private void registerTree(final Path path) throws IOException {
        java.nio.file.Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            // A rejected directory is skipped with its whole subtree, even if deeper directories
            // would pass the predicate. An IOException from register stops the walk, and
            // directories registered before it stay registered.
            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attributes) throws IOException {
                if (visitSubTree.test(dir)) {
                    register(dir);
                    return FileVisitResult.CONTINUE;
                }
                else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("skip directory: {}", dir.toString());
                    }
                    return FileVisitResult.SKIP_SUBTREE;
                }
            }
        });
    }

    private final void register(final Path dir) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("register directory: {}", dir.toString());
        }
        // Registering a directory that is already watched returns its existing key, so this
        // replaces the map entry instead of adding one.
        keys.put(dir.register(watcher, events), dir);
    }

    @Override
    public void run() {

        while (!Thread.currentThread().isInterrupted()) {

            // wait for key to be signaled
            WatchKey key;
            try {
                key = watcher.take();
            } catch (final InterruptedException x) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
                break;
            }

            final Path dir = keys.get(key);

            // An unknown key is skipped without reset, so it is not queued again.
            if (dir == null) {
                logger.warn("WatchKey {} not recognized", key);
                continue;
            }

            for (final WatchEvent<?> event: key.pollEvents()) {

                final WatchEvent.Kind kind = event.kind();

                // Context for OVERFLOW events is always null
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    logger.warn("OVERFLOW: some events may have been lost or discarded");
                    // OVERFLOW carries no path, so subscribers get no call for the lost events.
                    continue;
                }

                // Context for directory entry event is the file name of entry
                final WatchEvent<Path> ev = cast(event);
                // Only ENTRY_* kinds reach this point, and their context is a Path name, which is
                // why the cast above holds.
                final Path path = dir.resolve(ev.context());
                if (logger.isDebugEnabled()) {
                    logger.debug("{}: {}", ev.kind().name(), path);
                }

                // If directory is created, and watching recursively, then register it and its sub-directories
                if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                    // The subscriber is notified before the new directory is registered.
                    notify(ChangeType.Created, path);

                    if (recursive) {
                        // see if we can register the directory tree...
                        try {
                            // Symbolic links to directories are not followed, so they add no
                            // watches.
                            if (java.nio.file.Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                                registerTree(path);
                            }
                        } catch (final IOException ex) {
                            logger.warn("unable to register: {}", path, ex);
                        }
                    }
                }
                else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                    notify(ChangeType.Deleted, path);
                }
                else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                    notify(ChangeType.Modified, path);
                }
            }

            // reset key and remove from set
            boolean valid = key.reset();
            // reset must follow pollEvents, or the key is never signaled again. A false result
            // means the key was cancelled or its directory is gone.
            if (!valid) {
                // remove from set
                keys.remove(key);

                // all directories are inaccessible
                if (keys.isEmpty()) {
                    // With no keys left, take would block forever, so run returns.
                    break;
                }
            }
        }

        // The monitor is done, so its watch service and native handle are released.
        try {
            watcher.close();
        } catch (final IOException ex) {
            logger.warn("unable to close the watch service", ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> WatchEvent<T> cast(WatchEvent<?> event) {
        return (WatchEvent<T>)event;
    }
}
