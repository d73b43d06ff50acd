package com.ibm.correlation;

/**
 * An event that the engine hands to the expressions of a rule.
 */
public interface IEvent
{
}
