package com.ibm.correlation.messages;

import com.ibm.correlation.util.Formatting;

import java.util.ResourceBundle;

/**
 * The texts of the message ids, read from the bundle com/ibm/correlation/messages/Messages.properties.
 * A text's {n} placeholders are filled with the inserts.
 */
public class Catalog
{
    private static final ResourceBundle BUNDLE =
        ResourceBundle.getBundle("com.ibm.correlation.messages.Messages");

    /**
     * A single insert may be given on its own, several as an Object array.
     */
    public static String getMessage(String msgId, Object... inserts)
    {
        StringBuffer sb = new StringBuffer();
        Formatting.message(sb, BUNDLE.getString(msgId), inserts);
        return sb.toString();
    }
}
