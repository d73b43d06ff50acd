/*
 * Compiles generated Java source files in-process with the Eclipse JDT batch compiler, collecting
 * the compiler's two output channels in memory buffers instead of a console. compileSource builds
 * the argument list and runs one compile; only on failure does it pass the captured error text to
 * analyzeJavacErrorStream. That method scans the text for problem reports with a regular
 * expression, adds each to one CompileExpressionException and then throws it, so a failed compile
 * always ends in an exception. The static totalET is shared by all instances and adds up compile
 * time across every call.
 */
package com.ibm.correlation.expressions.java;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.ACTException;
import com.ibm.correlation.expressions.CompileExpressionException;
import com.ibm.correlation.expressions.Utils;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.messages.Catalog;
import com.ibm.correlation.util.Formatting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.internal.compiler.batch.Main;

/**
 * This class compiles the java source code of rules, expressions, and predicates 
 * using the Eclipse JDT batch compiler.
 * Additional parameters passed to the compiler are obtained from <code>getJavacParms()</code>.
 */
public class SourceCompilerJDT extends SourceCompiler
{
    ////////////////////////////////////////////////////////////////////////////
    //                                                                        //
    // Constants                                                              //
    //                                                                        //
    ////////////////////////////////////////////////////////////////////////////
    public static final String COMPILER_NAME = "jdt";

    private static final String CLASSNAME = SourceCompilerJDT.class.getName();
    private static final String PACKAGENAME = SourceCompilerJDT.class.getPackage().getName();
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
    protected SourceCompilerJDT(ACTContext context, Properties properties)
    {
        super(context, properties);
        ByteArrayOutputStream        o = new ByteArrayOutputStream();
        ByteArrayOutputStream        e = new ByteArrayOutputStream();
        // The third argument asks the compiler to end the JVM when done; "-noExit" in each
        // argument list below turns that off.
        Main main = new Main(new PrintWriter(o), new PrintWriter(e), true);
        try
        {
            // Probe run that only prints the compiler version, so the trace shows which compiler
            // is on the class path; any Throwable, including a missing or broken compiler class,
            // is logged and does not fail construction.
            main.compile(new String[] {"-noExit","-version"});
        }
        catch (Throwable t)
        {
            logger.exception(TraceLevel.MAX, CLASSNAME,"ctor", t);
        }
        if (logger.isTraceable(TraceLevel.MAX))
        {
            logger.trace(TraceLevel.MAX, CLASSNAME,"ctor","Output of compilation:\n"+e);
            logger.trace(TraceLevel.MAX, CLASSNAME,"ctor","Error output of compilation:\n"+o);
        }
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
            // Argument order is "-noExit", then the configured parameters, then "-classpath" with
            // its value, then the sources, so the configured parameters cannot replace the class
            // path given here.
            l.add("-noExit");
            String[] javacParms = getJavacParms();
            if ( javacParms != null )
                l.addAll(Arrays.asList(javacParms));
            l.add("-classpath");
            l.add(classpath);
            for(int i=0; i<sourceFiles.length; i++)
            {
                // getCanonicalPath can throw IOException, which the outer catch wraps as
                // JAVAC_JDT_ERROR before any compile starts.
                l.add(sourceFiles[i].getCanonicalPath());
            }
            String []                      args = (String[]) l.toArray(new String[l.size()]);
           
            if (logger.isTraceable(TraceLevel.MAX))
                logger.trace(TraceLevel.MAX, CLASSNAME, "compileSource", "Compilation parameters:"+Formatting.formatArray(args));

            ByteArrayOutputStream        o = new ByteArrayOutputStream();
            ByteArrayOutputStream        e = new ByteArrayOutputStream();
            // A new compiler and fresh buffers on each call keep output from earlier compiles out
            // of this one's error text.
            Main                         main = new Main(new PrintWriter(o), new PrintWriter(e), true);
            boolean                      result;
             
            long startTime = System.currentTimeMillis();
            // compile returns false when it reports errors; warnings alone leave it true, so they
            // are never analyzed here.
            result=main.compile(args);
            long elapsedTime = System.currentTimeMillis()-startTime;
            totalET = totalET+elapsedTime;

            if (logger.isTraceable(TraceLevel.MAX))
            {
                logger.trace(TraceLevel.MAX, CLASSNAME, "compileSource","Elapsed time of compilation [cummulative:current]:["+totalET+":"+elapsedTime);
                logger.trace(TraceLevel.MAX, CLASSNAME, "compileSource","Error Output of compilation:\n"+o);
                logger.trace(TraceLevel.MAX, CLASSNAME, "compileSource","Output of compilation:\n"+e);
            }
            // Only the writer given as the second constructor argument is parsed for problems.
            if (!result)
                analyzeJavacErrorStream(logger, sourceFiles, e.toString(), SOURCEINFO_BEGIN);
        } //try compilation
        catch (IOException ex)
        {
            logger.exception(TraceLevel.MIN, CLASSNAME, "compileSource",ex);
            throw new ACTException("JAVAC_JDT_ERROR", ex);
        }
        logger.exit(TraceLevel.MIN, CLASSNAME, "compileSource");
    }
    /**
     * Parses the problems reported by the compiler and throws a 
     * CompileExpressionException describing them.
     */
    void analyzeJavacErrorStream(
        ILogger     logger, 
        File[]     sourceFiles,
        String     errorOutput,
        String     intSourceInfoVariableDefinition
        ) throws ACTException
    {
        // The MID check decides whether each source file's full text is traced, while the entry
        // trace itself uses its own level.
        boolean trace = logger.isTraceable(TraceLevel.MID);
        logger.entry(TraceLevel.MID,CLASSNAME,"analyzeJavacErrorStream",new Object[]{logger,sourceFiles,errorOutput,intSourceInfoVariableDefinition});

	    //			            1       2        3       4                           5                       6                   7                   8                   9                           10                              
	    String              pattern = "\\-+\\s*([0-9]+)(\\. +)(ERROR|WARNING)( +in +)(.+?\\.java)(\\s* \\(at line )([0-9]+)(\\).*[\n\r\t]*)(.*?[\n\r]*)(?:.*?[\n\r]*)(.*?[\n\r]*)[\n\r]\\-";

	    String              sourceFileName = null;
	    int                 lineNumberInIntermediate = -1;
	    String              errorMessage = null;
	    String              errorText = null;
	    
	    Pattern          p           = null;
	    Matcher          m           = null;
	    
	    // read through error text repeatedly scanning for pattern
	    CompileExpressionException ex = new CompileExpressionException("COMPILE_EXPRESSION_FAILED","",errorOutput,null);
	    // Caches the path of the last file read, so consecutive problems in the same file read it
	    // only once.
	    String lastFilePath = null;
	    String lastFileContent ="";
	    boolean isError;
	    try
	    {
	        p = Pattern.compile(pattern);

	        m = p.matcher(errorOutput);
	        // Each find continues after the previous match; if nothing matches, the loop is
	        // skipped and the exception still carries the whole compiler output as its detail.
	        while (m.find())
	        {
	            isError = m.group(3).equals("ERROR");
	            sourceFileName=m.group(5);                        
	            // Group 7 holds only digits, so parseInt fails only on a value beyond int range;
	            // that lands in the outer catch.
	            lineNumberInIntermediate = Integer.parseInt(m.group(7));
	            // Group 9 is the source text the compiler quoted, and group 10 is the compiler's
	            // message.
	            errorText=m.group(9);
	            errorMessage=m.group(10);
                
	            // get java file
	            if (!sourceFileName.equals(lastFilePath))
	            {
	                File javaFile = new File(sourceFileName);
	                try
                    {
                        // The file content is logged at INFO for every new file with problems,
                        // apart from the optional MAX trace below; a read failure is only logged
                        // and does not stop the scan.
                        lastFileContent = Utils.readStream(new FileInputStream(javaFile)).toString();
                        ruleSetLogger.log(LogLevel.INFO,CLASSNAME, "analyzeJavacErrorStream", Catalog.getMessage("CREATED_JAVA_FILE", lastFileContent));
		                if (trace)
	                    {
	                        StringBuffer javaFileTrace = new StringBuffer("java file with compilation errors:\n");
	                        javaFileTrace.append(lastFileContent).append("<eof>");
	                        ruleSetLogger.trace(TraceLevel.MAX,CLASSNAME, "analyzeJavacErrorStream", javaFileTrace.toString());
	                    }
                    }
                    catch (Throwable t)
                    {
                        logger.exception(TraceLevel.MIN, CLASSNAME, "analyzeJavacErrorStream",t);
                    }
	                // Updated even when the read failed, so later problems in the same file do not
	                // retry it.
	                lastFilePath=sourceFileName;
	            }
	            // Each problem, error or warning, adds its own source information to the one
	            // exception built before the loop, using the line number from the compiled file
	            // and the given marker text.
	            addSourceFileInfo(lastFileContent, ex, lineNumberInIntermediate, isError, errorMessage, errorText, intSourceInfoVariableDefinition);
	        }
	    } 
	    catch (Exception ex1)
	    {
            logger.exception(TraceLevel.MIN, CLASSNAME, "analyzeJavacErrorStream",ex1);
            // Any failure while parsing replaces the compile exception with this one, carrying the
            // raw compiler output.
            throw new ACTException("CANNOT_PARSE_JAVAC_ERRORS", new Object[] { errorOutput }, ex1);
	    }
	    ruleSetLogger.log(LogLevel.ERROR, CLASSNAME, "analyzeJavacErrorStream", ex.toString());
	    logger.exit(TraceLevel.MIN,CLASSNAME,"analyzeJavacErrorStream",ex);
	    // Reached after every scan, so this method never returns normally.
	    throw ex;
	}
}
