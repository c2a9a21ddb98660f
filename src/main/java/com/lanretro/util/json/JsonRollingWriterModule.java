/*
 * Writer that rolls its output file on a fixed interval and moves each finished, non-empty file
 * into the data folder. The next rollover deadline is set in init and reset after every rollover.
 * It is checked before each message is consumed and again when idle, so a quiet stream still rolls
 * within about one idle timeout of the deadline. With no parent timeout configured, the idle
 * timeout becomes the rollover interval in seconds.
 */
package com.lanretro.util.json;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonRollingWriterModule extends JsonWriterModule
{
    private static final Logger logger = LoggerFactory.getLogger(JsonRollingWriterModule.class);

    private final static int ONE_SECOND = 1000;
    private final static int ONE_MINUTE = ONE_SECOND * 60;
    private final static int ONE_HOUR = ONE_MINUTE * 60;
    /**
     * The 24L makes ONE_DAY a long, so the day and week periods are computed without int overflow.
     */
    private final static long ONE_DAY = ONE_HOUR * 24L;

    final static String RolloverInterval = "rollover_interval";
    final static String DataFolder = "data";

    private final Path dest;
    private final long rollover;
    private long next;

    public JsonRollingWriterModule(Settings config, Source<Message> source){
        super(config, source);
        // The default is "1h", and an empty value also falls back to one hour.
        this.rollover = rolloverInterval(Strings.trim(config.get(RolloverInterval, "1h")));
        this.dest = getPath(config.getString(DataFolder));
    }

    @Override
    public void init() throws Exception {
        super.init();
        Files.createDirectories(dest);
        next();
    }

    @Override
    protected void consume(final Message msg) throws InterruptedException {
        if (System.currentTimeMillis() >= next)
            rollover();

        super.consume(msg);
    }

    @Override
    protected int timeout() {
        // With no parent timeout and a "1h" interval, this returns 3600 seconds.
        return super.timeout() > 0 ? super.timeout() : (int)(rollover / ONE_SECOND);
    }

    @Override
    protected void idle(){
        // The parent's idle handling runs only when the parent has its own timeout.
        if (super.timeout() > 0)
            super.idle();

        if (System.currentTimeMillis() >= next)
            rollover();
    }

    @Override
    protected void done(final String filename){
        super.done(filename);
        final File file = file(filename);
        // Empty files are deleted rather than moved.
        if (exists(file)) {
            if (logger.isInfoEnabled())
                logger.info("Moving file {} to {}", filename, dest);

            try {
                final Path source = file.toPath();
                // Files.move is called without options, so it fails if a file of the same name is
                // already in dest; the error is logged and the file stays where it is.
                Files.move(source, dest.resolve(source.getFileName()));
            }
            catch (IOException e) {
                logger.error(String.format("Unable to move %s to %s", filename, dest), e);
            }

        }
    }

    private static boolean exists(final File file){
        // Returns true only for a non-empty regular file; an empty file that is deleted returns
        // false without a warning, and any other case logs a warning.
        if (file.isFile()) {
            if (file.length() > 0)
                return true;
            else if (file.delete())
                return false;
        }

        logger.warn("Unable to validate file: {}", file);
        return false;
    }

    @Override
    protected void rollover(){
        super.rollover();
        next();
    }

    private void next(){
        this.next = System.currentTimeMillis() + this.rollover;
    }

    private static long rolloverInterval(String interval){
        return Strings.isEmpty(interval) ? ONE_HOUR : interval(interval);
    }

    private static long interval(final String interval){
        final long period;
        // The last character selects the unit, and the suffix check is case-sensitive, so "1H" is
        // rejected.
        switch(interval.charAt(interval.length() - 1)){
            case 's':
                period = ONE_SECOND;
                break;
            case 'm':
                period = ONE_MINUTE;
                break;
            case 'h':
                period = ONE_HOUR;
                break;
            case 'd':
                period = ONE_DAY;
                break;
            case 'w':
                period = ONE_DAY * 7;
                break;
            default:
                throw new IllegalArgumentException("Invalid interval: " +
                        interval.charAt(interval.length() - 1));
        }
        // The digits before the unit are multiplied by the period, for example "15m" gives 15 ×
        // 60000 = 900000 ms; a bad unit or a non-numeric prefix throws, which fails the
        // constructor.
        final int value = Integer.parseInt(interval.substring(0, interval.length()-1));
        return value * period;
    }
}
