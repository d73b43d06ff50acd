package com.ibm.correlation.expressions.java;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.ACTException;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.util.Formatting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import sun.tools.javac.Main;

/**
  * This class compiles the java source code of rules, expressions, and predicates 
  * using the sun.tools.javac compiler.
  */
public class SourceCompilerSun extends SourceCompiler
{
    ////////////////////////////////////////////////////////////////////////////
    //                                                                        //
    // Constants                                                              //
    //                                                                        //
    ////////////////////////////////////////////////////////////////////////////
    public static final String COMPILER_NAME = "sun";

    private static final String CLASSNAME = SourceCompilerSun.class.getName();
    private static final String PACKAGENAME = SourceCompilerSun.class.getPackage().getName();
    ////////////////////////////////////////////////////////////////////////////
    //                                                                        //
    // Static variables                                                       //
    //                                                                        //
    ////////////////////////////////////////////////////////////////////////////

    private static long     totalET         = 0;

    ////////////////////////////////////////////////////////////////////////////
    //                                                                        //
    // Constructor and Initialization                                         //
    //                                                                        //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs and intializes the source compiler with the necessary parameters 
     * taken from given properties or default parameters.
     * 
     * @param context 
     *      The ACTContext to be used for obtaining resources.
     * @param properties
     *      A properties object from which the parameters will be read.
     */
    protected SourceCompilerSun(ACTContext context, Properties properties)
    {
        super(context, properties);
        ByteArrayOutputStream        o = new ByteArrayOutputStream();
        Main main = new Main(new PrintStream(o), "PredicateCreate.javac");
        // Unlike the JDT constructor, nothing is caught here, so a Throwable from the compiler
        // escapes construction. The version output is discarded.
        main.compile(new String[] {"-version"});
    }

    /**
     * Compiles the given source files using the given class path.
     * 
     * @param sourceFiles
     *      An array of files (java source) to compile.
     * @param classpath
     *      The system dependent classpath specification.
     *
     * @exception ACTException
     *      Any error occurred (opaque wrapper), including 
     *      compilation errors.
     */
    public void compileSource(File[] sourceFiles, String classpath) throws ACTException
    {
        logger.entry(TraceLevel.MAX, CLASSNAME, "compileSource", sourceFiles, classpath);
        try
        {
            // prepare call to javac
            ArrayList                      l = new ArrayList();
            String[] javacParms = getJavacParms();
            if ( javacParms != null )
                l.addAll(Arrays.asList(javacParms));
            l.add("-classpath");
            l.add(classpath);
            for(int i=0; i<sourceFiles.length; i++)
            {
                // getCanonicalPath may throw IOException, which is reported as JAVAC_SUN_ERROR.
                l.add(sourceFiles[i].getCanonicalPath());
            }
            String []                      args = (String[]) l.toArray(new String[l.size()]);
           
            if (logger.isTraceable(TraceLevel.MAX))
                logger.trace(TraceLevel.MAX, CLASSNAME, "compileSource", "Compilation parameters:"+Formatting.formatArray(args));

            ByteArrayOutputStream        o = new ByteArrayOutputStream();
            // A single stream receives both normal output and error messages, so all of it is
            // passed to the analysis.
            Main                         main = new Main(new PrintStream(o), "PredicateCreate.javac");
            boolean                      result;
             
            long startTime = System.currentTimeMillis();
            result=main.compile(args);
            long elapsedTime = System.currentTimeMillis()-startTime;
            totalET = totalET+elapsedTime;

            if (logger.isTraceable(TraceLevel.MAX))
            {
                logger.trace(TraceLevel.MAX, CLASSNAME, "compileSource","Elapsed time of compilation [cummulative:current]:["+totalET+":"+elapsedTime);
                logger.trace(TraceLevel.MAX, CLASSNAME, "compileSource","Output of compilation:\n"+o);
            }
            // Only a false result from compile triggers the analysis. Output is otherwise only
            // traced.
            if (!result)
                analyzeJavacErrorStream(logger, sourceFiles, o.toString(), SOURCEINFO_BEGIN);
        } //try compilation
        catch (IOException ex)
        {
            logger.exception(TraceLevel.MIN, CLASSNAME, "compileSource",ex);
            throw new ACTException("JAVAC_SUN_ERROR", ex);
        }
        logger.exit(TraceLevel.MIN, CLASSNAME, "compileSource");
    }
}
