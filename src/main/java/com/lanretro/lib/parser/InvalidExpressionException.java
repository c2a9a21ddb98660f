package com.lanretro.lib.parser;

/**
 * Thrown for a filter expression that does not parse.
 */
public class InvalidExpressionException extends Exception
{
    public InvalidExpressionException(String message, Throwable cause){
        super(message, cause);
    }
}
