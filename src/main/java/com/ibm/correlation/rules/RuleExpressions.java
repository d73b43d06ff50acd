package com.ibm.correlation.rules;

import com.ibm.correlation.ACTLibrary;
import com.ibm.correlation.ExpressionException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.IEventList;

/**
 * The compiled expressions of one rule. The class that ExpressionLanguage generates for a rule
 * extends this one: it always implements the abstract methods, and overrides the others only for
 * the parts that the rule has. A part the rule does not have does nothing and answers null or
 * false.
 */
public abstract class RuleExpressions
{
    /**
     * Sets each variable that the rule initializes to the value of its initializer, in order.
     */
    public abstract void initializeVariables(ACTLibrary act_intLib) throws ExpressionException;

    public abstract int getNrPredicates();

    /**
     * The answer of the rule's only filtering predicate.
     */
    public abstract boolean evaluatePredicate(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)
        throws Exception;

    public abstract boolean evaluatePredicate(int pred, ACTLibrary act_intLib, IEventList act_eventList,
        IEvent act_event) throws Exception;

    public void onDetection(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)
        throws ExpressionException
    {
    }

    public void onNextEvent(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)
        throws ExpressionException
    {
    }

    public void onActivation(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)
        throws ExpressionException
    {
    }

    public void onDeactivation(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)
        throws ExpressionException
    {
    }

    public void onTimeOut(ACTLibrary act_intLib, IEventList act_eventList) throws ExpressionException
    {
    }

    public void onTimeWindowComplete(ACTLibrary act_intLib, IEventList act_eventList) throws ExpressionException
    {
    }

    public boolean activateOnEvent(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)
        throws ExpressionException
    {
        return false;
    }

    public boolean deactivateOnEvent(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)
        throws ExpressionException
    {
        return false;
    }

    public boolean groupingKeyActivateOnEvent(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)
        throws ExpressionException
    {
        return false;
    }

    public boolean groupingKeyDeactivateOnEvent(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)
        throws ExpressionException
    {
        return false;
    }

    /**
     * The rule's computed grouping key.
     */
    public Object computationExpression(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)
        throws ExpressionException
    {
        return null;
    }

    /**
     * The answer of the rule's event key expression.
     */
    public boolean evaluationExpression(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)
        throws ExpressionException
    {
        return false;
    }

    /**
     * The value of the rule's object expression with the given index.
     */
    public Object executeObjectExpression(int expIndex, ACTLibrary act_intLib, IEvent act_event)
        throws ExpressionException
    {
        return null;
    }
}
