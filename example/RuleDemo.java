// Plays the engine's part: hands the fragments of one rule and of one variable initializer to the
// Java expression language, compiles them and calls what comes back.
// Run it from the project's root after `mvn -q -DskipTests package`:
//   java -cp target/classes example/RuleDemo.java

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.ACTLibrary;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.IVariableInitializer;
import com.ibm.correlation.expressions.ActionFragment;
import com.ibm.correlation.expressions.ActionsOfResponse;
import com.ibm.correlation.expressions.CodeFragment;
import com.ibm.correlation.expressions.ICompilerListener;
import com.ibm.correlation.expressions.ImportFragment;
import com.ibm.correlation.expressions.PredicateFragment;
import com.ibm.correlation.expressions.Variable;
import com.ibm.correlation.expressions.VariableFragment;
import com.ibm.correlation.expressions.java.ExpressionLanguage;
import com.ibm.correlation.rules.AbstractRule;
import com.ibm.correlation.rules.ResponseInfo;
import com.ibm.correlation.rules.RuleExpressions;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stands in for the engine by building one rule and one variable initializer, compiling them, then
 * running them against a library and two events.
 */
public class RuleDemo
{
    /**
     * The raw lists are what the fragment methods take, and adding to them gives unchecked
     * warnings.
     */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception
    {
        // Built with a context that supplies java.util.logging loggers and with no compilation
        // properties.
        ExpressionLanguage language = new ExpressionLanguage(new ACTContext(), new Properties());

        // The listener keeps what the language hands it, as the engine would.
        List loaded = new ArrayList();
        // Both overloads add to loaded, and ArrayList.add always answers true, so each instance is
        // taken. The casts at 74 and 75 assume the rule's expressions arrive before the
        // initializer.
        ICompilerListener listener = new ICompilerListener()
        {
            public boolean expressionLoaded(Object id, IVariableInitializer initializer)
            {
                return loaded.add(initializer);
            }

            public boolean expressionLoaded(Object id, RuleExpressions expressions)
            {
                return loaded.add(expressions);
            }
        };

        // A rule, as written in the rules file from line 10 on.
        ArrayList imports = new ArrayList(List.of(new ImportFragment(null, "java", "import java.util.Locale;", 10)));
        // initializeVariables sets threshold to 3.
        ArrayList varInits = new ArrayList(List.of(
            new VariableFragment("threshold", "java", "return Integer.valueOf(3);", 12)));
        // act_event is the parameter name in evaluatePredicate; this is true when the event's text
        // contains "ERROR".
        ArrayList predicates = new ArrayList(List.of(new PredicateFragment(null, "java",
            "return act_event.toString().contains(\"ERROR\");", 14)));
        // For the error event this sets alert to "SEEN: ERROR DISK 99% FULL (threshold 3)". Only
        // the part in parentheses is upper-cased, and Locale resolves through the import above.
        ArrayList actions = new ArrayList(List.of(new ActionFragment("notify", "java",
            "act_lib.setVariable(\"alert\", (\"seen: \" + act_event).toUpperCase(Locale.ROOT)\n"
            + "    + \" (threshold \" + act_lib.getVariable(\"threshold\") + \")\");", 16)));
        // With only an ON_DETECTION response, the generated class overrides onDetection; the other
        // response methods keep their empty base bodies.
        ArrayList responses = new ArrayList(List.of(new ActionsOfResponse(ResponseInfo.ON_DETECTION, actions)));
        // Null code means no code, so activation, deactivation and both grouping-key predicates
        // keep the base answer of false.
        PredicateFragment none = new PredicateFragment(null, "java", null, 0);
        // With no code, computationExpression keeps answering null and evaluationExpression false.
        CodeFragment noCode = new CodeFragment(null, "java", null, 0);
        // AbstractRule is abstract, hence the empty anonymous subclass; its node name matches the
        // library path at 72.
        AbstractRule rule = new AbstractRule("rules.demo") {};
        language.addRuleExpressions(listener, rule, imports, varInits, predicates, responses,
            none, none, none, none, noCode, noCode, new ArrayList());

        // A variable of the rules file with an initializer of its own, at line 20.
        language.addVarInitializer(listener, new Variable("greeting"), new ArrayList(),
            new VariableFragment("greeting", "java", "return \"hello from \" + act_lib.getVariable(\"site\");", 20));

        // compile answers the count of items compiled, here 2: the rule and the initializer.
        System.out.println("compiled: " + language.compile());

        ACTLibrary library = new ACTLibrary("rules.demo");
        // Must be set before 76, or the greeting reads "hello from null".
        library.setVariable("site", "Boeblingen");
        RuleExpressions expressions = (RuleExpressions) loaded.get(0);
        IVariableInitializer greeting = (IVariableInitializer) loaded.get(1);
        System.out.println("greeting = " + greeting.initialize(library));

        // Must run before 84, or the action's text ends in "(threshold null)".
        expressions.initializeVariables(library);
        System.out.println("threshold = " + library.getVariable("threshold"));
        IEvent info = new DemoEvent("INFO disk 70% full");
        IEvent error = new DemoEvent("ERROR disk 99% full");
        // The predicate reads only act_event, so a null event list will do; INFO gives false and
        // ERROR gives true.
        System.out.println("predicate(" + info + ") = " + expressions.evaluatePredicate(library, null, info));
        System.out.println("predicate(" + error + ") = " + expressions.evaluatePredicate(library, null, error));
        expressions.onDetection(library, null, error);
        System.out.println("action set alert = " + library.getVariable("alert"));
        // Reads act.location, which IACTLibrary names as the location of the expression part that
        // runs.
        System.out.println("last location = " + library.getInternalVariable(ACTLibrary.LOCATION));
    }

    /**
     * IEvent declares no methods, so toString is all that the predicate and the action read.
     */
    static class DemoEvent implements IEvent
    {
        private final String text;

        DemoEvent(String text)
        {
            this.text = text;
        }

        public String toString()
        {
            return text;
        }
    }
}
