/*
 * Turns generated expression code into Java source files and maps compiler diagnostics back to the
 * rules they came from. Every generated fragment carries a marker statement built by
 * getSourceInfo, whose first number is a placeholder -1. createSource expands a pattern into a
 * temporary .java file and rewrites that placeholder to the marker's real line number. After a
 * subclass's compileSource runs javac, analyzeJavacErrorStream parses the "File.java:N:"
 * diagnostics and rereads each file. addSourceFileInfo then uses the nearest marker above the
 * failing line to turn the javac line into an XML rules line and an expression line, collecting
 * the results in a CompileExpressionException that is always thrown.
 */
package com.ibm.correlation.expressions.java;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.ACTException;
import com.ibm.correlation.expressions.CodeFragment;
import com.ibm.correlation.expressions.CompileExpressionException;
import com.ibm.correlation.expressions.Utils;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.messages.Catalog;
import com.ibm.correlation.util.Formatting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

abstract public class SourceCompiler
{
   private static final String COPYRIGHT = 
      "\nLicensed Materials - Property of Acme Vendor\n(C)Copyright Acme Vendor 2006.\nAll Rights Reserved\nUS Government Users Restricted Rights - Use, duplication\nor disclosure restricted by GSA ADP Schedule Contract with Acme Vendor.\n";  

   private static final String CLASSNAME = SourceCompiler.class.getName();
   private static final String PACKAGENAME = SourceCompiler.class.getPackage().getName();
   
   /**
    * Value is split at white space into javac arguments.
    */
   public static final String JAVACPARMS_PROPERTY =     CLASSNAME+".javacparms";
   /**
    * Only the exact value "true" enables warning logging; any other value disables it.
    */
   public static final String LOGWARNINGS_PROPERTY =    CLASSNAME+".logwarnings";
   
   /**
    * Regex form of SOURCEINFO_BEGIN with the brackets and brace escaped, so the literal marker
    * text can be matched.
    */
   private static final String SOURCEINFO_BEGIN_REGEX = 
      "final int \\[\\] act_intSourceInfo=\\{";
   public static final String SOURCEINFO_BEGIN = 
      "final int [] act_intSourceInfo={";	
   private static final String SOURCEINFO_END_REGEX = 
      "\\};";	
   private static final String SOURCEINFO_END = 
      "};";	
   private static final String SOURCEINFO_REGEX = 
       "(" + SOURCEINFO_BEGIN_REGEX + ")"
     + "(-?[0-9]*,)"   // lineno
     + "(-?[0-9]*,)"   // startPosSig
     + "(-?[0-9]*,)"   // startPosExp
     + "(-?[0-9]*,)"   // lineno in the XML rules file
     + "(-?[0-9]*,)"   // number of lines in the expression
     + "(-?[0-9]*)"    // ignore flag
     + "(" + SOURCEINFO_END_REGEX + ")";
	
   protected ILogger logger = null;
   protected ILogger ruleSetLogger = null;
   protected Properties systemProps = null;

   /**
    * Kept from the last setCompilationProperties call; its values are applied over those from the
    * system properties.
    */
   private Properties compilationProps;
   private String[] javacParms = null;
   /**
    * Defaults to logging warnings until a property says otherwise.
    */
   protected boolean logWarnings = true;
	
   /**
    * Convenience form that takes the XML line number and the expression text from the fragment.
    */
   protected static String getSourceInfo( 
      int startPosSignature, 
      int startPosExpression, 
      CodeFragment fragment, 
      boolean isRuleSet)
   {
      return getSourceInfo( 
         startPosSignature, 
         startPosExpression,
         fragment.getLineNo(),
         fragment.getCode(),
         isRuleSet);
   }

   protected static String getSourceInfo( 
      int startPosSignature, 
      int startPosExpression, 
      int lineNbr,
      String statement, 
      boolean isRuleSet)
   {
      // Tokenizing on newlines counts the expression's lines; StringTokenizer skips empty tokens,
      // so blank lines are not counted, and "a\n\nb" gives a count of 2.
      StringTokenizer st = new StringTokenizer( statement, "\n");
      StringBuffer sb = new StringBuffer();
      int ignore = 0;
      // Rule-set code is marked with ignore 1, which makes addSourceFileInfo record nothing for
      // errors inside it.
      if (isRuleSet)
      {
         ignore = 1;
      }
      
      sb.append(
         SourceCompiler.SOURCEINFO_BEGIN)
         
         // line number in the source. Will be adjusted in createSource(...)
         .append("-1,")

         // Offset of the beginning of the signature
         .append(
            Integer.toString(startPosSignature))
            .append(",")

         // Offset of the beginning of the expression
         .append(
            Integer.toString(startPosExpression))
            .append(",")

         // line number in the XML rules file
         .append(
            Integer.toString(lineNbr))
            .append(",")
         
         // Number of lines in the expression
         .append(
            Integer.toString(st.countTokens()))
            .append(",")

         // Ignore for rules sets: 0 for false, 1 for true
         .append(
            Integer.toString(ignore))
            	
         .append(
            SourceCompiler.SOURCEINFO_END)
         .append( "\n");
	
      return sb.toString();
   }
	
   protected SourceCompiler( ACTContext actContext, Properties systemProps)
   {
      // Two loggers: the package logger for tracing, and a separate one that receives the
      // generated source and the compilation errors and warnings.
      this.logger = actContext.getLogger(PACKAGENAME);
      this.ruleSetLogger = actContext.getLogger( "com.ibm.correlation.rulesetCompilationErrors");
      this.systemProps = systemProps;
      // System properties are applied first; setCompilationProperties later overrides only the
      // keys it contains.
      setParameters( systemProps);
   }

   public void setCompilationProperties( Properties props)
      throws ACTException
   {
      logger.entry( TraceLevel.MAX, CLASSNAME, "setCompilationProperties", props);
               
      compilationProps = props;
      // Only keys that are present change a setting, so an absent key keeps the value from the
      // system properties.
      setParameters( props);
      
      logger.exit( TraceLevel.MAX, CLASSNAME, "setCompilationProperties");
   }

   private void setParameters( Properties props)
   {
      logger.entry( TraceLevel.MAX, CLASSNAME, "setParameters", props);
               
      String sTemp = null;
         
      // Trimming before the split keeps leading white space from producing an empty first
      // argument; the new array replaces any earlier one entirely.
      if ( (sTemp = props.getProperty(JAVACPARMS_PROPERTY)) != null)
      {
         // The parameters are split at white space, one compiler argument each.
         javacParms = sTemp.trim().split("\\s+");
      }

      if ( (sTemp = props.getProperty(LOGWARNINGS_PROPERTY)) != null)
      {
         logWarnings = sTemp.equals( "true");
      }
      
      logger.exit( TraceLevel.MAX, CLASSNAME, "setParameters");
   }

   String[] getJavacParms()
   {
      // Null until a javacparms property has been seen.
      return javacParms;
   }

   /**
    * Create a java file.
    * 
    * @param generator the object that generates the source
    * @param filePrefix prefix of the java file
    * @param filePattern java file content with { } placeholders for the arguments
    * @param arguments the arguments for the java file pattern
    * @param argNoFileName the number of the argument that needs to be 
    * replaced with the name of the java file that will be generated
    * @return the File object representing the generated java file
    * @throws ACTException if any errors occur in opening/creating/writing.
    */
   protected File createSource( 
      Object generator, 
      String filePrefix,
      String filePattern,
      Object[] arguments,
      int argNoFileName)
      throws ACTException
   {
	   // The argument array is only formatted when maximum tracing is enabled.
	   if (logger.isTraceable( TraceLevel.MAX))      
      {
         logger.entry( TraceLevel.MAX, CLASSNAME, "createSource", 
            new Object[] 
               { 
                  logger,
                  generator, 
                  filePrefix, 
                  filePattern,
                  Formatting.formatArray(arguments),
                  new Integer(argNoFileName)});
      }

	   File javaFile = null;
	   BufferedWriter bw = null;
	   try
	   {
	      // The temporary file gets the prefix, a generated middle part and ".java" in the default
	      // temp directory; the generated class must use that same base name, because Java
	      // requires a public class to match its file name.
	      javaFile = File.createTempFile( filePrefix, ".java");
         String className = javaFile.getName();
         className = className.substring( 0, className.length()-".java".length());
	      bw = new BufferedWriter( new FileWriter( javaFile));
	      StringBuffer sb = new StringBuffer();
         
         // for easier debugging add the name of the generating class to the java file
      	sb.append(
            "/* This file was automatically created by " + generator.getClass().getName() + " */\n\n");

         // replace the file name in the placeholder
         if (argNoFileName >= 0)
         {
            // Writes into the caller's array, so the caller sees the generated class name
            // afterwards.
            arguments[argNoFileName] = className;
         }

         // create the content of the java file
         Formatting.message( sb, filePattern, arguments);
         
         // adjust the line numbers in the source info with the actual line number of the statement
         String delim = "\n";
         // Delimiters are returned as tokens, so each newline both advances the counter and is
         // written back unchanged, and lineNbr is the 1-based file line of the text being written.
         // The two-line header comment is counted as well, so numbers match the file on disk.
         StringTokenizer st = new StringTokenizer( sb.toString(), delim, true);
         int lineNbr = 1;
         while( st.hasMoreTokens())
         {
            String statement = st.nextToken();
            if (statement.equals(delim))
            {
               lineNbr++;
            }
            else
            {
               // Only a marker still present on this line is rewritten; every other line is
               // written unchanged.
               statement = statement.replaceAll(
                  SourceCompiler.SOURCEINFO_REGEX, "$1"+lineNbr+",$3$4$5$6$7$8");
            }

            // write the statement to the file
   		   bw.write(statement);
         }
         
   		// Closed before the read-back below, so the trace shows the fully flushed file.
   		bw.close();

         // At maximum tracing the written file is read back and traced in full; failures there are
         // only logged and do not fail the method.
         if (logger.isTraceable( TraceLevel.MAX))      
         {
            InputStream stream = null;
            try
            {
               stream = new java.io.FileInputStream(javaFile);
               logger.trace( TraceLevel.MAX, CLASSNAME, "createSource",
                  Utils.readStream(
                     stream).toString());
            }
            catch( Throwable t) 
            {
               logger.exception( TraceLevel.MIN, CLASSNAME, "createSource", t);
            }
            finally
            {            
               if (stream != null)
               {
                  try
                  {
                     stream.close();
                     stream = null;
                  }
                  catch( Throwable t) 
                  {
                     logger.exception( TraceLevel.MIN, CLASSNAME, "createSource", t);
                  }
               }
            }
         }
	   }
	   catch( IOException ioe)
	   {
         // If createTempFile itself failed, javaFile is still null and the message insert is null.
         ACTException actex = new ACTException( 
            "CANNOT_GENERATE_JAVA_SOURCEFILE",
            new Object[] { javaFile}, ioe);
         logger.exception( LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "createSource", actex);
	      throw actex;
	   }
	   finally
	   {
	      // Closes the writer when writing failed; after a successful write the close does nothing.
	      try
	      {
	         if (bw != null) bw.close();
	      }
	      catch( IOException ioe)
	      {
	         logger.exception( TraceLevel.MIN, CLASSNAME, "createSource", ioe);
	      }
	   }
   	
	   logger.exit( TraceLevel.MAX, CLASSNAME, "createSource", javaFile);

	   return javaFile;
   }

   public void  compileSource(
      File srcFile,
      String jarFileName)
   throws ACTException
   {
      // Wraps the single file in an array and delegates to the subclass's multi-file form.
      compileSource( new File[] { srcFile}, jarFileName);
   }
   
   public abstract void  compileSource(
      File[] srcFiles,
      String jarFileName)
   throws ACTException;

   /**
    * Always ends by throwing: the collected CompileExpressionException normally, or an
    * ACTException if the output cannot be parsed.
    */
   void analyzeJavacErrorStream( 
      ILogger logger,
      File[] srcFiles,
      String err,
      String linenbrIdentifier)
      throws ACTException
   {
      logger.entry( 
         TraceLevel.MID, CLASSNAME, "analyzeJavacErrorStream",
         new Object[] 
            { 
               logger,
               srcFiles, 
               err,
               linenbrIdentifier});

      // try to understand the javac output
      String delim = ".java:";
      // javac output is read line by line; a line containing ".java:" starts a diagnostic, and
      // every other line is skipped unless it was consumed as the source line of a diagnostic.
      StringTokenizer st = new StringTokenizer( err, "\n");
			
      if (logger.isTraceable( TraceLevel.MAX))
      {
         logger.trace( TraceLevel.MAX, CLASSNAME, "analyzeJavacErrorStream",
            "TOKENIZER::"+st+"::delim::"+delim);
      }

      // Created before parsing with the whole javac output attached, so it is thrown even when no
      // line could be recognized.
      CompileExpressionException cee = new CompileExpressionException( 
         "COMPILE_EXPRESSION_FAILED",
         "", err, null);
	    
      String lastSrcFile = null;
      // Content of the file named by the most recent diagnostic; it is reread only when the file
      // name changes.
      String srcFileContent = "";	// gets filled with the preprocessed source_xml java file

      try
      {
         while (st.hasMoreTokens())
         {
            String token = st.nextToken();				
            if (logger.isTraceable( TraceLevel.MAX))
            {
               logger.trace( TraceLevel.MAX, CLASSNAME, "analyzeJavacErrorStream",
                  "NEXTTOKEN::"+token);
            }

            int lineNbr;
				
            // Searching for ".java:" rather than the first colon keeps drive letters such as "C:"
            // in the path from being taken as the line separator.
            int dotJavaIdx = token.indexOf( delim);
            if (dotJavaIdx >= 0)
            {
               // javac stream has possible messages to be analyzed...
               int dotJavaEndIdx = dotJavaIdx + delim.length();

               // file name including ".java" but without the trailing colon
               String srcFile = token.substring( 0, dotJavaIdx + ".java".length());
               // read the preprocessed source file if a new file name is being encountered
               if (!srcFile.equals( lastSrcFile))
               {
                  // new java source file
                  File javaFile = new File(srcFile);
                  try
                  {
                     // A read failure is only logged, and lastSrcFile is still updated, so no
                     // retry is made for later diagnostics from the same file.
                     srcFileContent = 
                        Utils.readStream( 
                           new java.io.FileInputStream( javaFile)).toString();
                     // The full generated source is written to the rule-set log so that the
                     // failing code can be inspected.
                     ruleSetLogger.log( LogLevel.INFO, CLASSNAME, "analyzeJavacErrorStream",
                        Catalog.getMessage(
                           "CREATED_JAVA_FILE", srcFileContent));

                     if (ruleSetLogger.isTraceable( TraceLevel.MAX))      
                     {
                        StringBuffer sb = new StringBuffer( "java file with compilation errors:\n");
                        sb.append( srcFileContent).append( "<eof>");
                        ruleSetLogger.trace( TraceLevel.MAX, CLASSNAME, "analyzeJavacErrorStream",
                           sb.toString());
                     }
                  }
                  catch( Throwable t) 
                  {
                     logger.exception( TraceLevel.MIN, CLASSNAME, "analyzeJavacErrorStream", t);
                  }
                  lastSrcFile = srcFile;
               }

               int lineNumberBegin = dotJavaEndIdx;
               // For "/tmp/Expr1.java:20: cannot find symbol", the line number is "20", taken
               // between ".java:" and the next colon, and the message is the rest of the line.
               int lineNumberEnd = token.indexOf( ":", lineNumberBegin);
					
               if (lineNumberEnd > 0)
               {
                  // The shown parsing makes no distinction between warnings and errors.
                  boolean isError = true; // every message is treated as an error
						
                  // A non-numeric line number throws here and is reported as
                  // CANNOT_PARSE_JAVAC_ERRORS.
                  lineNbr = Integer.parseInt( 
                     token.substring( lineNumberBegin, lineNumberEnd));
  						
                  String errMessage = 
                     token.substring(lineNumberEnd+1);
                  // javac prints the offending source line next, so it is consumed here; if the
                  // output ends instead, NoSuchElementException also becomes
                  // CANNOT_PARSE_JAVAC_ERRORS.
                  String srcLine = st.nextToken();
						
                  addSourceFileInfo( 
                     srcFileContent, 
                     cee, 
                     lineNbr, 
                     isError, 
                     errMessage, 
                     srcLine, 
                     linenbrIdentifier);
               }
            }
         }
      }
      catch( Exception e)
      {
         logger.exception( TraceLevel.MIN, CLASSNAME, "analyzeJavacErrorStream", e);
         // The whole javac output is attached to the exception, so the raw diagnostics are still
         // available.
         throw new ACTException( 
            "CANNOT_PARSE_JAVAC_ERRORS",
            new Object[] { err}, e);
      }

      // The collected errors are logged to the rule-set log before being thrown.
      ruleSetLogger.log(
         LogLevel.ERROR, CLASSNAME, "analyzeJavacErrorStream", cee.toString());

      logger.exit( TraceLevel.MIN, CLASSNAME, "analyzeJavacErrorStream", cee);
      throw cee;
  }

   /**
    * Records one diagnostic: the javac line is placed relative to the nearest marker above it,
    * becoming an expression error, an internal error, a warning log entry, or nothing for rule-set
    * code.
    */
   void addSourceFileInfo(
      String srcFileContent,
      CompileExpressionException cee,
      int lineNbr,
      boolean isError,
      String message,
      String statement,
      String linenbrIdentifier)
   {
      boolean isTraceable = logger.isTraceable( TraceLevel.MAX);

      logger.entry(
         TraceLevel.MAX,
         CLASSNAME,
         "addSourceFileInfo",
         new Object[]
         {
            cee, new Integer(lineNbr), linenbrIdentifier
         });

      int i;
      // After lineNbr newlines currIdx points at the start of the next line, so the backward
      // search below covers the whole failing line.
      int currIdx = 0;

      // find error
      for ( i = 0 ; (i < lineNbr) && (currIdx >= 0) ; i++ )
      {
         currIdx = srcFileContent.indexOf( '\n', currIdx);
         if (currIdx >= 0) currIdx++;
      }
      
      // The file has fewer lines than javac reported, so the diagnostic cannot be placed and is
      // recorded as internal.
      if (i < lineNbr)
      {
         logger.log(
            LogLevel.ERROR, CLASSNAME, "addSourceFileInfo",
            Catalog.getMessage( 
               "INTERNAL_LINE_INFO",
               new Object[]
               { 
                  new Integer( lineNbr), message
               }));
         if (isError)
         {
            Utils.addInternalError( 
               cee, lineNbr, message);
         }
			
         if (isTraceable)
         {
            logger.trace( TraceLevel.MAX, CLASSNAME, "addSourceFileInfo",
               "i::"+i);
         }
      }
      else
      {
         // line number found
         int iStartNLIdx = srcFileContent.lastIndexOf( 
            linenbrIdentifier, currIdx);
			
         try
         {
            if (iStartNLIdx >= 0)
            {
               // Parsing assumes the identifier is directly followed by the six comma-separated
               // numbers of a marker, the last one ending at "}"; any missing separator throws and
               // is handled as an internal error below.
               int iEndNLIdx = iStartNLIdx + linenbrIdentifier.length();
               int iComma = srcFileContent.indexOf( ',', iEndNLIdx);
               int lnSrc = Integer.parseInt( srcFileContent.substring( iEndNLIdx, iComma));
                
               iEndNLIdx = iComma + 1;
               iComma = srcFileContent.indexOf( ',', iEndNLIdx);
               int offSig = Integer.parseInt( srcFileContent.substring( iEndNLIdx, iComma));
  
               iEndNLIdx = iComma + 1;
               iComma = srcFileContent.indexOf( ',', iEndNLIdx);
               int offExp = Integer.parseInt( srcFileContent.substring( iEndNLIdx, iComma));
  
               iEndNLIdx = iComma + 1;
               iComma = srcFileContent.indexOf( ',', iEndNLIdx);
               int lnXML = Integer.parseInt( srcFileContent.substring( iEndNLIdx, iComma));
  
               iEndNLIdx = iComma + 1;
               iComma = srcFileContent.indexOf( ',', iEndNLIdx);
               int lnCnt = Integer.parseInt( srcFileContent.substring( iEndNLIdx, iComma));

               iEndNLIdx = iComma + 1;
               int iCurly = srcFileContent.indexOf( '}', iEndNLIdx);
               int ignore = Integer.parseInt( srcFileContent.substring( iEndNLIdx, iCurly));

               int lineNbrExpression = lineNbr - lnSrc - offExp + 1;

               if (isTraceable)
               {
                  logger.trace( TraceLevel.MAX, CLASSNAME, "addSourceFileInfo",
                     "startNLIdx::"+iEndNLIdx+"endNLIdx::"+iCurly+"lnSrc::"+lnSrc+"offSig::"+offSig+
                     "offExp::"+offExp+"lnXML::"+lnXML+"lnCnt::"+lnCnt+"ignore::"+ignore+
                     "lnExp::"+lineNbrExpression);
               }
               // Markers flagged 1 belong to rule sets, and diagnostics under them are dropped
               // without any record.
               if (ignore == 0)
               {
                  if (isError)
                  {
                     // A line outside 0 to the expression's line count falls past the expression
                     // into other generated code; 0 itself is accepted.
                     if ((lineNbrExpression < 0) ||
                         (lineNbrExpression > lnCnt))
                     {
                        // The compile error does not belong to the current
                        // expression
                        Utils.addInternalError( cee, lineNbr, message);
                     }
                     else
                     {
                        Utils.addExpressionError(
                           cee,
                           lineNbr,
                           lnXML + lineNbrExpression -1,
                           lineNbrExpression,
                           message,
                           statement);
                     }
                  }
                  else
                  {
                     // warnings to the logger
                     if (!isError && logWarnings)
                     {
                        ruleSetLogger.log(
                           LogLevel.WARN,
                           CLASSNAME,
                           "addSourceFileInfo",
                           Catalog.getMessage(
                              "COMPILER_WARNING",
                              new Object[]
                              {
                                 new Integer(
                                    lnXML + lineNbrExpression - 1),
                                 new Integer(lineNbrExpression),
                                 statement,
                                 message
                              }));
                     }
                  }
               }
            }
            else
            {
               // No marker was found above the failing line, so it lies in surrounding generated
               // code.
               logger.log(
                  LogLevel.ERROR, CLASSNAME, "addSourceFileInfo",
                  Catalog.getMessage( "INTERNAL_LINE_INFO",
                     new Object[]
                     { 
                        new Integer( lineNbr), message
                     }));
               if (isError)
               {
                  Utils.addInternalError( 
                     cee, lineNbr, message);
               }
					
               if (isTraceable)
               {
                  logger.trace( TraceLevel.MAX, CLASSNAME, "addSourceFileInfo",
                     "startNLIdx::"+iStartNLIdx);
               }
            }
         }
         catch( Exception e)
         {
            logger.exception( TraceLevel.MIN, CLASSNAME, "addSourceFileInfo", e);
            // Any parse failure falls back to the same internal-error handling as an unplaced
            // line.
            logger.log(
               LogLevel.ERROR, CLASSNAME, "addSourceFileInfo",
               Catalog.getMessage( 
                  "INTERNAL_LINE_INFO",
                  new Object[]
                  { 
                     new Integer( lineNbr), message
                  }));
            if (isError)
            {
               Utils.addInternalError( 
                  cee, lineNbr, message);
            }
            
         }
      }
   }

   public static String getClassFilename( File srcFile)
      throws IOException
   {
      // The canonical path resolves relative parts and links, and the last five characters,
      // assumed to be ".java", are replaced, so "/tmp/Expr1.java" gives "/tmp/Expr1.class".
      String canFileName = srcFile.getCanonicalPath();
      return 
         canFileName.substring( 0, canFileName.length()-".java".length())
         + ".class";
   }
   
   public static String getClassname( String packageName, File srcFile)
   {
      String fileName = srcFile.getName();
      // Only the file name is used, never its directory; "pkg" and "Expr1.java" give "pkg.Expr1".
      return 
         packageName + "." 
         + fileName.substring( 0, fileName.length()-".java".length());
   }
   
}
