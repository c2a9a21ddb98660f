/*
 * Entry point that loads settings from the command-line arguments, builds and initializes the
 * application, and runs the console loop on the main thread. Shutdown sits in finally, so it still
 * runs when the loop throws.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.SimpleSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConsoleApplication
{
    private static final Logger logger = LoggerFactory.getLogger(ConsoleApplication.class);

    public static void main(String... args) throws Exception {
        if (logger.isInfoEnabled())
            logger.info("main started with {} arguments", args.length);

        final Application app = Application.instance(SimpleSettings.load(SimpleApplication.parseArgs(args)));

        app.init();
        try {
            Console.loop(app.supervisor());
        }
        finally {
            app.shutdown();
        }
    }

    private ConsoleApplication(){

    }
}
