/*
 * Writer module that prints each written value to standard output as formatted JSON; init and
 * terminated are overridden with empty bodies, so the parent's setup and teardown do not run.
 */
package com.lanretro.util.json;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;

public class JsonPrinterModule extends JsonWriterModule
{
    public JsonPrinterModule(Settings config, Source<Message> source){
        super(config, source);
    }

    @Override
    public void init(){
    }

    @Override
    public void terminated(){
    }

    @Override
    protected void write(Object data) {
        System.out.println(Json.format(data));
    }
}
