/*
 * Each constant's value equals its name; through ACTException, these ids become keys looked up in
 * the message bundle.
 */
package com.ibm.correlation.messages;

/**
 * Message ids that the generated expression code uses.
 */
public class Msg
{
    public static final String EXPRESSION_FAILED = "EXPRESSION_FAILED";
    public static final String BAD_PREDICATE_EXPRESSION = "BAD_PREDICATE_EXPRESSION";
    public static final String BAD_PRED_EXPRESSION_INDEX = "BAD_PRED_EXPRESSION_INDEX";
    public static final String BAD_OBJ_EXPRESSION_INDEX = "BAD_OBJ_EXPRESSION_INDEX";
}
