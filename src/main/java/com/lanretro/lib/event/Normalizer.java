package com.lanretro.lib.event;

/**
 * Event id helpers.
 */
public final class Normalizer
{
    private Normalizer(){
    }

    /**
     * Combines a type id and a local id: type 3 and id 2 give 3002.
     */
    public static int eventId(int typeId, int id){
        return typeId * 1000 + id;
    }
}
