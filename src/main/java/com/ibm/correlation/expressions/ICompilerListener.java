package com.ibm.correlation.expressions;

import com.ibm.correlation.ACTException;
import com.ibm.correlation.IVariableInitializer;
import com.ibm.correlation.rules.RuleExpressions;

/**
 * Receives the compiled expressions. Each method answers whether it took the instance.
 */
public interface ICompilerListener
{
    boolean expressionLoaded(Object id, IVariableInitializer initializer) throws ACTException;

    boolean expressionLoaded(Object id, RuleExpressions expressions) throws ACTException;
}
