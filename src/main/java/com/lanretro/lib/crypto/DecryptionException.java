package com.lanretro.lib.crypto;

/**
 * Thrown for a text that was not encrypted with this machine's key.
 */
public class DecryptionException extends Exception
{
    public DecryptionException(String message, Throwable cause){
        super(message, cause);
    }
}
