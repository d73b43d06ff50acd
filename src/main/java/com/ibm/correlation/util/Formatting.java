package com.ibm.correlation.util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for messages, traces and source templates.
 */
public class Formatting
{
    /**
     * Only a brace pair around a plain argument number is a placeholder, so the other braces of a
     * Java source template stay as they are.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([0-9]+)\\}");

    public static String formatArray(Object[] array)
    {
        return Arrays.toString(array);
    }

    /**
     * Appends the pattern to the buffer with each {n} replaced by String.valueOf(args[n]). The
     * arguments are inserted as they are and not scanned again.
     */
    public static void message(StringBuffer buffer, String pattern, Object[] args)
    {
        Matcher m = PLACEHOLDER.matcher(pattern);
        while (m.find())
        {
            Object arg = args[Integer.parseInt(m.group(1))];
            m.appendReplacement(buffer, Matcher.quoteReplacement(String.valueOf(arg)));
        }
        m.appendTail(buffer);
    }
}
