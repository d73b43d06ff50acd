/*
 * Checks how the compilation properties steer ExpressionLanguage, mostly for each of the compiler
 * choices exec, jdt and sun. The properties covered are the class path, keeping generated sources,
 * compiler parameters, the javac path and the logging of warnings. Engine builds the languages and
 * property sets and is the listener that collects the loaded instances. Each test adds
 * one-variable initializers through addInitializer and then calls compile. Some tests reuse one
 * language across rounds, so a later setCompilationProperties is checked against what earlier
 * settings left in place.
 */
package com.ibm.correlation.expressions.java;

import static com.ibm.correlation.expressions.java.Engine.list;
import static com.ibm.correlation.expressions.java.Engine.properties;
import static com.ibm.correlation.expressions.java.ExpressionLanguage.CLASSPATH_PROPERTY;
import static com.ibm.correlation.expressions.java.ExpressionLanguage.DELETEJAVAFILES_PROPERTY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.correlation.expressions.CompileExpressionException;
import com.ibm.correlation.expressions.ImportFragment;
import com.ibm.correlation.expressions.Variable;
import com.ibm.correlation.expressions.VariableFragment;
import com.ibm.correlation.messages.Catalog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.LogRecord;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CompilationPropertiesTest
{
    /**
     * Compiles class ext.name into its own directory below dir and returns that directory.
     */
    private static String classDirectory(Path dir, String name) throws IOException
    {
        // Each class gets its own directory, so adding one directory to a class path makes only
        // that class visible.
        Path classes = Files.createDirectories(dir.resolve(name));
        Path source = Files.writeString(dir.resolve(name + ".java"), "package ext; public class " + name + " {}");
        // Null streams let the compiler use the standard console streams; its return code is
        // ignored, and -d puts the class at classes/ext/Name.class.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString());
        return classes.toString();
    }

    private static void addInitializer(ExpressionLanguage language, Engine engine, String imported, String code)
        throws Exception
    {
        // A null import adds no imports; otherwise one import statement is added. The fragment's
        // code starts one line after the import, and the Engine is the listener.
        language.addVarInitializer(engine, new Variable("v"),
            imported == null ? list() : list(new ImportFragment(null, "java", "import " + imported + ";", 1)),
            new VariableFragment("v", "java", code, 2));
    }

    @ParameterizedTest
    @ValueSource(strings = {"exec", "jdt", "sun"})
    void fragmentsCompileAgainstTheConfiguredClassPathAndForNameFindsItsClasses(String compiler, @TempDir Path dir)
        throws Exception
    {
        String first = classDirectory(dir, "First");
        String second = classDirectory(dir, "Second");
        String third = classDirectory(dir, "Third");
        // With no class path setting, the import of ext.First cannot be resolved, so compile must
        // throw.
        ExpressionLanguage plain = Engine.language(compiler);
        addInitializer(plain, new Engine(), "ext.First", "return First.class.getName();");
        assertThrows(CompileExpressionException.class, plain::compile);

        // The system property is set only while the language is built and cleared in finally, so
        // the compile at 1141 proves that its value (Third) was read at construction, alongside
        // First from the properties.
        System.setProperty(CLASSPATH_PROPERTY, third);
        ExpressionLanguage language;
        try
        {
            language = Engine.language(compiler, CLASSPATH_PROPERTY, first);
        }
        finally
        {
            System.clearProperty(CLASSPATH_PROPERTY);
        }
        addInitializer(language, new Engine(), "ext.First", "return First.class.getName();");
        addInitializer(language, new Engine(), "ext.Third", "return Third.class.getName();");
        assertEquals(2, language.compile());
        // forName looks through the configured class path; Second was never configured, so it is
        // not found.
        assertEquals("ext.First", language.forName("ext.First", true).getName());
        assertThrows(ClassNotFoundException.class, () -> language.forName("ext.Second", false));

        // After this call Second is found at once, without a compile, and First still compiles
        // below, so the earlier class path entry stays.
        language.setCompilationProperties(properties(CLASSPATH_PROPERTY, second));
        assertEquals("ext.Second", language.forName("ext.Second", false).getName());
        addInitializer(language, new Engine(), "ext.First", "return First.class.getName();");
        addInitializer(language, new Engine(), "ext.Second", "return Second.class.getName();");
        assertEquals(2, language.compile());
    }

    @Test
    void generatedSourcesAreKeptOnlyWhenAskedAndClassFilesNever() throws Exception
    {
        // Sources are kept while the delete property is "false".
        ExpressionLanguage language = Engine.language("exec", DELETEJAVAFILES_PROPERTY, "false");
        Engine engine = new Engine();
        addInitializer(language, engine, null, "return 1;");
        language.compile();
        // A later setCompilationProperties keeps what it does not name.
        language.setCompilationProperties(properties());
        addInitializer(language, engine, null, "return 2;");
        language.compile();
        language.setCompilationProperties(properties(DELETEJAVAFILES_PROPERTY, "yes"));
        addInitializer(language, engine, null, "return 3;");
        language.compile();

        for (int i = 0; i < 3; i++)
        {
            // engine.loaded holds the instances in compile order, and sourceOf maps each generated
            // class to its source file.
            File source = Engine.sourceOf(engine.loaded.get(i).getClass().getName());
            // delete answers true only if the file still existed: the first two sources were kept
            // and the third, compiled under "yes", was not. The delete also removes the kept
            // files.
            assertEquals(i < 2, source.delete());
            // No class file is ever left beside a source, whatever the delete setting.
            assertFalse(new File(SourceCompiler.getClassFilename(source)).exists());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"exec", "jdt", "sun"})
    void compilerParametersAreSplitAtWhiteSpace(String compiler) throws Exception
    {
        // Leading, trailing and doubled spaces must not yield empty arguments, or this compile
        // would fail.
        ExpressionLanguage language = Engine.language(compiler, SourceCompiler.JAVACPARMS_PROPERTY, " -g  -nowarn ");
        addInitializer(language, new Engine(), null, "return 1;");
        assertEquals(1, language.compile());

        // An unknown flag makes compile fail, which proves that the parameters reach the compiler.
        language.setCompilationProperties(properties(SourceCompiler.JAVACPARMS_PROPERTY, "-g -nosuchflag"));
        addInitializer(language, new Engine(), null, "return 1;");
        assertThrows(CompileExpressionException.class, language::compile);
    }

    @Test
    void javacPathPointsExecAtAnotherJavac(@TempDir Path dir) throws Exception
    {
        Path calls = dir.resolve("calls");
        // A shell script that appends its arguments to the calls file, then runs the javac of the
        // running JDK with them.
        Path javac = Files.writeString(dir.resolve("javac"), "#!/bin/sh\necho \"$@\" >> " + calls + "\nexec "
            + System.getProperty("java.home") + "/bin/javac \"$@\"\n");
        javac.toFile().setExecutable(true);
        ExpressionLanguage language = Engine.language("exec", SourceCompilerExec.JAVACPATH_PROPERTY, javac.toString());
        addInitializer(language, new Engine(), null, "return 1;");
        assertEquals(1, language.compile());
        List<String> lines = Files.readAllLines(calls);
        // The first call is a -help probe made when the language is built; the second is the real
        // compile, which starts with -classpath.
        assertEquals("-help", lines.get(0));
        assertTrue(lines.get(1).startsWith("-classpath "));

        // A javac path that does not exist fails while the language is built, not later at
        // compile.
        assertThrows(IOException.class,
            () -> Engine.language("exec", SourceCompilerExec.JAVACPATH_PROPERTY, dir.resolve("none").toString()));
    }

    @Test
    void compilerWarningsAreLoggedOnlyWhileLogWarningsIsTrue() throws Throwable
    {
        // One language serves all three rounds, so each setting stays in force for the next round.
        ExpressionLanguage language = Engine.language("jdt");
        // Per the assertion below: unset logs warnings, "yes" stops them and "true" logs them
        // again.
        for (String logWarnings : new String[] {null, "yes", "true"})
        {
            if (logWarnings != null)
                language.setCompilationProperties(properties(SourceCompiler.LOGWARNINGS_PROPERTY, logWarnings));
            // The Eclipse compiler warns of an unused local only in a method without errors.
            addInitializer(language, new Engine(), null, "int unused = 1;\nreturn null;");
            // This fragment fails to compile, so compile throws, while the first one only draws a
            // warning.
            addInitializer(language, new Engine(), null, "return missing;");
            List records = Engine.logged(() -> assertThrows(CompileExpressionException.class, language::compile));
            // The inserts 2 and 1 match the fragment's starting line given in addInitializer and
            // the first line of its code.
            String warning = Catalog.getMessage("COMPILER_WARNING", new Object[] {2, 1, "int unused = 1;",
                "The value of the local variable unused is not used"});
            // Line breaks are removed from each logged message before the comparison.
            boolean logged = records.stream().anyMatch(r -> warning.equals(((LogRecord) r).getMessage().replace("\n", "")));
            assertEquals(!"yes".equals(logWarnings), logged, String.valueOf(logWarnings));
        }
    }
}
