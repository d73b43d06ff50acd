/*
 * Helps the tests create fragments, rules and languages, and acts as the listener that compile
 * notifies. Each callback appends the id to ids and the handed object to loaded, in call order,
 * and returns accept, which a test can set to false to refuse. logged attaches a handler to the
 * compilation-errors logger for the length of one body and returns what it received.
 */
package com.ibm.correlation.expressions.java;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.IVariableInitializer;
import com.ibm.correlation.expressions.CodeFragment;
import com.ibm.correlation.expressions.ICompilerListener;
import com.ibm.correlation.expressions.PredicateFragment;
import com.ibm.correlation.rules.AbstractRule;
import com.ibm.correlation.rules.RuleExpressions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.function.Executable;

/**
 * Plays the engine's part in the tests: creates the language and keeps what it hands over.
 */
class Engine implements ICompilerListener
{
    /**
     * loaded and ids grow together, so index i in both lists belongs to the same callback.
     */
    final List loaded = new ArrayList();
    final List ids = new ArrayList();
    /**
     * Returned from every callback. When it is false, compile fails the batch, as
     * ExpressionLanguageTest checks.
     */
    boolean accept = true;

    /**
     * Reads arguments as key-value pairs, keys at even indexes. An odd count makes the last key
     * read past the end of the array.
     */
    static Properties properties(String... keysAndValues)
    {
        Properties props = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2)
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        return props;
    }

    /**
     * For example, language("exec", SourceCompilerExec.JAVACPATH_PROPERTY, path) gives properties
     * that hold only the javac path.
     */
    static ExpressionLanguage language(String compiler, String... properties) throws Exception
    {
        Properties props = properties(properties);
        // exec is the default, so it is left unset.
        if (!compiler.equals("exec"))
            props.setProperty(ExpressionLanguage.INVOKEJAVAC_PROPERTY, compiler);
        return new ExpressionLanguage(new ACTContext(), props);
    }

    /**
     * The generated source file of the class with the given name.
     */
    static File sourceOf(String className)
    {
        // Drops the package, so "a.b.Rule1" becomes Rule1.java in the temporary directory.
        return new File(System.getProperty("java.io.tmpdir"), className.substring(className.lastIndexOf('.') + 1) + ".java");
    }

    static ArrayList list(Object... items)
    {
        // Copies into a new ArrayList, which can grow, unlike the fixed-size list from
        // Arrays.asList. The raw type matches the raw ArrayList parameters it is passed to.
        return new ArrayList(Arrays.asList(items));
    }

    static PredicateFragment predicate(String code)
    {
        return new PredicateFragment(null, "java", code, 1);
    }

    static AbstractRule rule(String nodeName)
    {
        // An anonymous subclass that overrides nothing and carries only the node name.
        return new AbstractRule(nodeName) {};
    }

    /**
     * Adds a rule that has no life-cycle conditions, keys or object expressions.
     */
    void addRule(ExpressionLanguage language, String nodeName, ArrayList imports, ArrayList varInits,
        ArrayList predicates, ArrayList responses) throws Exception
    {
        // One null-code fragment fills both the computation and event-key slots, four null-code
        // predicates fill the activation and deactivation slots, and the empty final list gives no
        // object expressions.
        CodeFragment none = new CodeFragment(null, "java", null, 0);
        language.addRuleExpressions(this, rule(nodeName), imports, varInits, predicates, responses,
            predicate(null), predicate(null), predicate(null), predicate(null), none, none, list());
    }

    /**
     * The records that the compilation-errors logger receives while the body runs.
     */
    static List logged(Executable body) throws Throwable
    {
        List records = new ArrayList();
        Logger logger = Logger.getLogger("com.ibm.correlation.rulesetCompilationErrors");
        // Keeps records in publish order. flush and close have nothing to release.
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                records.add(record);
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        logger.addHandler(handler);
        try
        {
            body.execute();
        }
        finally
        {
            // Removed in finally, so the handler stops collecting even when the body throws.
            logger.removeHandler(handler);
        }
        return records;
    }

    public boolean expressionLoaded(Object id, IVariableInitializer initializer)
    {
        // Both overloads record the same way, so ids and loaded stay aligned whichever kind is
        // loaded.
        ids.add(id);
        loaded.add(initializer);
        return accept;
    }

    public boolean expressionLoaded(Object id, RuleExpressions expressions)
    {
        ids.add(id);
        loaded.add(expressions);
        return accept;
    }
}
