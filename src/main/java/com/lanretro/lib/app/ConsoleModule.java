package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the console on this module's thread instead of the main thread.
 */
public final class ConsoleModule extends RunnableModule
{
    private static final Logger logger = LoggerFactory.getLogger(ConsoleModule.class);

    public ConsoleModule(Settings config){
        super(config);
    }

    @Override
    protected void run(Thread self) throws InterruptedException {
        // Leaving the console (quit or end of input) shuts down the whole application.
        Console.loop(supervisor());
        // Shut down the application on a separate thread rather than on this module's own thread.

        new Thread(() -> Application.instance().shutdown()).start();
    }
}
