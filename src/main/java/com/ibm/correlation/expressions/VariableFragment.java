package com.ibm.correlation.expressions;

/**
 * The initializer of a variable: its code returns the variable's value. Its name is the
 * variable's name.
 */
public class VariableFragment extends CodeFragment
{
    public VariableFragment(String variableName, String language, String code, int lineNo)
    {
        super(variableName, language, code, lineNo);
    }

    public String getVariableName()
    {
        return getName();
    }
}
