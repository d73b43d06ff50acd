/*
 * Covers successful compiles under each compiler, the rule that fragments must be in Java, and the
 * case where the listener refuses what it is given. Each test adds fragments, calls compile, and
 * then runs the generated code through what the Engine recorded, using an ACTLibrary for
 * variables. The tests expect compile to return 1 when one item was pending and 0 when nothing is
 * left to compile.
 */
package com.ibm.correlation.expressions.java;

import static com.ibm.correlation.expressions.java.Engine.list;
import static com.ibm.correlation.expressions.java.Engine.predicate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.correlation.ACTException;
import com.ibm.correlation.ACTLibrary;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.IVariableInitializer;
import com.ibm.correlation.expressions.ActionFragment;
import com.ibm.correlation.expressions.ActionsOfResponse;
import com.ibm.correlation.expressions.CodeFragment;
import com.ibm.correlation.expressions.ExpressionCompilerException;
import com.ibm.correlation.expressions.ImportFragment;
import com.ibm.correlation.expressions.PredicateFragment;
import com.ibm.correlation.expressions.Variable;
import com.ibm.correlation.expressions.VariableFragment;
import com.ibm.correlation.messages.Catalog;
import com.ibm.correlation.rules.ResponseInfo;
import com.ibm.correlation.rules.RuleExpressions;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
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
        // The import fragment makes List usable in the initializer, and act_lib is the library
        // passed to initialize.
        language.addVarInitializer(engine, variable, list(new ImportFragment(null, "java", "import java.util.List;", 3)),
            new VariableFragment("limit", "java", "return List.of(act_lib.getVariable(\"base\"), 2);", 4));

        assertEquals(1, language.compile());

        // The listener receives the Variable object itself as the id.
        assertSame(variable, engine.ids.get(0));
        ACTLibrary library = new ACTLibrary("rules.r1");
        library.setVariable("base", 1);
        // With base set to 1, the initializer builds List.of(1, 2).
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
        // count starts at 1, so the predicate is false. initializeVariables then runs "return 3;",
        // so count is 3 > 2 and the predicate becomes true.
        assertFalse(expressions.evaluatePredicate(library, null, event));
        expressions.initializeVariables(library);
        assertTrue(expressions.evaluatePredicate(library, null, event));
        expressions.onDetection(library, null, event);
        // The action stores act_event under "seen", so the very event passed to onDetection must
        // come back.
        assertSame(event, library.getVariable("seen"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"import", "varInit", "predicate", "predicates", "action", "activation", "deactivation",
        "groupActivation", "groupDeactivation", "computation", "eventKey", "object"})
    void fragmentInAnotherLanguageIsRefusedButAnImportIsSkipped(String part) throws Throwable
    {
        // Only the part named by the parameter is given in "js"; every other part is Java.
        Function<String, String> lang = name -> name.equals(part) ? "js" : "java";
        Function<String, PredicateFragment> condition =
            name -> new PredicateFragment(name, lang.apply(name), "return true;", 1);
        // With "predicates", a second predicate is added, so the language check is shown to cover
        // later list elements as well as the first.
        ArrayList predicates = part.equals("predicates")
            ? list(condition.apply("predicate"), condition.apply("predicates")) : list(condition.apply("predicate"));
        ExpressionLanguage language = Engine.language("exec");
        // Wrapping the add in an Executable lets one branch run it and the other assert that it
        // throws.
        Executable add = () -> language.addRuleExpressions(new Engine(), Engine.rule("rules.js"),
            list(new ImportFragment(null, lang.apply("import"), "this is no Java", 1)),
            list(new VariableFragment("v", lang.apply("varInit"), "return 1;", 1)),
            predicates,
            list(new ActionsOfResponse(ResponseInfo.ON_DETECTION, list(new ActionFragment(null, lang.apply("action"), "", 1)))),
            condition.apply("activation"), condition.apply("deactivation"),
            condition.apply("groupActivation"), condition.apply("groupDeactivation"),
            condition.apply("computation"), new CodeFragment("eventKey", lang.apply("eventKey"), "return true;", 1),
            list(new CodeFragment("object", lang.apply("object"), "return null;", 1)));
        // An import in another language is skipped: its text "this is no Java" never reaches the
        // compiler, yet compile still succeeds with 1.
        if (part.equals("import"))
        {
            add.execute();
            assertEquals(1, language.compile());
        }
        else
        {
            // Any other part in "js" is refused with NO_SUCH_EXPRESSION_LANGUAGE, and nothing is
            // left pending, so compile returns 0.
            ExpressionCompilerException e = assertThrows(ExpressionCompilerException.class, add);
            assertEquals(Catalog.getMessage("NO_SUCH_EXPRESSION_LANGUAGE", "js"), e.getMessage());
            assertEquals(0, language.compile());
        }
    }

    @Test
    void refusedInstanceFailsTheBatchAndItsClassFilesAreDeleted() throws Exception
    {
        // The generated source is kept, so the test can find it after the failure.
        ExpressionLanguage language = Engine.language("exec", ExpressionLanguage.DELETEJAVAFILES_PROPERTY, "false");
        Engine engine = new Engine();
        engine.accept = false;
        engine.addRule(language, "rules.refused", list(), list(), list(predicate("return true;")), list());

        ACTException e = assertThrows(ACTException.class, language::compile);

        // Takes the class name from the message: the token between " class " and the next space.
        String className = e.getMessage().replaceAll(".* class (\\S+) .*", "$1");
        assertEquals(Catalog.getMessage("CANNOT_ASSIGN_JAVA_EXPRESSION", new Object[] {className, "rules.refused"}),
            e.getMessage());
        File source = Engine.sourceOf(className);
        // delete returns true only if the kept source exists, while the compiled class file must
        // already be gone.
        assertTrue(source.delete());
        assertFalse(new File(SourceCompiler.getClassFilename(source)).exists());
        // The failed batch is not compiled again.
        assertEquals(0, language.compile());
    }
}
