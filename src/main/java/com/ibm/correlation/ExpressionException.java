package com.ibm.correlation;

/**
 * Failure of a compiled expression while it runs. It names the node and the location of the part
 * that failed; without inserts, the location is the message's only insert.
 */
public class ExpressionException extends ACTException
{
    private final String nodeName;
    private final String location;

    public ExpressionException(String nodeName, String msgId, String location, int line)
    {
        this(nodeName, msgId, location, line, null);
    }

    public ExpressionException(String nodeName, String msgId, String location, int line, Throwable cause)
    {
        this(nodeName, msgId, new Object[] {location}, location, line, cause);
    }

    /**
     * The line, which the generated code gives as -1, is not kept.
     */
    public ExpressionException(String nodeName, String msgId, Object[] inserts, String location, int line,
        Throwable cause)
    {
        super(msgId, inserts, cause);
        this.nodeName = nodeName;
        this.location = location;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public String getLocation()
    {
        return location;
    }
}
