/*
 * Sends ILogger calls to the java.util.logging logger of the same name, using the Level held by
 * each TraceLevel or LogLevel. Every entry overload funnels into the array form. Entry and exit
 * records are built only when the trace level is loggable, while trace, exception and log hand
 * their records straight to logp, which filters them itself. The form of exception with a log
 * level writes a log record, then a trace record.
 */
package com.ibm.correlation.log;

import com.ibm.correlation.util.Formatting;

import java.util.logging.Logger;

/**
 * ILogger that hands its records on to a java.util.logging logger of the same name. Trace levels
 * MIN, MID and MAX become FINE, FINER and FINEST; log levels INFO, WARN and ERROR become INFO,
 * WARNING and SEVERE.
 */
public class JavaLogger implements ILogger
{
    /**
     * Logger.getLogger hands out one logger per name, so loggers with the same name share its
     * level and handlers.
     */
    private final Logger logger;

    public JavaLogger(String name)
    {
        logger = Logger.getLogger(name);
    }

    public boolean isTraceable(TraceLevel level)
    {
        return logger.isLoggable(level.level);
    }

    public void entry(TraceLevel level, String className, String methodName)
    {
        // With no parameters the record reads "ENTRY []".
        entry(level, className, methodName, new Object[0]);
    }

    public void entry(TraceLevel level, String className, String methodName, Object param)
    {
        entry(level, className, methodName, new Object[] {param});
    }

    public void entry(TraceLevel level, String className, String methodName, Object param1, Object param2)
    {
        entry(level, className, methodName, new Object[] {param1, param2});
    }

    public void entry(TraceLevel level, String className, String methodName, Object[] params)
    {
        // The guard skips formatting when the level is off; entry(MID, "C", "m", "x") writes
        // "ENTRY [x]" at FINER.
        if (isTraceable(level))
            logger.logp(level.level, className, methodName, "ENTRY " + Formatting.formatArray(params));
    }

    public void exit(TraceLevel level, String className, String methodName)
    {
        if (isTraceable(level))
            logger.logp(level.level, className, methodName, "RETURN");
    }

    public void exit(TraceLevel level, String className, String methodName, Object result)
    {
        if (isTraceable(level))
            logger.logp(level.level, className, methodName, "RETURN " + result);
    }

    public void trace(TraceLevel level, String className, String methodName, String text)
    {
        // There is no guard here: logp drops the record if the level is not loggable.
        logger.logp(level.level, className, methodName, text);
    }

    public void exception(TraceLevel level, String className, String methodName, Throwable t)
    {
        // The throwable travels with the record, whose text is "THROW".
        logger.logp(level.level, className, methodName, "THROW", t);
    }

    public void exception(LogLevel logLevel, TraceLevel level, String className, String methodName, Throwable t)
    {
        // The text is the throwable's message, which may be null.
        logger.logp(logLevel.level, className, methodName, t.getMessage(), t);
        // When tracing is on, one exception yields two records: this one, then the "THROW" trace.
        exception(level, className, methodName, t);
    }

    public void log(LogLevel level, String className, String methodName, String text)
    {
        logger.logp(level.level, className, methodName, text);
    }
}
