/*
 * Checks how failures to compile generated Java are reported. Each test adds fragments with known
 * rules-file line numbers to a language made by Engine.language, calls compile, and inspects the
 * CompileExpressionException it throws. expressionLines keeps only the entries that map an error
 * back to a fragment, and assertLine checks each one's rules-file line, line within the
 * expression, statement text and catalog-formatted text. Other tests cover errors in generated
 * code outside any fragment, the records sent to the compilation-errors logger, and compiler
 * output that cannot be parsed.
 */
package com.ibm.correlation.expressions.java;

import static com.ibm.correlation.expressions.java.Engine.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.correlation.ACTException;
import com.ibm.correlation.expressions.CompileExpressionException;
import com.ibm.correlation.expressions.CompileExpressionException.ExpressionLineInfo;
import com.ibm.correlation.expressions.CompileExpressionException.InternalLineInfo;
import com.ibm.correlation.expressions.CompileExpressionException.LineInfo;
import com.ibm.correlation.expressions.ImportFragment;
import com.ibm.correlation.expressions.PredicateFragment;
import com.ibm.correlation.expressions.Variable;
import com.ibm.correlation.expressions.VariableFragment;
import com.ibm.correlation.messages.Catalog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CompileErrorsTest
{
    /**
     * Drops entries of other kinds, such as InternalLineInfo, so tests can index fragment errors
     * in the order getLineInfo returns them.
     */
    private static List expressionLines(CompileExpressionException e)
    {
        List lines = new ArrayList();
        for (LineInfo info : e.getLineInfo())
            if (info instanceof ExpressionLineInfo)
                lines.add(info);
        return lines;
    }

    /**
     * entry is an Object because the list is raw; the cast fails if a non-expression entry gets
     * through.
     */
    private static void assertLine(Object entry, int xmlLine, int expressionLine, String statement)
    {
        ExpressionLineInfo info = (ExpressionLineInfo) entry;
        assertEquals(xmlLine, info.getLineNumberXML());
        assertEquals(expressionLine, info.getLineNumberExpression());
        assertEquals(statement, info.getSourceStatement());
        // toString must equal EXPRESSION_LINE_INFO filled with the rules-file line, the expression
        // line, the statement and the message, in that order.
        assertEquals(Catalog.getMessage("EXPRESSION_LINE_INFO",
            new Object[] {xmlLine, expressionLine, statement, info.getMessage()}), info.toString());
    }

    /**
     * The same mapping is expected from each of the three compiler back ends.
     */
    @ParameterizedTest
    @ValueSource(strings = {"exec", "jdt", "sun"})
    void errorsPointAtTheExpressionAndTheRulesFileLine(String compiler) throws Exception
    {
        ExpressionLanguage language = Engine.language(compiler);
        Engine engine = new Engine();
        engine.addRule(language, "rules.r1", list(), list(),
            list(new PredicateFragment(null, "java", "int limit = 3;\nreturn limit + 1;", 40)), list());
        language.addVarInitializer(engine, new Variable("v"), list(),
            new VariableFragment("v", "java", "return unknownThing;", 50));

        CompileExpressionException e = assertThrows(CompileExpressionException.class, language::compile);

        List lines = expressionLines(e);
        // Only one error per failing fragment is expected; the valid first line of the predicate
        // produces none.
        assertEquals(2, lines.size());
        assertLine(lines.get(0), 41, 2, "return limit + 1;");
        // The wording differs between compilers, so either word is accepted, ignoring case.
        assertTrue(((LineInfo) lines.get(0)).getMessage().matches("(?i).*(incompatible|mismatch).*"));
        assertLine(lines.get(1), 50, 1, "return unknownThing;");
        // The expected text is the COMPILE_EXPRESSION_FAILED message followed by every LineInfo on
        // its own line, internal ones included, and it ends with a newline.
        StringBuilder text = new StringBuilder(Catalog.getMessage("COMPILE_EXPRESSION_FAILED"));
        for (LineInfo info : e.getLineInfo())
            text.append('\n').append(info);
        assertEquals(CompileExpressionException.class.getName() + ": " + text + "\n", e.toString());
    }

    @Test
    void everyProblemOfTheEclipseCompilerIsReported() throws Exception
    {
        // Both statements are wrong, so the Eclipse compiler must report each problem instead of
        // stopping at the first.
        ExpressionLanguage language = Engine.language("jdt");
        language.addVarInitializer(new Engine(), new Variable("v"), list(),
            new VariableFragment("v", "java", "int a = \"x\";\nreturn b - 1;", 7));

        CompileExpressionException e = assertThrows(CompileExpressionException.class, language::compile);

        List lines = expressionLines(e);
        assertEquals(2, lines.size());
        // The first statement maps to 7 + (1 - 1) = 7 and the second to 7 + (2 - 1) = 8.
        assertLine(lines.get(0), 7, 1, "int a = \"x\";");
        assertLine(lines.get(1), 8, 2, "return b - 1;");
    }

    @Test
    void importAndGeneratedCodeErrorsAreMappedAndLogged() throws Throwable
    {
        ExpressionLanguage language = Engine.language("exec");
        // Two initializers of one variable give two methods of the same name in generated code.
        new Engine().addRule(language, "rules.r2",
            list(new ImportFragment(null, "java", "import java.util.Nothing;", 30)),
            list(new VariableFragment("x", "java", "return 1;", 31), new VariableFragment("x", "java", "return 2;", 32)),
            list(), list());
        // A one-element array lets the lambda hand out the exception, because a captured local
        // must be effectively final.
        CompileExpressionException[] thrown = new CompileExpressionException[1];

        // Collects what the compilation-errors logger receives while compile fails.
        List records = Engine.logged(
            () -> thrown[0] = assertThrows(CompileExpressionException.class, language::compile));

        CompileExpressionException e = thrown[0];
        List lines = expressionLines(e);
        // Only the bad import maps to a fragment. The duplicate method appears as an
        // InternalLineInfo whose message says "already defined".
        assertEquals(1, lines.size());
        assertLine(lines.get(0), 30, 1, "import java.util.Nothing;");
        assertTrue(List.of(e.getLineInfo()).stream().anyMatch(
            info -> info instanceof InternalLineInfo && info.getMessage().contains("already defined")));
        // The first record is the generated source at INFO. CREATED_JAVA_FILE with an empty insert
        // gives the prefix to check.
        LogRecord source = (LogRecord) records.get(0);
        assertEquals(Level.INFO, source.getLevel());
        assertTrue(source.getMessage().startsWith(Catalog.getMessage("CREATED_JAVA_FILE", "")));
        assertTrue(source.getMessage().contains("import java.util.Nothing;"));
        // The last record is SEVERE, and its message is the whole exception text.
        LogRecord error = (LogRecord) records.get(records.size() - 1);
        assertEquals(Level.SEVERE, error.getLevel());
        assertEquals(e.toString(), error.getMessage());
    }

    @Test
    void unreadableCompilerOutputFailsWithThatOutput(@TempDir Path dir) throws Exception
    {
        // A shell script stands in for javac. It writes one error line whose line-number field is
        // not a number, then exits with 1.
        Path javac = dir.resolve("javac");
        Files.writeString(javac, "#!/bin/sh\necho 'Rule.java:x: garbled' >&2\nexit 1\n");
        javac.toFile().setExecutable(true);
        // JAVACPATH_PROPERTY points the exec compiler at the script instead of a real javac.
        ExpressionLanguage language = Engine.language("exec", SourceCompilerExec.JAVACPATH_PROPERTY, javac.toString());
        language.addVarInitializer(new Engine(), new Variable("v"), list(), new VariableFragment("v", "java", "return 1;", 1));

        ACTException e = assertThrows(ACTException.class, language::compile);

        // The failure carries the script's raw output, including the newline that echo adds.
        assertEquals(Catalog.getMessage("CANNOT_PARSE_JAVAC_ERRORS", "Rule.java:x: garbled\n"), e.getMessage());
    }
}
