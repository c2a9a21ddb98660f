/*
 * Polls a data folder for .json files, reads each one in name order through a JsonStreamReader and
 * puts the parsed objects on the sink, either one message per object or as lists of up to
 * batch_size objects. After each pass it sleeps for timeout seconds and scans again. A file that
 * fails to read is logged and skipped. The optional backup folder is created in init and passed to
 * every reader.
 */
package com.lanretro.util.json;

import com.lanretro.lib.app.ProducerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.JsonStreamReader;
import com.lanretro.lib.queue.Sink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonReaderModule extends ProducerModule
{
    private static final Logger logger = LoggerFactory.getLogger(JsonReaderModule.class);

    final static String DataFolder = "data";

    private final File home;

    private final static int defaultBatchSize = 256;
    private final int batchSize;

    final static String Timeout = "timeout";
    private final static int defaultTimeout = 300;
    private final long timeout;

    final static String BackupFolder = "backup";
    private final Path backup;

    public JsonReaderModule(Settings config, Sink<Message> sink){
        super(config, sink);
        this.batchSize = config.get("batch_size", defaultBatchSize);
        // Seconds are converted to milliseconds, so the default of 300 gives a 300000 ms pause
        // between scans.
        this.timeout = config.get(Timeout, defaultTimeout) * 1000;
        // Null when no backup folder is configured, in which case init creates nothing.
        this.backup = getPath(config.getString(BackupFolder));

        // The data folder is required and must already exist as a directory when the module is
        // constructed.
        if (config.contains(DataFolder)) {
            this.home = new File(config.getString(DataFolder));
            if (!this.home.isDirectory()) {
                throw new IllegalArgumentException(
                        String.format("Unable to access: %s. The path does not exist or it is not a directory",
                                this.home.getPath()));
            }
        }
        else
            throw new IllegalArgumentException("Missing required configuration: " + DataFolder);
    }

    @Override
    public void init() throws Exception {
        super.init();
        if (backup != null)
            Files.createDirectories(backup);

        if (logger.isInfoEnabled())
            logger.info("watching directory: {}", this.home.getPath());
    }

    @Override
    protected void run(Thread thread) throws InterruptedException {
        while (!thread.isInterrupted()) {
            final Iterator<File> files = this.scanForNewFiles();
            // A null iterator means the scan found no matching files.
            while (files != null && files.hasNext() && !thread.isInterrupted()){
                final File file = files.next();

                try (JsonStreamReader reader = new JsonStreamReader(file, backup)) {
                    if (logger.isInfoEnabled())
                        logger.info("reading: {}", reader);

                    // A batch_size of 1 or less uses the one-message-per-object path.
                    if (batchSize > 1)
                        batchEventReader(reader);
                    else
                        singleEventReader(reader);
                }
                catch (Exception e){
                    logger.warn("unable to read: {}", file.getPath(), e);
                }
            }
            if (logger.isDebugEnabled())
                logger.debug("no new files in: {}", this.home);

            // The pause follows every pass, including passes that processed files; an interrupt
            // during the sleep ends run with InterruptedException.
            Thread.sleep(timeout);
        }
    }

    private Iterator<File> scanForNewFiles() {
        // The suffix test is case-sensitive, and File.list returns null when the folder cannot be
        // listed, which is treated like finding no files.
        final String [] files = home.list((File dir, String name) -> {
            return name.endsWith(".json");
        });

        if (files != null && files.length > 0) {
            // The sort is by plain string order, so "10.json" is read before "9.json".
            if (files.length > 1)
                Arrays.sort(files, String::compareTo);

            return new Iterator<File>(){
                private int i;

                @Override
                public boolean hasNext() {
                    return i < files.length;
                }

                @Override
                public File next() {
                    if (i < files.length)
                        return new File(home, files[i++]);

                    throw new IllegalStateException();
                }
            };
        }
        return null;
    }

    private void batchEventReader(JsonStreamReader reader)
            throws InterruptedException, IOException
    {
        // Messages from this reader carry an immutable empty metadata map.
        Map<String,Object> meta = Collections.emptyMap();

        // Each pass fills a list until batchSize objects are read or read returns null; for
        // example, with batch_size 256 and 600 objects the lists hold 256, 256 and 88.
        while (!reader.closed()){
            List<Map<String,Object>> list = new ArrayList<>(batchSize);
            for (int i=0; i < batchSize; ++i) {
                final Map<String,Object> event = reader.read();
                if (event != null)
                    list.add(event);
                else
                    break;
            }
            this.put(SimpleMessage.message(list, meta));
        }
    }

    private void singleEventReader(JsonStreamReader reader) throws InterruptedException, IOException {
        Map<String,Object> meta = Collections.emptyMap();
        Map<String, Object> data;

        while ((data = reader.read()) != null)
            this.put(SimpleMessage.message(data, meta));
    }

    private static Path getPath(String folder){
        return folder != null ? Paths.get(folder) : null;
    }
}
