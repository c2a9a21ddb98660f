package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

import java.util.List;

/**
 * Counts the records that a forwarder wrote and those it failed to write.
 */
public class ForwarderStatistics
{
    private final Counter successful = new IntegerCounter("successful");
    private final Counter unsuccessful = new IntegerCounter("unsuccessful");

    public ForwarderStatistics(Settings config){
    }

    public void register(List<Counter> counters){
        counters.add(successful);
        counters.add(unsuccessful);
    }

    public void successful(){
        successful.inc();
    }

    public void unsuccessful(){
        unsuccessful.inc();
    }
}
