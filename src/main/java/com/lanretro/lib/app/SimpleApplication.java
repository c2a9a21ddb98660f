package com.lanretro.lib.app;

import com.lanretro.lib.msg.SimpleSettings;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Entry point that runs the modules of a settings file without a console on the main thread. The
 * process ends when the modules have ended.
 */
public final class SimpleApplication
{
    private SimpleApplication(){
    }

    /**
     * The settings file named by the first argument; with none, prints a usage line and exits
     * with 2.
     */
    public static Path parseArgs(String... args){
        if (args.length == 0) {
            System.err.println("Usage: java -cp <jar> <main class> <settings file>");
            System.exit(2);
        }
        return Paths.get(args[0]);
    }

    public static void main(String... args) throws Exception {
        final Application app = Application.instance(SimpleSettings.load(parseArgs(args)));

        app.init();
        Runtime.getRuntime().addShutdownHook(new Thread(app::shutdown));
    }
}
