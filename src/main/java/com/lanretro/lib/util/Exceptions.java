package com.lanretro.lib.util;

/**
 * Exception helpers.
 */
public final class Exceptions
{
    private Exceptions(){
    }

    /**
     * "SimpleName: message", with each cause appended the same way.
     */
    public static String details(Throwable e){
        final StringBuilder text = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t != e)
                text.append(", caused by ");
            text.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
        }
        return text.toString();
    }
}
