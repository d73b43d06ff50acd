package com.ibm.correlation;

/**
 * What expression code may do with the variables of the node it runs for.
 */
public interface IACTLibrary
{
    /**
     * Name of the internal variable that holds the location of the expression part that runs.
     */
    String LOCATION = "act.location";

    void setVariable(String name, Object value);

    Object getVariable(String name);
}
