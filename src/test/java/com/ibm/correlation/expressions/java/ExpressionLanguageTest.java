package com.ibm.correlation.expressions.java;

import static com.ibm.correlation.expressions.java.Engine.list;
import static com.ibm.correlation.expressions.java.Engine.predicate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.correlation.ACTLibrary;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.IVariableInitializer;
import com.ibm.correlation.expressions.ActionFragment;
import com.ibm.correlation.expressions.ActionsOfResponse;
import com.ibm.correlation.expressions.ImportFragment;
import com.ibm.correlation.expressions.Variable;
import com.ibm.correlation.expressions.VariableFragment;
import com.ibm.correlation.rules.ResponseInfo;
import com.ibm.correlation.rules.RuleExpressions;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ExpressionLanguageTest
{
    @ParameterizedTest
    @ValueSource(strings = {"exec", "jdt", "sun"})
    void variableInitializerReturnsItsValue(String compiler) throws Exception
    {
        ExpressionLanguage language = Engine.language(compiler);
        Engine engine = new Engine();
        Variable variable = new Variable("limit");
        language.addVarInitializer(engine, variable, list(new ImportFragment(null, "java", "import java.util.List;", 3)),
            new VariableFragment("limit", "java", "return List.of(act_lib.getVariable(\"base\"), 2);", 4));

        assertEquals(1, language.compile());

        assertSame(variable, engine.ids.get(0));
        ACTLibrary library = new ACTLibrary("rules.r1");
        library.setVariable("base", 1);
        assertEquals(java.util.List.of(1, 2), ((IVariableInitializer) engine.loaded.get(0)).initialize(library));
    }

    @ParameterizedTest
    @ValueSource(strings = {"exec", "jdt", "sun"})
    void ruleEvaluatesItsPredicateAndRunsItsResponse(String compiler) throws Exception
    {
        ExpressionLanguage language = Engine.language(compiler);
        Engine engine = new Engine();
        engine.addRule(language, "rules.r1", list(),
            list(new VariableFragment("count", "java", "return 3;", 5)),
            list(predicate("return ((Integer) act_lib.getVariable(\"count\")) > 2;")),
            list(new ActionsOfResponse(ResponseInfo.ON_DETECTION,
                list(new ActionFragment(null, "java", "act_lib.setVariable(\"seen\", act_event);", 7)))));

        assertEquals(1, language.compile());

        RuleExpressions expressions = (RuleExpressions) engine.loaded.get(0);
        ACTLibrary library = new ACTLibrary("rules.r1");
        IEvent event = new IEvent() {};
        library.setVariable("count", 1);
        assertFalse(expressions.evaluatePredicate(library, null, event));
        expressions.initializeVariables(library);
        assertTrue(expressions.evaluatePredicate(library, null, event));
        expressions.onDetection(library, null, event);
        assertSame(event, library.getVariable("seen"));
    }
}
