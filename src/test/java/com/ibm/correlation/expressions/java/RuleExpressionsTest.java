/*
 * Runs each kind of generated rule method under the exec compiler and checks its result, the
 * LOCATION internal variable it leaves, and the ExpressionException it raises on failure. Actions
 * append to a shared "log" list in the library, so the final log shows both the order of responses
 * and the order of actions within each response. compile and assertFailure build a one-rule batch
 * named "rules.bad" and check the node name, location and catalog message of each failure.
 */
package com.ibm.correlation.expressions.java;

import static com.ibm.correlation.expressions.java.Engine.list;
import static com.ibm.correlation.expressions.java.Engine.predicate;
import static com.ibm.correlation.rules.ResponseInfo.ON_ACTIVATION;
import static com.ibm.correlation.rules.ResponseInfo.ON_DEACTIVATION;
import static com.ibm.correlation.rules.ResponseInfo.ON_DETECTION;
import static com.ibm.correlation.rules.ResponseInfo.ON_NEXT_EVENT;
import static com.ibm.correlation.rules.ResponseInfo.ON_TIME_OUT;
import static com.ibm.correlation.rules.ResponseInfo.ON_TIME_WINDOW_COMPLETE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.correlation.ACTLibrary;
import com.ibm.correlation.ExpressionException;
import com.ibm.correlation.IACTLibrary;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.expressions.ActionFragment;
import com.ibm.correlation.expressions.ActionsOfResponse;
import com.ibm.correlation.expressions.CodeFragment;
import com.ibm.correlation.expressions.ImportFragment;
import com.ibm.correlation.expressions.VariableFragment;
import com.ibm.correlation.messages.Catalog;
import com.ibm.correlation.rules.ResponseInfo;
import com.ibm.correlation.rules.RuleExpressions;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RuleExpressionsTest
{
    /**
     * toString gives "e", so logged entries read like "onDetection0:e".
     */
    private static final IEvent EVENT = new IEvent()
    {
        public String toString()
        {
            return "e";
        }
    };

    /**
     * An action that logs its name and, where its method has one, the event.
     */
    private static ActionFragment action(String label, ResponseInfo type, int nr)
    {
        // The time-out and time-window-complete methods are called without an event, so their
        // actions leave out act_event. For example, action(null, ON_DETECTION, 0) appends
        // "onDetection0:" + act_event.
        String event = (type == ON_TIME_OUT || type == ON_TIME_WINDOW_COMPLETE) ? "" : " + act_event";
        return new ActionFragment(label, "java",
            "((List) act_lib.getVariable(\"log\")).add(\"" + type + nr + ":\"" + event + ");", 10);
    }

    private static Object location(ACTLibrary library)
    {
        return library.getInternalVariable(IACTLibrary.LOCATION);
    }

    @Test
    void everyPartOfARuleRunsAsGenerated() throws Exception
    {
        ResponseInfo[] types = {ON_DETECTION, ON_NEXT_EVENT, ON_ACTIVATION, ON_DEACTIVATION, ON_TIME_OUT,
            ON_TIME_WINDOW_COMPLETE};
        ArrayList responses = list();
        // Each response gets an unlabelled action and one labelled "second", logged with numbers 0
        // and 1.
        for (ResponseInfo type : types)
            responses.add(new ActionsOfResponse(type, list(action(null, type, 0), action("second", type, 1))));
        ExpressionLanguage language = Engine.language("exec");
        Engine engine = new Engine();
        language.addRuleExpressions(engine, Engine.rule("rules.all"),
            list(new ImportFragment(null, "java", "import java.util.List;", 2)),
            list(new VariableFragment("a", "java", "return 2;", 3),
                new VariableFragment("b", "java", "return (Integer) act_lib.getVariable(\"a\") * 10;", 4)),
            list(predicate("return act_event != null;"), predicate(null), predicate("return false;")),
            responses,
            predicate("return true;"), predicate("return false;"),
            predicate("return act_event != null;"), predicate("return act_event == null;"),
            new CodeFragment("key", "java", "return \"k\" + act_lib.getVariable(\"a\");", 20),
            new CodeFragment("eventKey", "java", "return act_event != null;", 21),
            list(new CodeFragment("obj0", "java", "return act_lib.getVariable(\"b\");", 22),
                new CodeFragment("obj1", "java", null, 23)));
        assertEquals(1, language.compile());
        RuleExpressions rule = (RuleExpressions) engine.loaded.get(0);
        ACTLibrary library = new ACTLibrary("rules.all");
        List log = new ArrayList();
        library.setVariable("log", log);

        // a is set to 2 first, then b reads it, giving 2 * 10 = 20. So initializers run in order
        // and see earlier results.
        rule.initializeVariables(library);
        assertEquals(20, library.getVariable("b"));
        // LOCATION is left at the last initializer that ran.
        assertEquals("rules.all.b.variableInitializer", location(library));

        // The predicate with null code still counts, and evaluating it gives true.
        assertEquals(3, rule.getNrPredicates());
        assertTrue(rule.evaluatePredicate(0, library, null, EVENT));
        assertEquals("rules.all.filteringPredicate[0]", location(library));
        assertTrue(rule.evaluatePredicate(1, library, null, EVENT));
        assertFalse(rule.evaluatePredicate(2, library, null, EVENT));

        rule.onDetection(library, null, EVENT);
        rule.onNextEvent(library, null, EVENT);
        rule.onActivation(library, null, EVENT);
        rule.onDeactivation(library, null, EVENT);
        rule.onTimeOut(library, null);
        // After onTimeOut, LOCATION names the last action by its label.
        assertEquals("rules.all.onTimeOut[second]", location(library));
        rule.onTimeWindowComplete(library, null);
        assertEquals(List.of("onDetection0:e", "onDetection1:e", "onNextEvent0:e", "onNextEvent1:e",
            "onActivation0:e", "onActivation1:e", "onDeactivation0:e", "onDeactivation1:e",
            "onTimeOut0:", "onTimeOut1:", "onTimeWindowComplete0:", "onTimeWindowComplete1:"), log);

        assertTrue(rule.activateOnEvent(library, null, EVENT));
        assertEquals("rules.all.activateOnEvent", location(library));
        assertFalse(rule.deactivateOnEvent(library, null, EVENT));
        assertTrue(rule.groupingKeyActivateOnEvent(library, null, EVENT));
        assertFalse(rule.groupingKeyDeactivateOnEvent(library, null, EVENT));

        // The computation expression returns "k" + a, which is "k2".
        assertEquals("k2", rule.computationExpression(library, null, EVENT));
        assertEquals("rules.all.key", location(library));
        assertTrue(rule.evaluationExpression(library, null, EVENT));
        // obj0 returns b, which is 20. obj1 has null code and gives null.
        assertEquals(20, rule.executeObjectExpression(0, library, EVENT));
        assertEquals("rules.all.obj0", location(library));
        assertNull(rule.executeObjectExpression(1, library, EVENT));
    }

    /**
     * Compiles a rule with the given variable initializers, predicates, responses and object
     * expressions under exec.
     */
    private static RuleExpressions compile(ArrayList varInits, ArrayList predicates, ArrayList responses,
        ArrayList objects) throws Exception
    {
        // The return value of compile is ignored, and the first loaded item is taken as the rule.
        ExpressionLanguage language = Engine.language("exec");
        Engine engine = new Engine();
        CodeFragment none = new CodeFragment(null, "java", null, 0);
        language.addRuleExpressions(engine, Engine.rule("rules.bad"), list(), varInits, predicates, responses,
            predicate(null), predicate(null), predicate(null), predicate(null), none, none, objects);
        language.compile();
        return (RuleExpressions) engine.loaded.get(0);
    }

    private static void assertFailure(ExpressionException e, String msgId, Object[] inserts, String location)
    {
        assertEquals("rules.bad", e.getNodeName());
        assertEquals(location, e.getLocation());
        assertEquals(Catalog.getMessage(msgId, inserts), e.getMessage());
    }

    @Test
    void failingPartsThrowExpressionExceptionWithTheirLocation() throws Exception
    {
        // The middle action throws, so only the first action's effect should remain.
        ActionsOfResponse actions = new ActionsOfResponse(ON_DETECTION, list(
            new ActionFragment("first", "java", "act_lib.setVariable(\"ran\", \"first\");", 1),
            new ActionFragment("fails", "java", "throw new IllegalStateException(\"no\");", 2),
            new ActionFragment("third", "java", "act_lib.setVariable(\"ran\", \"third\");", 3)));
        RuleExpressions rule = compile(
            list(new VariableFragment("x", "java", "return Integer.parseInt(\"x\");", 1)),
            list(predicate("return true;"), predicate("return true;")),
            list(actions),
            list(new CodeFragment("obj0", "java", "return null;", 1)));
        ACTLibrary library = new ACTLibrary("rules.bad");

        // parseInt("x") fails, and its NumberFormatException becomes the cause.
        ExpressionException e = assertThrows(ExpressionException.class, () -> rule.initializeVariables(library));
        assertFailure(e, "EXPRESSION_FAILED", new Object[] {"rules.bad.x.variableInitializer"},
            "rules.bad.x.variableInitializer");
        assertTrue(e.getCause() instanceof NumberFormatException);

        e = assertThrows(ExpressionException.class, () -> rule.onDetection(library, null, EVENT));
        assertFailure(e, "EXPRESSION_FAILED", new Object[] {"rules.bad.onDetection[fails]"},
            "rules.bad.onDetection[fails]");
        assertEquals("no", e.getCause().getMessage());
        // "first" remains because the third action never runs after the second one throws.
        assertEquals("first", library.getVariable("ran"));

        String predicates = "rules.bad.filteringPredicate";
        // The form without an index fails here, where the rule has two predicates, and reports
        // BAD_PREDICATE_EXPRESSION.
        e = assertThrows(ExpressionException.class, () -> rule.evaluatePredicate(library, null, EVENT));
        assertFailure(e, "BAD_PREDICATE_EXPRESSION", new Object[] {predicates}, predicates);
        // Index 2 is out of range for predicates 0 and 1.
        e = assertThrows(ExpressionException.class, () -> rule.evaluatePredicate(2, library, null, EVENT));
        assertFailure(e, "BAD_PRED_EXPRESSION_INDEX", new Object[] {predicates, 2}, predicates);

        String objects = "rules.bad.groupingKeyComputedValue";
        // An index of -1, with a single object expression, fails with BAD_OBJ_EXPRESSION_INDEX
        // under the location groupingKeyComputedValue.
        e = assertThrows(ExpressionException.class, () -> rule.executeObjectExpression(-1, library, EVENT));
        assertFailure(e, "BAD_OBJ_EXPRESSION_INDEX", new Object[] {objects, -1}, objects);
    }
}
