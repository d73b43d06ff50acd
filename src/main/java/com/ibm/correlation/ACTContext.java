package com.ibm.correlation;

import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.JavaLogger;

/**
 * The engine's context, created by the engine and handed to its components. It gives them their
 * loggers, which write to java.util.logging.
 */
public class ACTContext
{
    public ILogger getLogger(String name)
    {
        return new JavaLogger(name);
    }
}
