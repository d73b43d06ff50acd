package com.ibm.correlation.expressions;

import com.ibm.correlation.ACTException;

import java.util.ArrayList;
import java.util.Properties;

/**
 * An expression language of the engine. Fragments are added one initializer or one rule at a
 * time; compile() compiles all that were added and hands each result to its listener.
 */
public interface IExpressionLanguage
{
    Class forName(String name, boolean initialize) throws ClassNotFoundException;

    void setCompilationProperties(Properties props) throws ACTException;

    /**
     * @param imports ImportFragments
     */
    void addVarInitializer(ICompilerListener listener, Object id, ArrayList imports, VariableFragment varInit)
        throws ACTException;

    /**
     * @param imports ImportFragments
     * @param varInits VariableFragments of the variables that the rule initializes
     * @param predicates PredicateFragments, the rule's filtering predicates
     * @param responses ActionsOfResponse
     * @param objects CodeFragments of the object expressions
     */
    void addRuleExpressions(ICompilerListener listener, Object id,
        ArrayList imports,
        ArrayList varInits,
        ArrayList predicates,
        ArrayList responses,
        PredicateFragment activation,
        PredicateFragment deactivation,
        PredicateFragment groupActivation,
        PredicateFragment groupDeactivation,
        CodeFragment computation,
        CodeFragment eventKey,
        ArrayList objects) throws ACTException;

    /**
     * @return the number of items that were compiled
     */
    int compile() throws ACTException;
}
