package com.ibm.correlation.expressions.java;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.ACTException;
import com.ibm.correlation.expressions.Utils;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.util.Formatting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * This class compiles the java source code of rules, expressions, and predicates 
 * by running the javac command as an external process.
 * The path to the javac command is taken from:
 * <ul>
 * <li>the property <code>{@link #JAVACPATH_PROPERTY}</code> of the given properties, 
 * <li>otherwise <code>{@link java.lang.System#getProperty(String) System.getProperty}({@link #JAVACPATH_PROPERTY})</code>, 
 * <li>otherwise the <code>javac</code> command in the "bin" directory of the "java.home" system property.
 * </ul>
 * Additional parameters passed to javac are obtained from <code>getJavacParms()</code>.
 */
public class SourceCompilerExec extends SourceCompiler
{
    ////////////////////////////////////////////////////////////////////////////
    //                                                                        //
    // Constants                                                              //
    //                                                                        //
    ////////////////////////////////////////////////////////////////////////////

    private static final String CLASSNAME = SourceCompilerExec.class.getName();
    private static final String PACKAGENAME = SourceCompilerExec.class.getPackage().getName();
    /**
     * Name of property defining the path to the javac command.
     */
    public static final String JAVACPATH_PROPERTY = CLASSNAME+".javacpath";
    
    public static final String COMPILER_NAME = "exec";

    ////////////////////////////////////////////////////////////////////////////
    //                                                                        //
    // Instance variables                                                     //
    //                                                                        //
    ////////////////////////////////////////////////////////////////////////////

    private String   javacPath       = null;

    /**
     * This total is shared by all instances, in milliseconds. It is only used in trace output.
     */
    private static long totalET = 0;
    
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
    public SourceCompilerExec(ACTContext context, Properties properties) throws IOException
    {
        super(context, properties);
        javacPath = getJavacPath(properties);

        // Test path to javac
        ArrayList l = new ArrayList();
        l.add(javacPath);
        String[] javacParms = getJavacParms();
        if ( javacParms != null )
            l.addAll(Arrays.asList(javacParms));
        // "-help" lets javac run and exit without any source files. The call only proves the
        // command can be started.
        l.add("-help");
        String [] commandArray = (String[]) l.toArray(new String[l.size()]);

        if (logger.isTraceable(TraceLevel.MAX))
            logger.trace(TraceLevel.MAX, CLASSNAME,"ctor", "Compilation parameters:"+Formatting.formatArray(commandArray));

        // This runs javac once at construction, so a wrong javac path surfaces here as an
        // IOException from exec and not at the first compile. A null path makes exec throw
        // NullPointerException.
        Process        p = Runtime.getRuntime().exec(commandArray); 
        String         errorOutput = Utils.readStream(p.getErrorStream()).toString();
        String         stdOutput   = Utils.readStream(p.getInputStream()).toString();

        // The result stays -1 if the wait is interrupted. In that case the process is destroyed.
        int result=-1;
        try
        {
            // The exit code is only traced. A non-zero exit does not fail construction; only a
            // failure to start the process does.
            p.waitFor();
            result=p.exitValue();
        }
        catch(InterruptedException ex)
        {
            logger.exception(TraceLevel.MIN,CLASSNAME,"ctor", ex);
            p.destroy();
        }

        if (logger.isTraceable(TraceLevel.MAX))
        {
            logger.trace(TraceLevel.MAX, CLASSNAME,"ctor","Result of test for javac:"+result);
            logger.trace(TraceLevel.MAX, CLASSNAME,"ctor","Standard Output of Initialization:\n"+stdOutput);
            logger.trace(TraceLevel.MAX, CLASSNAME,"ctor","Error Output of Initialization:\n"+errorOutput);
        }
    }

    /**
     * Returns the path to the javac command.
     * 
     * @param properties
     *      A properties object from which the parameter will be read.
     *
     * @return 
     *      the path to javac.
     */
    private final String getJavacPath(Properties properties)
    {
        logger.entry(TraceLevel.MIN, CLASSNAME, "getJavacPath");

        String javacPath = null;

        // The precedence is: the given properties, then the JVM system property, then java.home.
        // The result stays null only if all three are missing.
        javacPath = properties.getProperty(JAVACPATH_PROPERTY);
        if ( javacPath == null )
            javacPath = System.getProperty(JAVACPATH_PROPERTY);
        if ( javacPath == null )
        {
            String javaHomePath = System.getProperty("java.home");
            if ( javaHomePath != null )
            {
                // If java.home ends in "jre" it is taken as a JRE inside a JDK, and javac is
                // looked for in the JDK's bin. For example, "/opt/jdk/jre" becomes "/opt/jdk/" +
                // "bin/javac" = "/opt/jdk/bin/javac". Otherwise "/opt/jdk" becomes
                // "/opt/jdk/bin/javac".
                if (javaHomePath.endsWith("jre"))
                    javacPath = javaHomePath.substring(0,javaHomePath.length()-3)+"bin"+File.separatorChar+"javac";
                else
                    javacPath = javaHomePath+File.separatorChar+"bin"+File.separatorChar+"javac";
            }
        }
        
        logger.exit(TraceLevel.MIN, CLASSNAME, "getJavacPath",javacPath);
        return javacPath;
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
     *      Any error occurred (opaque wrapper), e.g. if the source 
     *      list file cannot be created or written, or if the 
     *      compilation fails.
     */
    public void compileSource(File[] sourceFiles, String classpath) throws ACTException
    {
        logger.entry(TraceLevel.MAX, CLASSNAME, "compileSource", sourceFiles, classpath);

        // write names of files to compile into a temporary file
        File sourceListFile = null;
        try
        {
            // The list file goes in the default temp directory. deleteOnExit is a fallback; the
            // finally block below deletes it as soon as compilation ends.
            sourceListFile = File.createTempFile("javac", ".act");
            sourceListFile.deleteOnExit();
        } 
        catch (IOException ex)
        {
            logger.exception(TraceLevel.MIN, CLASSNAME, "compileSource",ex);
            throw new ACTException("CANNOT_CREATE_SOURCE_LIST_FILE", new Object[] { sourceListFile },  ex);
        }
        // This outer try exists so that the finally block deletes the list file on every path,
        // including thrown ACTExceptions.
        try
        {
            // One absolute path is written per line, in the platform default encoding.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(sourceListFile)))
            {
                for(int i=0; i<sourceFiles.length; i++)
                {
                    out.write(sourceFiles[i].getAbsolutePath());
                    out.write("\n");
                }
            } 
            catch (IOException ex)
            {
                logger.exception(TraceLevel.MIN, CLASSNAME, "compileSource",ex);
                throw new ACTException("CANNOT_WRITE_SOURCE_LIST_FILE", new Object[] { sourceListFile },  ex);
            }

            // prepare call to javac
            ArrayList         l = new ArrayList();
            l.add(javacPath);
            String[] javacParms = getJavacParms();
            if ( javacParms != null )
                l.addAll(Arrays.asList(javacParms));
            l.add("-classpath");
            l.add(classpath);
            // The "@" prefix makes javac read its source list from the file. This keeps the
            // command line the same length however many files are compiled.
            l.add("@"+sourceListFile.getAbsolutePath());
            String []         commandArray = (String[]) l.toArray(new String[l.size()]);
            Process           p = null;
            String            errorOutput = null;
            String            stdOutput = null;
            int result = -1;

            try
            {
                if (logger.isTraceable(TraceLevel.MAX))
                    logger.trace(TraceLevel.MAX, CLASSNAME, "compileSource", "Compilation parameters:"+Formatting.formatArray(commandArray));

                long startTime = System.currentTimeMillis();

                // An IOException from starting javac is reported as JAVAC_EXEC_IOEXCEPTION.
                p = Runtime.getRuntime().exec(commandArray); 
                errorOutput = Utils.readStream(p.getErrorStream()).toString();
                stdOutput = Utils.readStream(p.getInputStream()).toString();

                try
                {
                    p.waitFor();
                    result=p.exitValue();
                }
                catch(InterruptedException ex)
                {
                    logger.exception(TraceLevel.MIN,CLASSNAME,"compileSource", ex);
                    p.destroy();
                }

                // The measured time includes process start, reading both streams and waiting for
                // exit.
                long elapsedTime = System.currentTimeMillis()-startTime;
                totalET = totalET+elapsedTime;

                if (logger.isTraceable(TraceLevel.MAX))
                {
                    logger.trace(TraceLevel.MAX, CLASSNAME,"compileSource","Result of compilation:"+result);
                    logger.trace(TraceLevel.MAX, CLASSNAME,"compileSource","Elapsed time of compilation [cummulative:current]:["+totalET+":"+elapsedTime);
                    logger.trace(TraceLevel.MAX, CLASSNAME,"compileSource","Output of compilation:\n"+stdOutput);
                    logger.trace(TraceLevel.MAX, CLASSNAME,"compileSource","Error output of compilation:\n"+errorOutput);
                }
            } 
            catch (IOException ex)
            {
                logger.exception(TraceLevel.MIN, CLASSNAME, "compileSource",ex);
                throw new ACTException("JAVAC_EXEC_IOEXCEPTION", ex);
            }
            // Any non-zero exit counts as failure, including the -1 left by an interrupt. Only the
            // error stream is analyzed; stdout is only traced.
            if (result!=0)
            {
                analyzeJavacErrorStream(logger, sourceFiles, errorOutput, SOURCEINFO_BEGIN);
            }
        }
        finally
        {
            // delete temporary file
            sourceListFile.delete();
        }
        logger.exit(TraceLevel.MIN, CLASSNAME, "compileSource");
    }
}
