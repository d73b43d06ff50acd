/*
 * Log severities, each holding the java.util.logging level that JavaLogger writes at.
 */
package com.ibm.correlation.log;

import java.util.logging.Level;

/**
 * Severity of a log record.
 */
public enum LogLevel
{
    INFO(Level.INFO), WARN(Level.WARNING), ERROR(Level.SEVERE);

    final Level level;

    LogLevel(Level level)
    {
        this.level = level;
    }
}
