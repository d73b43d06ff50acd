package com.ibm.correlation.expressions;

/**
 * A variable of the rules file that has an initializer of its own.
 */
public class Variable
{
    private final String name;

    public Variable(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
