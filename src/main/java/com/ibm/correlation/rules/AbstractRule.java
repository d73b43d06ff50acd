package com.ibm.correlation.rules;

/**
 * A rule of the rules file, as the engine holds it.
 */
public abstract class AbstractRule
{
    private final String nodeName;

    protected AbstractRule(String nodeName)
    {
        this.nodeName = nodeName;
    }

    public String getNodeName()
    {
        return nodeName;
    }
}
