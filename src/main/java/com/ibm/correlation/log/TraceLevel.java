package com.ibm.correlation.log;

import java.util.logging.Level;

/**
 * Detail of a trace record: MIN is the least detailed, MAX the most.
 */
public enum TraceLevel
{
    MIN(Level.FINE), MID(Level.FINER), MAX(Level.FINEST);

    final Level level;

    TraceLevel(Level level)
    {
        this.level = level;
    }
}
