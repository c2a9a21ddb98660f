package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.queue.Source;

/**
 * Test helpers: an application started from settings text, and a module whose queue the test reads.
 */
public final class Apps
{
    private Apps(){
    }

    public static Application start(String settings) throws Exception {
        final Application app = Application.instance(new SimpleSettings(Message.cast(JsonParser.parse(settings))));
        app.init();
        return app;
    }

    /**
     * Takes the next message from the queue of a Hold module, waiting up to 10 seconds.
     */
    public static Message take(Application app, String name) throws InterruptedException {
        final Source<Message> queue = Message.cast(app.supervisor().getModuleSink(name));
        return queue.poll(10);
    }

    /**
     * Reads nothing, so what is sent to it stays in its queue for the test.
     */
    public static class Hold extends RunnableModule
    {
        public Hold(Settings config, Source<Message> source){
            super(config);
        }

        @Override
        protected void run(Thread self){
        }
    }
}
