package com.ibm.correlation;

/**
 * The library that the actions of the responses to an event use.
 */
public interface IExitableActionLibrary extends IActionLibrary
{
}
