package com.ibm.correlation;

/**
 * The events that a rule has collected.
 */
public interface IEventList
{
}
