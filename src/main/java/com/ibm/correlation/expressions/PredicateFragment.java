package com.ibm.correlation.expressions;

/**
 * A condition of a rule: its code returns a boolean.
 */
public class PredicateFragment extends CodeFragment
{
    public PredicateFragment(String name, String language, String code, int lineNo)
    {
        super(name, language, code, lineNo);
    }
}
