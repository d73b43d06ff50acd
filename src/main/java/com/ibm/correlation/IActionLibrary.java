package com.ibm.correlation;

/**
 * The library that the actions of a response use.
 */
public interface IActionLibrary extends IACTLibrary
{
}
