/*
 * Checked exception that records the name of the offending value; toString renders the message,
 * the name and, when there is one, the cause's message as a map.
 */
package com.lanretro.util.json;

import java.util.HashMap;
import java.util.Map;

public class IllegalValueException extends Exception
{
    private final String name;

    public IllegalValueException(String message, String name){
        super(message);
        this.name = name;
    }

    public IllegalValueException(String message, String name, Throwable e){
        super(message, e);
        this.name = name;
    }

    @Override
    public String toString(){
        return asMap().toString();
    }

    public Map<String, Object> asMap(){
        // A HashMap is used, so the key order in toString is not fixed.
        Map<String, Object> data = new HashMap<>(4);
        data.put("message", getMessage());
        data.put("name", name);

        if (getCause() != null)
            data.put("cause", getCause().getMessage());

        return data;
    }
}
