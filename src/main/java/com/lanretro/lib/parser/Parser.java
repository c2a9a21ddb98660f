/*
 * Turns filter text into JEXL expressions from one engine that every call shares.
 */
package com.lanretro.lib.parser;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;

/**
 * Parses filter expressions with JEXL.
 */
public final class Parser
{
    /**
     * Built once with default options and reused, since createExpression needs no per-call state.
     */
    private static final JexlEngine jexl = new JexlBuilder().create();

    private Parser(){
    }

    public static JexlExpression parse(String expression) throws InvalidExpressionException {
        try {
            return jexl.createExpression(expression);
        }
        catch (JexlException e){
            // Keeps the JEXL error as the cause and uses its message as the new exception's
            // message.
            throw new InvalidExpressionException(e.getMessage(), e);
        }
    }
}
