package com.ibm.correlation.expressions;

/**
 * An action of a response. Its name is its label, or null for an action without one.
 */
public class ActionFragment extends CodeFragment
{
    public ActionFragment(String label, String language, String code, int lineNo)
    {
        super(label, language, code, lineNo);
    }

    public String getLabel()
    {
        return getName();
    }
}
