package com.ibm.correlation.expressions;

/**
 * An import of a rule or of a variable initializer.
 */
public class ImportFragment extends CodeFragment
{
    public ImportFragment(String name, String language, String code, int lineNo)
    {
        super(name, language, code, lineNo);
    }
}
