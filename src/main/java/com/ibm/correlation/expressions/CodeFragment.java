package com.ibm.correlation.expressions;

/**
 * A piece of code from the rules file, in the expression language it names, with the rules-file
 * line it starts on. The name is the part's name in a location.
 */
public class CodeFragment
{
    private final String name;
    private final String language;
    private String code;
    private final int lineNo;

    /**
     * A null code means that the part has no code.
     */
    public CodeFragment(String name, String language, String code, int lineNo)
    {
        this.name = name;
        this.language = language;
        this.code = code;
        this.lineNo = lineNo;
    }

    public String getName()
    {
        return name;
    }

    public String getLanguage()
    {
        return language;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public int getLineNo()
    {
        return lineNo;
    }
}
