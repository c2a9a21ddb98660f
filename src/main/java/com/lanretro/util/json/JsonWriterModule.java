package com.lanretro.util.json;

import com.lanretro.lib.app.ForwarderModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.ForwarderStatistics;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flat file writer.
 */
public class JsonWriterModule extends ForwarderModule {
    private static final Logger logger = LoggerFactory.getLogger(JsonWriterModule.class);

    /**
     * line separator
     */
    private static final byte[] lineSeparator = System.lineSeparator().getBytes(StandardCharsets.UTF_8);

    /**
     * Option to generate pretty JSON.
     */
    static final String PrettyJson = "pretty";

    /**
     * Work folder for file generation
     */
    static final String WorkFolder = "work";

    /**
     * Work folder
     */
    private final Path folder;

    /**
     * File name key
     */
    static final String FileName = "filename";

    /**
     * Base file name.
     */
    private final String filename;

    /**
     * Max file size before rollover
     */
    static final String MaxFileSize = "max_file_size";

    /**
     * Default file size is 256 MB.
     */
    private static final int DefaultFileSize = 256 * 1024 * 1024;

    /**
     * File size before rollover.
     */
    private final int maxFileSize;

    /**
     * Current file size
     */
    private int fileSize;

    /**
     * Current file name.
     */
    private String curFileName;

    /**
     * Timeout for flushing output stream. Default is -1.
     */
    static final String FlushTimeout = "flush_timeout";

    /**
     * Whether to generate pretty JSON.
     */
    private final Boolean pretty;

    /**
     * Printer for internal use.
     */
    private PrintStream printer;

    /**
     * Timeout for flushing output stream
     */
    private final int timeout;

    /**
     * A statistics.
     */
    private final ForwarderStatistics stats;

    /**
     * Constructor with a given module configuration.
     *
     * @param config is the module configuration.
     * @param queue  is the queue to read data from, i.e. a source.
     */
    public JsonWriterModule(final Settings config, final Source<Message> queue) {
        super(config, queue);

        pretty = config.get(PrettyJson, Boolean.FALSE);

        // Flush timeout value. 0 means flush after every write.
        timeout = config.get(FlushTimeout, -1);

        // The base file name defaults to the module's name.
        filename = config.getString(FileName, name);
        maxFileSize = config.get(MaxFileSize, DefaultFileSize);
        folder = getPath(config.getString(WorkFolder));
        stats = new ForwarderStatistics(config);
    }

    static Path getPath(final String folder) {
        // An empty setting means the absolute current working directory.
        return Strings.isEmpty(folder) ? Paths.get(".").toAbsolutePath() : Paths.get(folder);
    }

    @Override
    public void init() throws Exception {
        super.init();

        stats.register(statistics());
        // The folder must exist before the first file is created.
        Files.createDirectories(folder);
        create();
    }

    @Override
    public void terminated() {
        close();
        super.terminated();
    }

    /**
     * Write one line to the printer.
     *
     * @param data will be converted to byte array and get written into file.
     */
    protected void write(Object data) {
        try {
            if (data != null) {
                // convert just one time
                final byte[] bytes = pretty ? Json.format(data).getBytes(StandardCharsets.UTF_8) : Json.toBytes(data);
                final int size = bytes.length + lineSeparator.length;
                final int newSize = fileSize + size;
                // Rolls over before writing, so a file exceeds maxFileSize only when one record
                // alone is larger. With max 100, current 90 and a record of 15, the record starts
                // a new file of size 15.
                if (newSize > maxFileSize) {
                    rollover();
                    // create resets fileSize to 0, so this counts only the record about to be
                    // written.
                    fileSize = size;
                } else {
                    fileSize = newSize;
                }

                printer.write(bytes);
                printer.write(lineSeparator);
                // PrintStream keeps a write error to itself, so it is asked for one here.
                if (printer.checkError())
                    throw new IOException("Unable to write to file: " + curFileName);

                stats.successful();
            }
        } catch (IOException ex) {
            stats.unsuccessful();
            logger.error("File write error: {}", Exceptions.details(ex));
            if (logger.isDebugEnabled())
                logger.debug(ex.getMessage(), ex);
        }

        // A timeout of 0 flushes after every record; otherwise flushing is left to idle.
        if (timeout == 0) {
            printer.flush();
        }
    }

    @Override
    protected void forward(final MessageBatch msg) {
        for (Map<String, Object> data : msg) {
            write(data);
        }
    }

    @Override
    protected void forward(final MessageList list) {
        for (Message msg : list) {
            write(msg.toMap());
        }
    }

    @Override
    protected void forward(Map<String, Object> data, Map<String, Object> meta) {
        write(data);
    }

    @Override
    protected void forward(Collection<Map<String, Object>> col, Map<String, Object> meta) {
        for (Map<String, Object> data : col) {
            write(data);
        }
    }

    @Override
    protected int timeout() {
        return timeout;
    }

    @Override
    protected void idle() {
        printer.flush();
    }

    @Override
    protected void rollover() {
        close();
        create();
    }

    /**
     * Create a log file and a printer
     */
    void create() {
        fileSize = 0;

        curFileName = newFileName(filename);
        final File file = file(curFileName);

        try {
            // Append mode: a name reused within the same millisecond adds to the existing file.
            printer = new PrintStream(new FileOutputStream(file, true));
        } catch (FileNotFoundException e) {
            initiateExit(255, "Unable to create file: %s, error: %s", file.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * File in the work folder with a given name.
     *
     * @param filename is the file name.
     *
     * @return the file in the work folder.
     */
    final File file(final String filename) {
        return new File(folder.toFile(), filename);
    }

    /**
     * Close the printer
     */
    void close() {
        // done is reported only when a file was open, and nulling the printer makes a repeated
        // close a no-op.
        if (printer != null) {
            printer.close();

            done(curFileName);
        }

        printer = null;
    }

    protected void done(String filename) {
        logger.info("File closed: {}", filename);
    }

    /**
     * Generate a new name by adding a time-based suffix before the extension.
     *
     * @param name original filename.
     *
     * @return filename with its extension, or .json if it has none.
     */
    private static String newFileName(final String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 treats a leading-dot name such as ".log" as having no extension, giving
        // ".log-<millis>.json"; "events.log" gives "events-<millis>.log".
        if (dot > 0)
            return newFileName(name.substring(0, dot), name.substring(dot));
        return newFileName(name, ".json");
    }

    private static String newFileName(final String name, final String ext) {
        return name + '-' + System.currentTimeMillis() + ext;
    }
}
