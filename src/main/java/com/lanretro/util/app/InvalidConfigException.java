package com.lanretro.util.app;

/**
 * Thrown when a configuration or its schema does not hold valid data.
 */
public class InvalidConfigException extends Exception
{
    public InvalidConfigException(String message){
        super(message);
    }

    public InvalidConfigException(String message, Throwable cause){
        super(message, cause);
    }
}
