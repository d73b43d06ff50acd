package com.ibm.correlation;

import java.util.HashMap;
import java.util.Map;

/**
 * The library that the engine creates for a node path and hands to the compiled expressions of
 * that node. It keeps the node's variables and the internal variables the engine sets.
 */
public class ACTLibrary implements IExitableActionLibrary
{
    private final String path;
    private final Map variables = new HashMap();
    private final Map internalVariables = new HashMap();

    public ACTLibrary(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }

    public void setVariable(String name, Object value)
    {
        variables.put(name, value);
    }

    public Object getVariable(String name)
    {
        return variables.get(name);
    }

    public void setInternalVariable(String name, Object value)
    {
        internalVariables.put(name, value);
    }

    public Object getInternalVariable(String name)
    {
        return internalVariables.get(name);
    }
}
