package com.ibm.correlation;

/**
 * A compiled variable initializer: it runs the initializer's code and returns the variable's value.
 */
public interface IVariableInitializer
{
    Object initialize(ACTLibrary act_intLib) throws Exception;
}
