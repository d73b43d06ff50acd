package com.ibm.correlation.expressions;

import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.TraceLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers of the expression languages.
 */
public class Utils
{
    private static final String CLASSNAME = Utils.class.getName();

    /**
     * Reads the stream to its end and closes it.
     */
    public static ByteArrayOutputStream readStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (in)
        {
            in.transferTo(out);
        }
        return out;
    }

    public static void addInternalError(CompileExpressionException cee, int srcLnNbr, String lineMessage)
    {
        cee.addInternalError(srcLnNbr, lineMessage);
    }

    public static void addExpressionError(CompileExpressionException cee, int srcLnNbr, int xmlLnNbr,
        int expLnNbr, String lineMessage, String lineExpText)
    {
        cee.addExpressionError(srcLnNbr, xmlLnNbr, expLnNbr, lineMessage, lineExpText);
    }

    /**
     * Reads a source template that ships with the library.
     *
     * @param name the resource name relative to com/ibm/correlation/expressions/
     */
    public static String getTemplate(ILogger logger, String name) throws IOException
    {
        logger.entry(TraceLevel.MID, CLASSNAME, "getTemplate", name);
        String template = readStream(Utils.class.getResourceAsStream(name)).toString("UTF-8");
        logger.exit(TraceLevel.MID, CLASSNAME, "getTemplate");
        return template;
    }
}
