package com.ibm.correlation.log;

/**
 * Logging and tracing of one component. Trace records are written only at a traceable level;
 * log records are messages for the user.
 */
public interface ILogger
{
    boolean isTraceable(TraceLevel level);

    void entry(TraceLevel level, String className, String methodName);

    void entry(TraceLevel level, String className, String methodName, Object param);

    void entry(TraceLevel level, String className, String methodName, Object param1, Object param2);

    void entry(TraceLevel level, String className, String methodName, Object[] params);

    void exit(TraceLevel level, String className, String methodName);

    void exit(TraceLevel level, String className, String methodName, Object result);

    void trace(TraceLevel level, String className, String methodName, String text);

    void exception(TraceLevel level, String className, String methodName, Throwable t);

    /**
     * Logs the exception at the given severity, and traces it as the form without one does.
     */
    void exception(LogLevel logLevel, TraceLevel level, String className, String methodName, Throwable t);

    void log(LogLevel level, String className, String methodName, String text);
}
