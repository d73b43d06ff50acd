package com.ibm.correlation;

import com.ibm.correlation.messages.Catalog;

/**
 * Checked failure of the correlation engine. Its message is the catalog text for the message id,
 * filled with the inserts.
 */
public class ACTException extends Exception
{
    /**
     * The catalog of the message bundle that ships with this library.
     */
    public static final Catalog DEFAULT_CATALOG = new Catalog();

    public ACTException(String msgId, Object[] inserts)
    {
        this(msgId, inserts, null);
    }

    /**
     * A null message id takes the cause's text as the message.
     */
    public ACTException(String msgId, Throwable cause)
    {
        this(msgId, null, cause);
    }

    public ACTException(String msgId, Object[] inserts, Throwable cause)
    {
        super(msgId == null ? String.valueOf(cause) : Catalog.getMessage(msgId, inserts), cause);
    }

    /**
     * The texts come from the one bundle of this library, so the catalog is DEFAULT_CATALOG.
     */
    public ACTException(String msgId, Catalog catalog, Object[] inserts)
    {
        this(msgId, inserts, null);
    }
}
