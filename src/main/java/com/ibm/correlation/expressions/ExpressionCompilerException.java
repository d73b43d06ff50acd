package com.ibm.correlation.expressions;

import com.ibm.correlation.ACTException;

/**
 * A fragment that cannot be turned into source code.
 */
public class ExpressionCompilerException extends ACTException
{
    public ExpressionCompilerException(String msgId, Object[] inserts)
    {
        super(msgId, inserts);
    }
}
