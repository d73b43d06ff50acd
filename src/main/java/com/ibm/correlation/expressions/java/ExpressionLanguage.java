/*
 * Turns Java code fragments from rules and variable initializers into generated Java source files,
 * compiles them in one batch and hands an instance of each compiled class to a listener.
 * addVarInitializer and addRuleExpressions fill a template with generated method text, write one
 * source file and queue an ExpressionItem for it in expressionList. compile() compiles every
 * queued file in one call, then reads each class file, defines and instantiates the class and
 * notifies the item's listener, and finally deletes the class files and empties the queue.
 * Settings come from properties: setParameters sets source deletion and the compiler back end. The
 * class path is merged from several sources and used both for compiling and for the loader behind
 * forName.
 */
package com.ibm.correlation.expressions.java;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.ACTException;
import com.ibm.correlation.IVariableInitializer;
import com.ibm.correlation.expressions.ActionFragment;
import com.ibm.correlation.expressions.ActionsOfResponse;
import com.ibm.correlation.expressions.CodeFragment;
import com.ibm.correlation.expressions.ExpressionCompilerException;
import com.ibm.correlation.expressions.ICompilerListener;
import com.ibm.correlation.expressions.IExpressionLanguage;
import com.ibm.correlation.expressions.ImportFragment;
import com.ibm.correlation.expressions.PredicateFragment;
import com.ibm.correlation.expressions.Utils;
import com.ibm.correlation.expressions.Variable;
import com.ibm.correlation.expressions.VariableFragment;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.rules.AbstractRule;
import com.ibm.correlation.rules.ResponseInfo;
import com.ibm.correlation.rules.RuleExpressions;
import com.ibm.correlation.util.ExpressionClassLoader;
import com.ibm.correlation.util.Formatting;

import static com.ibm.correlation.log.TraceLevel.MAX;
import static com.ibm.correlation.log.TraceLevel.MID;
import static com.ibm.correlation.log.TraceLevel.MIN;
import static com.ibm.correlation.rules.ResponseInfo.ACTIVATE_ON_EVENT;
import static com.ibm.correlation.rules.ResponseInfo.DEACTIVATE_ON_EVENT;
import static com.ibm.correlation.rules.ResponseInfo.GROUPING_KEY_ACTIVATE_ON_EVENT;
import static com.ibm.correlation.rules.ResponseInfo.GROUPING_KEY_DEACTIVATE_ON_EVENT;
import static com.ibm.correlation.rules.ResponseInfo.ON_ACTIVATION;
import static com.ibm.correlation.rules.ResponseInfo.ON_DEACTIVATION;
import static com.ibm.correlation.rules.ResponseInfo.ON_DETECTION;
import static com.ibm.correlation.rules.ResponseInfo.ON_NEXT_EVENT;
import static com.ibm.correlation.rules.ResponseInfo.ON_TIME_OUT;
import static com.ibm.correlation.rules.ResponseInfo.ON_TIME_WINDOW_COMPLETE;
import static com.ibm.correlation.rules.ResponseInfo.VARINITIALIZER;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <p>This class is the Java language implementation of the <code>IExpressionLanguage</code> interface.
 * It prepares Java source code for one or multiple code fragments given to it by the Correlation Engine,
 * by inserting the fragments into the appropriate templates. Then it uses the {@link SourceCompiler SourceCompiler}
 * class to compile the sources. Finally it creates instances of the generated java classes through the
 * {@link ExpressionClassLoader ExpressionClassLoader}.</p>
 * 
 */
public class ExpressionLanguage implements IExpressionLanguage
{
	/**
	 * Used as the class name in trace calls and as the prefix of the three property keys below.
	 */
	private static final String CLASSNAME = ExpressionLanguage.class.getName();
	/**
	 * Name under which the logger is obtained from the context.
	 */
	private static final String PACKAGENAME = ExpressionLanguage.class.getPackage().getName();
    
    /**
     * Defines whether or not to automatically delete generated Java source files
     */
    public static final String DELETEJAVAFILES_PROPERTY = CLASSNAME + ".deletejavafiles";

    /**
     * Defines how <code>javac</code> is invoked:
     * <ul>
     * <li>
     * <code>exec</code>:
     * executes an external command using <code>java.lang.runtime.exec</code>
     * </li>
     * <li>
     * <code>sun</code>:
     * invokes the Sun/IBM compiler through its Java API
     * </li>
     * <li>
     * <code>jdt</code>:
     * invokes the Eclipse JDT compiler through its Java API
     * </li>
     * </ul>
     */
	public static final String INVOKEJAVAC_PROPERTY = CLASSNAME + ".invokejavac";
	
	/**
	 * Defines the classpath to use when compiling generated code
	 */
	public static final String CLASSPATH_PROPERTY = CLASSNAME + ".classpath";
	
	/**
	 * Every generated class goes into this package; it is args[0] for both templates and is passed
	 * to getClassname when compiled classes are loaded.
	 */
	private String expressionPackage = ExpressionClassLoader.DYNAMIC_EXPRESSIONS_PACKAGE;
	protected ILogger logger;

	/**
	 * Properties given to the constructor, kept for the life of the object and always read by
	 * getClassPathList, even after setCompilationProperties replaces properties.
	 */
	private Properties systemProps;
	private Properties properties;
	/**
	 * Separator-joined class path passed to compileSource; it is recomputed together with
	 * classLoader whenever the properties change.
	 */
	private String classPath;
	/**
	 * Filled in the constructor by calling getClassPath on this class's loader through reflection;
	 * it is the empty string when that call is not possible.
	 */
	private String theWASClassPath = null;
	private String initializerTemplate = null;
	private String ruleExpressionsTemplate = null;
	/**
	 * Queue of ExpressionItem objects whose sources wait for the next compile(); compile() empties
	 * it in a finally block.
	 */
	private ArrayList expressionList = new ArrayList();

	private SourceCompiler sourceCompiler = null;
	/**
	 * Shared buffer for import lines; each add call resets it before use, so it only holds the
	 * imports of the most recent call.
	 */
	private StringBuffer importCode = new StringBuffer();
	
	private boolean deleteJavaFiles	= true;
	/**
	 * Only ever holds one of the literals "exec", "sun" or "jdt", which the constructor compares
	 * by identity to pick the SourceCompiler.
	 */
	private String invokeJavac = "exec";
	/**
	 * Used only by forName; its URLs come from getURLClassPath and its parent is this class's own
	 * loader.
	 */
	private ClassLoader classLoader = null;

	/**
	 * Declares act_intNodeName, which the catch block written by the single-fragment generateCode
	 * refers to, so any signature that lacks that parameter must be given this code.
	 */
	private final static String NODE_CODE = "final String act_intNodeName=act_intLib.getPath();";
	/**
	 * Appended right after the act_intLocation declaration so the library knows the location
	 * before the fragment runs; the leading newline puts the call on its own line.
	 */
	private final static String SET_LOCATION_CODE = "\n\t\tact_intLib.setInternalVariable(IACTLibrary.LOCATION, act_intLocation);";

	public ExpressionLanguage(ACTContext context) throws ACTException, IOException
	{
		// With empty properties all defaults apply: generated sources are deleted, javac runs
		// through exec, and the class path comes only from the JVM and this class's loader.
		this(context, new Properties());
	}
	
	public ExpressionLanguage(ACTContext context, Properties props) throws ACTException, IOException
	{
		logger = context.getLogger(PACKAGENAME);
		// systemProps keeps the constructor properties, while properties starts empty until
		// setCompilationProperties is called.
		systemProps = props;
		properties = new Properties();

		// Must run before the compiler choice below, because it is what sets invokeJavac from the
		// properties.
		setParameters(props);
		
		// The identity comparison matches because invokeJavac only holds interned literals; since
		// its default is "exec" and setParameters only assigns the three known values, one branch
		// always creates the compiler.
		if (invokeJavac == "exec")
			sourceCompiler = new SourceCompilerExec(context, props);
		else if (invokeJavac == "sun")
			sourceCompiler = new SourceCompilerSun(context, props);
		else if (invokeJavac == "jdt")
			sourceCompiler = new SourceCompilerJDT(context, props);

        try
        {
           // The method is looked up by name on the loader's runtime class, so this only works for
           // loaders that expose a public getClassPath returning a String.
           ClassLoader cl = getClass().getClassLoader();
           Method m = cl.getClass().getMethod("getClassPath");
           theWASClassPath = (String)m.invoke(cl);
        } catch (Throwable t)
        {
          // Any failure, such as a missing method or a failing call, leaves an empty string, which
          // adds no elements to the merged class path.
          theWASClassPath = "";
        }

		// Get the class path
		classPath = getClassPath();
		
		// Create our own class loader so predicate classes can be found
		classLoader = URLClassLoader.newInstance(getURLClassPath(), getClass().getClassLoader());

		// Read template
		initializerTemplate = Utils.getTemplate(logger, "java/InitializerTemplate.aet");
		// Both templates are read once here; createFragmentFile fills the initializer template
		// with four arguments and addRuleExpressions fills the rule template with seventeen.
		ruleExpressionsTemplate = Utils.getTemplate(logger, "RuleExpressionsTemplate.aet");

		// Starts with an empty import buffer; the add methods clear it again before each use.
		importCode.setLength(0);
	}
	
	/**
	 * Force the class loader to use a loader that can handles files in the class path given to this loader.
	 * 
	 * @param name Name of the class.
	 * @param initialize If <code>true</code>, the class is to be initialized, otherwise it is not initialized.
	 * @return Class object.
	 * @throws ClassNotFoundException if class was not found
	 */
	public Class forName(String name, boolean initialize) throws ClassNotFoundException
	{
	    // The entry trace is guarded so the argument array is only built when MAX tracing is on.
	    if (logger.isTraceable(MAX)) logger.entry(MAX, CLASSNAME, "forName", new Object[] {name, Boolean.toString(initialize)});
	    // Resolving through classLoader rather than the caller's loader lets classes that are only
	    // on the configured class path be found.
	    Class cls = Class.forName(name, initialize, classLoader);
	    logger.exit(MAX, CLASSNAME, "forName", cls);
	    return cls;
	}
	
	/**
	 * Sets the properties for compilation. These are used to further configure the
	 * {@link SourceCompiler SourceCompiler} object.
	 * 
	 * @param props Properties for compilation. The same type of properties are used as for
	 *  {@link #ExpressionLanguage(ACTContext, Properties) the constructor}.
	 * @throws ACTException
	 * @see com.ibm.correlation.expressions.IExpressionLanguage#setCompilationProperties(java.util.Properties)
	 */
	public void setCompilationProperties(Properties props) throws ACTException
	{
	  logger.entry(MIN, CLASSNAME, "setCompilationProperties", props);	  
		// The new properties replace the previous ones, so a CLASSPATH_PROPERTY given in an
		// earlier call no longer counts, while the one from the constructor properties still does.
		properties = props;
		// Only keys present in props change a setting; absent keys keep the values set earlier.
		setParameters(props);

		// Get the class path
		classPath = getClassPath();
		
		// Create our own class loader so predicate classes can be found
		classLoader = URLClassLoader.newInstance(getURLClassPath(), getClass().getClassLoader());
		
		// The compiler receives the same properties so it can update its own settings.
		sourceCompiler.setCompilationProperties(props);
	  logger.exit(MIN, CLASSNAME, "setCompilationProperties");
	}
	
	private void setParameters(Properties props)
	{
	  logger.entry(MID, CLASSNAME, "setParameters", props);	  

	    String value;

		// Get value that defines whether or not to keep generated java files.		
		value = props.getProperty(DELETEJAVAFILES_PROPERTY);
		// An absent key keeps the current value; only the exact lowercase "false" turns deletion
		// off, so "FALSE" or "no" still delete.
		if (value != null)
		{
			// Anything but explicit "false" is OK
			deleteJavaFiles = !value.equals("false");
		}

		// Get value that defines how javac is invoked
		value = props.getProperty(INVOKEJAVAC_PROPERTY);
		// Unknown values are ignored and keep the previous choice; assigning the literals, not
		// value itself, keeps the identity comparison in the constructor valid.
		if (value != null)
		{
			if ("exec".equals(value))
			{
				invokeJavac = "exec";
			}
			else if ("sun".equals(value))
			{
				invokeJavac = "sun";
			}
			else if ("jdt".equals(value))
			{
				invokeJavac = "jdt";
			}
		}
			
	  logger.exit(MID, CLASSNAME, "setParameters");	  		
	}
	
	/**
	 * @see com.ibm.correlation.expressions.IExpressionLanguage#addVarInitializer(com.ibm.correlation.expressions.ICompilerListener, java.lang.Object, java.util.ArrayList, com.ibm.correlation.expressions.VariableFragment)
	 */
	public void addVarInitializer(ICompilerListener listener, Object id,
        ArrayList imports, VariableFragment varInit) throws ACTException
    {
        // Support convenience methods
        varInit.setCode("\t\tIACTLibrary act_lib=(IACTLibrary)act_intLib;\n" + varInit.getCode());
		// The fragment's code has just been prefixed with an act_lib declaration so user code can
		// call the library methods; the prefixed code is what goes into the one-method source
		// file.
		File file = createFragmentFile(imports, varInit);
		// When id is not null it is cast to Variable, and its name is kept for error messages in
		// compile().
		expressionList.add(ExpressionItem.createVarInitExpressionItem(file, listener, id));
	}
	
	/**
	 * Create the source code file for a fragment that will become one method
	 * 
	 * @param imports
	 * @param fragment
	 * @return filename of source file
	 * @throws ACTException
	 */
	private File createFragmentFile(ArrayList imports, CodeFragment fragment) throws ACTException
	{
        logger.entry(MAX, CLASSNAME, "createFragmentFile", imports, fragment);

        // The shared buffer is cleared so imports from an earlier fragment do not leak into this
        // file.
        importCode.setLength(0);
		appendImports(importCode, imports);

		// The four template arguments are the package, the import lines, a fixed literal, and the
		// source info followed by the fragment code.
		Object[] args = new Object[4];
		args[0] = expressionPackage;
		args[1] = importCode.toString();
		args[2] = "tobereplaced";
		args[3] = sourceCompiler.getSourceInfo(1,2,fragment,false) + fragment.getCode();
		
        // createSource writes the filled template to a new file and returns it; the file is queued
        // by the caller and compiled later by compile().
        File file = sourceCompiler.createSource(this, "JavaExpression", initializerTemplate, args, 2);

		// Clean up?
		if (deleteJavaFiles)
		{
			// A fallback for removal at JVM exit; compile() normally deletes the file itself when
			// deleteJavaFiles is set.
			file.deleteOnExit();
		}
		
		logger.exit(MAX, CLASSNAME, "createFragmentFile", file);
		return file; 
	}
	
	private void appendImports(StringBuffer importBuf, ArrayList imports)
	{
		// Only fragments whose language is "java" are written; imports in other languages are
		// skipped without error, unlike the other fragment types, which throw.
		Iterator iter = imports.iterator();
		while (iter.hasNext())
		{
			ImportFragment impFrag = (ImportFragment)iter.next();
			if ("java".equals(impFrag.getLanguage()))
			{
				// The source info follows "//", so its text becomes a line comment in the
				// generated source, followed by the import statement itself.
				importBuf.append("//").append(sourceCompiler.getSourceInfo(0,1,impFrag,false));
				importBuf.append(impFrag.getCode());
			}
		}		
	}

	private final URL[] getURLClassPath() throws ACTException 
	{
        logger.entry(MIN, CLASSNAME, "getURLClassPath");
		URL[] u = null;
		// Builds one URL per class path element, keeping the order and any duplicates.
		List elements = getClassPathList();
		u = new URL[elements.size()];
		String element;
		File file;
		try
		{
		    for (int i=0; i<elements.size(); i++) {
		    	element = (String)elements.get(i);
		    	file = new File(element);
		    	// URLClassLoader treats a URL ending in '/' as a directory and anything else as a
		    	// jar, so for example the directory lib/classes becomes file:lib/classes/.
		    	if (file.isDirectory())
		    		element = element + '/';
		    	// A file URL with no host is built from the element as written, so relative
		    	// elements stay relative.
		    	u[i] = new URL("file", null, element);
			}
		} catch (MalformedURLException mue)
		{
			// A malformed element stops the whole build and is reported as an ACTException
			// wrapping the cause.
			throw new ACTException(null, mue);
		}
        
        if (logger.isTraceable(MIN))
	        	logger.exit(MIN, CLASSNAME, "getURLClassPath", Formatting.formatArray(u));
		return u;
	}
	
	
	/**
	 * Assemble the classpath needed for the class loaders of the rule manager and the expression compilation.
	 * 
	 * @return String containing all directories and/or jar files to use
	 */
	private final String getClassPath()
	{
    logger.entry(MIN, CLASSNAME, "getClassPath");
		String userClasspath = null;
		
		// Joins the same elements used for the URL list, so compiling and loading see the same
		// path.
		List elementsList = getClassPathList();
		StringBuffer strippedClasspath = new StringBuffer(); 
		for (int i=0; i<elementsList.size(); i++)
		{
			String element = (String)elementsList.get(i);
			strippedClasspath.append(element);
			// A separator follows every element, including the last: the elements a.jar and b give
			// "a.jar:b:" on Unix; an empty list gives the empty string.
			strippedClasspath.append(File.pathSeparatorChar);
		}
		
		userClasspath = strippedClasspath.toString();
		
    logger.exit(MIN, CLASSNAME, "getClassPath", userClasspath);
		return userClasspath;
	}

	private final List getClassPathList()
	{
	    logger.entry(MAX, CLASSNAME, "getClassPath");
		String propClasspath;
		
		
		// Collect the classpath of the JVM, of the WAS class loader and from the CLASSPATH_PROPERTY settings
		String[] classpaths = {System.getProperty("java.class.path"),
				            theWASClassPath,
				            System.getProperty(CLASSPATH_PROPERTY),
				            systemProps.getProperty(CLASSPATH_PROPERTY),
				            properties.getProperty(CLASSPATH_PROPERTY)};

		// Sources are read in this order: the JVM class path, theWASClassPath, the system
		// property, the constructor properties and then the current properties; elements from all
		// of them are kept, duplicates included.
		ArrayList elements = new ArrayList();
        for (int i = 0; i < classpaths.length; i++)
        {
            propClasspath = classpaths[i];
            // A source that is not set (null) contributes nothing.
            if (propClasspath != null)
            {
            	propClasspath = propClasspath.trim();
            	classpaths[i] = propClasspath;
            	if (!"".equals(classpaths))
            	{
            	
            		/* Split out the components of the classpath and add each to our
            		 * class path collection.
            		 */
            		StringTokenizer element = new StringTokenizer(propClasspath, Character.toString(File.pathSeparatorChar));
	                // StringTokenizer skips empty tokens, so "a::b" yields a and b, and a blank
	                // source yields no elements.
	                while (element.hasMoreTokens()) {
						elements.add(element.nextToken());
					}
	                
            	}
            }
        }

        logger.exit(MAX, CLASSNAME, "getClassPath", elements);
        return elements;
	}
	/**
	 * @see com.ibm.correlation.expressions.IExpressionLanguage#addRuleExpressions(com.ibm.correlation.expressions.ICompilerListener, java.lang.Object, java.util.ArrayList, java.util.ArrayList, java.util.ArrayList, java.util.ArrayList, com.ibm.correlation.expressions.PredicateFragment, com.ibm.correlation.expressions.PredicateFragment, com.ibm.correlation.expressions.PredicateFragment, com.ibm.correlation.expressions.PredicateFragment, com.ibm.correlation.expressions.CodeFragment, com.ibm.correlation.expressions.CodeFragment, java.util.ArrayList)
	 */
	public void addRuleExpressions(ICompilerListener listener, Object id, 
		ArrayList imports,
		ArrayList varInits,
		ArrayList predicates,
		ArrayList responses,
		PredicateFragment activation,
		PredicateFragment deactivation,
		PredicateFragment groupActivation,
		PredicateFragment groupDeactivation,
		CodeFragment computation,
		CodeFragment eventKey,
        ArrayList objects) throws ACTException
	{
		if (logger.isTraceable(MAX)) logger.entry(MAX, CLASSNAME, "addRuleExpressions", new Object[] {imports, id, varInits, predicates, responses,
				activation, deactivation, groupActivation, groupDeactivation, computation, eventKey});

		// The shared import buffer is cleared so the imports of earlier calls are not carried into
		// this rule's file.
		importCode.setLength(0);
				
		appendImports(importCode, imports);
		
		// initialization collects statements that set each rule variable; initMethods collects the
		// initVariable_ methods that those statements call.
		StringBuffer initialization = new StringBuffer();
		StringBuffer initMethods = new StringBuffer();
		initialization.append("\t\tIACTLibrary act_lib=(IACTLibrary)act_intLib;\n");
		initialization.append("\t\tString nodeName=act_intLib.getPath();\n");
		initialization.append("\t\tString location=null;\n");
		// The flag puts a blank line between the per-variable blocks but not before the first one.
		boolean first = true; 
		for (Iterator i = varInits.iterator(); i.hasNext(); )
		{
			VariableFragment varDef = (VariableFragment)i.next();
			String lang = varDef.getLanguage();
			// A variable fragment in any language other than Java aborts the whole call with
			// NO_SUCH_EXPRESSION_LANGUAGE before any file is written.
			if ("java".equals(lang))
			{
				String name = varDef.getVariableName();
				if (!first) {
					initialization.append("\n");
				} else {
				    first = false;
				}
				
				// The location is set before each call, so an exception thrown by that initializer
				// is reported with the variable's own location.
				initialization.append("\t\tlocation=nodeName+\".").append(VARINITIALIZER.asLocation(name)).append("\";\n");
				initialization.append("\t\tact_intLib.setInternalVariable(IACTLibrary.LOCATION, location);\n");
				initialization.append("\t\ttry {\n");
				// The variable name is used both as the string key and as a method name suffix, so
				// it must be a valid Java identifier for the generated source to compile.
				initialization.append("\t\t\tact_lib.setVariable(\"").append(name).append("\", initVariable_").append(name).append("(act_intLib));\n");
				initialization.append("\t\t} catch(Throwable t) {\n");
				initialization.append("\t\t\tthrow new ExpressionException(nodeName,Msg.EXPRESSION_FAILED,location,-1,t);\n");
				initialization.append("\t\t}\n");
				
				// Each initializer runs in its own method returning Object, so the fragment code
				// must end with its own return statement.
				initMethods.append("\tprivate Object initVariable_").append(name).append("(ACTLibrary act_intLib) throws Exception { \n");
				initMethods.append(sourceCompiler.getSourceInfo(1,2,varDef,false));
				initMethods.append("\t\tIACTLibrary act_lib = (IACTLibrary) act_intLib;\n");
				initMethods.append(varDef.getCode());
				initMethods.append("\n\t}\n\n");
			}
			else
			{
				throw new ExpressionCompilerException("NO_SUCH_EXPRESSION_LANGUAGE", new Object[] {lang});
			}
		}

		StringBuffer predicateMethods = new StringBuffer();
		StringBuffer predicateImpls = new StringBuffer();
		// getNrPredicates returns the count, so callers know which indexes the indexed
		// evaluatePredicate accepts.
		int nrPredicates = predicates.size();
		predicateMethods.append("\tpublic int getNrPredicates() {\n");
		predicateMethods.append("\t\treturn ").append(Integer.toString(nrPredicates)).append(";\n");
		predicateMethods.append("\t}\n\n");
		// With exactly one predicate the three-argument evaluatePredicate forwards to index 0, or
		// returns true when that predicate has no code.
		if (nrPredicates == 1)
		{
			PredicateFragment pred = (PredicateFragment)predicates.get(0);
			String predicate = pred.getCode();
			String lang = pred.getLanguage();
			if ("java".equals(lang))
			{
				predicateMethods.append("\tpublic boolean evaluatePredicate(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)\n");
				predicateMethods.append("\tthrows Exception {\n");
				if (predicate == null)
					predicateMethods.append("\treturn true;\n");
				else
					predicateMethods.append("\treturn evaluatePredicate(0, act_intLib, act_eventList, act_event);\n");
				predicateMethods.append("\t}\n\n");
			}
			else
			{
				throw new ExpressionCompilerException("NO_SUCH_EXPRESSION_LANGUAGE", new Object[] {lang});
			}
		}
		else
		{
			// With zero or several predicates the three-argument form always throws
			// BAD_PREDICATE_EXPRESSION, so callers must use the indexed form.
			predicateMethods.append("\tpublic boolean evaluatePredicate(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)\n");
			predicateMethods.append("\tthrows Exception {\n");
		    predicateMethods.append("\t\tfinal String NODENAME = act_intLib.getPath();\n");
		    predicateMethods.append("\t\tthrow new ExpressionException(NODENAME,Msg.BAD_PREDICATE_EXPRESSION,ResponseInfo.FILTERINGPREDICATE.asLocation(NODENAME),-1);\n"); 
		    predicateMethods.append("\n\t}\n\n");
		}

		// The indexed form dispatches by number through a switch with one case per predicate, from
		// 0 to size minus 1.
		predicateMethods.append("\tpublic boolean evaluatePredicate(int pred, ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)\n");
		predicateMethods.append("\tthrows Exception {\n");
		predicateMethods.append("\t\tString act_intNodeName=act_intLib.getPath();\n");
		predicateMethods.append("\t\tswitch(pred) {\n");
		int predNr = 0;
		for (Iterator predicateIter = predicates.iterator(); predicateIter.hasNext(); predNr++)
		{
			PredicateFragment pred = (PredicateFragment)predicateIter.next();
			String predicate = pred.getCode();
			String lang = pred.getLanguage();
			if (!"java".equals(lang))
				throw new ExpressionCompilerException("NO_SUCH_EXPRESSION_LANGUAGE", new Object[] {lang});
			
			// The for loop's update still increments predNr after continue, so a predicate with no
			// code keeps its index, and its case simply returns true.
			if (predicate == null)
			{
				predicateMethods.append("\t\tcase ").append(predNr).append(": return true;\n");
				continue;
			}

			predicateMethods.append("\t\tcase ").append(predNr).append(": return evaluatePredicate_").append(predNr).append("(act_intLib,act_eventList,act_event,act_intNodeName);\n");

			predicateImpls.append("\tprivate boolean evaluatePredicate_").append(predNr).append("(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event, String act_intNodeName) throws Exception {\n");
			predicateImpls.append("\t\tIACTLibrary act_lib=(IACTLibrary)act_intLib;\n");			
			predicateImpls.append("\t\tString act_intLocation=act_intNodeName + \".");
			// The location suffix is the plain FILTERINGPREDICATE text for a single predicate and
			// the numbered form otherwise, so several predicates can be told apart in errors.
			if (predicates.size() == 1)
				predicateImpls.append(ResponseInfo.FILTERINGPREDICATE.toString());
			else
				predicateImpls.append(ResponseInfo.FILTERINGPREDICATE.toString(predNr));
			predicateImpls.append("\";\n");
			predicateImpls.append("\t\tact_intLib.setInternalVariable(IACTLibrary.LOCATION, act_intLocation);\n");
			predicateImpls.append("\t\ttry {\n");
			predicateImpls.append(sourceCompiler.getSourceInfo(5,1,pred,false));
			// The predicate code is placed inside a boolean method, so it must contain its own
			// return statement.
			predicateImpls.append(predicate);
			predicateImpls.append("\n\t\t} catch(Throwable t) {\n");
			predicateImpls.append("\t\t\tthrow new ExpressionException(act_intNodeName,Msg.EXPRESSION_FAILED,act_intLocation,-1,t);\n");
			predicateImpls.append("\t\t}\n");
			predicateImpls.append("\t}\n");
		}
		// An index outside 0 to size minus 1, for example 3 when there are three predicates,
		// reaches default and throws BAD_PRED_EXPRESSION_INDEX.
		predicateMethods.append("\t\tdefault:\n");
		predicateMethods.append("\t\t\tfinal String LOCATION = ResponseInfo.FILTERINGPREDICATE.asLocation(act_intNodeName);\n");
		predicateMethods.append("\t\t\tthrow new ExpressionException(act_intNodeName, Msg.BAD_PRED_EXPRESSION_INDEX, new Object[] {"
				+ " LOCATION, new Integer(pred) }, LOCATION, -1, null);\n");
		predicateMethods.append("\t\t}\n");
		predicateMethods.append("\t}\n");
		
		StringBuffer responseMethods = new StringBuffer();
		for (Iterator responseIter = responses.iterator(); responseIter.hasNext(); )
		{
			ActionsOfResponse response = (ActionsOfResponse)responseIter.next();			
			
			ResponseInfo rm = response.getResponseType();
			String signature;
			String lib;
			// Detection and next-event responses receive the event and an IExitableActionLibrary;
			// activation and deactivation receive the event and an IACTLibrary; time-out and
			// time-window-complete receive no event and an IActionLibrary; every other type
			// receives no event and an IACTLibrary.
			if (ON_DETECTION == rm || ON_NEXT_EVENT == rm) {
				signature = "(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)";
				lib = "\t\tIExitableActionLibrary act_lib=(IExitableActionLibrary)act_intLib;\n";
			} else if (rm == ON_ACTIVATION || rm == ON_DEACTIVATION) {
				signature = "(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)";
				lib = "\t\tIACTLibrary act_lib=(IACTLibrary)act_intLib;\n";
			} else if (rm == ON_TIME_OUT || rm == ON_TIME_WINDOW_COMPLETE) {
				signature = "(ACTLibrary act_intLib, IEventList act_eventList)";
				lib = "\t\tIActionLibrary act_lib=(IActionLibrary)act_intLib;\n";
			} else {
				signature = "(ACTLibrary act_intLib, IEventList act_eventList)";
				lib = "\t\tIACTLibrary act_lib=(IACTLibrary)act_intLib;\n";
			}
			
			// The public method named by asMethod() runs the response's actions one after another,
			// each in its own try block, so the first failing action stops the rest.
			responseMethods.append("\tpublic void ").append(rm.asMethod()).append(signature).append(" throws ExpressionException {\n");
			responseMethods.append("\t\tString act_intNodeName=act_intLib.getPath();\n");
			responseMethods.append("\t\tString act_intLocation=null;\n");

			StringBuffer responseImpls = new StringBuffer();
			
			// With more than one action, unlabeled actions get numbered location suffixes, for
			// example rm.toString(0) and rm.toString(1); a single unlabeled action gets the plain
			// rm.toString(), and a label always wins.
			boolean fixedNr = response.getActions().size() > 1;
			int actNr = 0;
			for (Iterator actionIter = response.getActions().iterator(); actionIter.hasNext(); actNr++)
			{
				ActionFragment action = (ActionFragment)actionIter.next();
				
				String lang = action.getLanguage();
				if (!"java".equals(lang))
				{
					throw new ExpressionCompilerException("NO_SUCH_EXPRESSION_LANGUAGE", new Object[] {lang});
				}
				
				String locationSuffix;
				String label = action.getLabel();
				if (label == null)
				{
					if (fixedNr)
						locationSuffix = rm.toString(actNr);
					else
						locationSuffix = rm.toString();
				}
				else
				{
					locationSuffix = rm.toString(label);
				}

				if (actNr != 0)
					responseMethods.append("\n");
				
				// The location is updated before each action, so an error names the action that
				// failed.
				responseMethods.append("\t\tact_intLocation=act_intNodeName+\".").append(locationSuffix).append("\";\n");
				responseMethods.append("\t\tact_intLib.setInternalVariable(IACTLibrary.LOCATION, act_intLocation);\n");
				responseMethods.append("\t\ttry {\n");
				// The action method is the response method name followed by its index, for example
				// the name with 0 and 1 appended for two actions, matching the names written to
				// responseImpls below.
				responseMethods.append("\t\t\t").append(response.getResponseType().asMethod()).append(actNr);
				// This type list must agree with the signature choice above, since only these four
				// types declare act_event.
				if (rm == ON_ACTIVATION || rm == ON_DEACTIVATION || rm == ON_DETECTION || rm == ON_NEXT_EVENT) {
					responseMethods.append("(act_intLib, act_eventList, act_event);\n");
				} else {
					responseMethods.append("(act_intLib, act_eventList);\n");
				}
				
				responseMethods.append("\t\t} catch(Throwable t) {\n");
				responseMethods.append("\t\t\tthrow new ExpressionException(act_intNodeName,Msg.EXPRESSION_FAILED, act_intLocation,-1,t);\n");
				responseMethods.append("\t\t}\n");

				// Each action runs in its own public method with the shared signature; its library
				// cast comes from lib, chosen above.
				responseImpls.append("\tpublic void ").append(response.getResponseType().asMethod()).append(actNr).append(signature).append(" throws Exception {\n");
				responseImpls.append(sourceCompiler.getSourceInfo(1,2,action,false));
				responseImpls.append(lib);
				responseImpls.append(action.getCode()).append("\n\t}\n\n");
			}			
			responseMethods.append("\t}\n\n");
			
			// The action methods are appended after the dispatching method in the same buffer, so
			// args[8] carries both.
			responseMethods.append(responseImpls.toString());
		}

		StringBuffer lifeCycleMethods = new StringBuffer();
		StringBuffer activationBuf = new StringBuffer();
		// The language is checked even when the fragment has no code, so a non-Java empty fragment
		// still aborts the call.
		String lang = activation.getLanguage();
		if (!"java".equals(lang))
			throw new ExpressionCompilerException("NO_SUCH_EXPRESSION_LANGUAGE", new Object[] {lang});
		// The method is generated only when there is code; because it returns boolean, the code
		// must return a value itself.
		if (activation.getCode() != null)
		{
			lifeCycleMethods.append("\tpublic boolean ").append(ACTIVATE_ON_EVENT.asMethod())
			.append("(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)\n")
			.append("\tthrows ExpressionException {\n")
			.append("\t\tfinal IACTLibrary act_lib=(IACTLibrary)act_intLib;\n")
			.append("\t\tfinal String act_intNodeName=act_intLib.getPath();\n")
			.append("\t\tfinal String act_intLocation=ResponseInfo.ACTIVATE_ON_EVENT.asLocation(act_intNodeName);\n")
			.append("\t\tact_intLib.setInternalVariable(IACTLibrary.LOCATION, act_intLocation);\n")
			.append("\t\ttry{\n")
			.append(sourceCompiler.getSourceInfo(7,1,activation,false))
			.append(activation.getCode())
			.append("\n\t\t} catch(Throwable t) {\n")
			.append("\t\t\tthrow new ExpressionException(act_intNodeName,Msg.EXPRESSION_FAILED, act_intLocation,-1,t);\n")
			.append("\t\t}\n\n")
			.append("}");
		}

		StringBuffer deactivationBuf = new StringBuffer();
		// Same pattern as activation, with the deactivation location and method name.
		lang = deactivation.getLanguage();
		if (!"java".equals(lang))
			throw new ExpressionCompilerException("NO_SUCH_EXPRESSION_LANGUAGE", new Object[] {lang});
		if (deactivation.getCode() != null)
		{
			lifeCycleMethods.append("\tpublic boolean ").append(DEACTIVATE_ON_EVENT.asMethod())
			.append("(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)\n")
			.append("\tthrows ExpressionException {\n")
			.append("\t\tfinal IACTLibrary act_lib=(IACTLibrary)act_intLib;\n")
			.append("\t\tfinal String act_intNodeName=act_intLib.getPath();\n")
			.append("\t\tfinal String act_intLocation=ResponseInfo.DEACTIVATE_ON_EVENT.asLocation(act_intNodeName);\n")
			.append("\t\tact_intLib.setInternalVariable(IACTLibrary.LOCATION, act_intLocation);\n")
			.append("\t\ttry{\n")
			.append(sourceCompiler.getSourceInfo(7,1,deactivation,false))
			.append(deactivation.getCode())
			.append("\n\t\t} catch(Throwable t) {\n")
			.append("\t\t\tthrow new ExpressionException(act_intNodeName,Msg.EXPRESSION_FAILED, act_intLocation,-1,t);\n")
			.append("\t\t}\n\n")
			.append("}");
		}

		StringBuffer groupActivationBuf = new StringBuffer();
		// Same pattern again, for grouping-key activation.
		lang = groupActivation.getLanguage();
		if (!"java".equals(lang))
			throw new ExpressionCompilerException("NO_SUCH_EXPRESSION_LANGUAGE", new Object[] {lang});
		if (groupActivation.getCode() != null)
		{
			lifeCycleMethods.append("\tpublic boolean ").append(GROUPING_KEY_ACTIVATE_ON_EVENT.asMethod())
			.append("(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)\n")
			.append("\tthrows ExpressionException {\n")
			.append("\t\tfinal IACTLibrary act_lib=(IACTLibrary)act_intLib;\n")
			.append("\t\tfinal String act_intNodeName=act_intLib.getPath();\n")
			.append("\t\tfinal String act_intLocation=ResponseInfo.GROUPING_KEY_ACTIVATE_ON_EVENT.asLocation(act_intNodeName);\n")
			.append("\t\tact_intLib.setInternalVariable(IACTLibrary.LOCATION, act_intLocation);\n")
			.append("\t\ttry{\n")
			.append(sourceCompiler.getSourceInfo(7,1,groupActivation,false))
			.append(groupActivation.getCode())
			.append("\n\t\t} catch(Throwable t) {\n")
			.append("\t\t\tthrow new ExpressionException(act_intNodeName,Msg.EXPRESSION_FAILED, act_intLocation,-1,t);\n")
			.append("\t\t}\n\n")
			.append("}");
		}

		lang = groupDeactivation.getLanguage();
		// Same pattern again, for grouping-key deactivation.
		if (!"java".equals(lang))
			throw new ExpressionCompilerException("NO_SUCH_EXPRESSION_LANGUAGE", new Object[] {lang});
		if (groupDeactivation.getCode() != null)
		{
			lifeCycleMethods.append("\tpublic boolean ").append(GROUPING_KEY_DEACTIVATE_ON_EVENT.asMethod())
			.append("(ACTLibrary act_intLib, IEventList act_eventList, IEvent act_event)\n")
			.append("\tthrows ExpressionException {\n")
			.append("\t\tfinal IACTLibrary act_lib=(IACTLibrary)act_intLib;\n")
			.append("\t\tfinal String act_intNodeName=act_intLib.getPath();\n")
			.append("\t\tfinal String act_intLocation=ResponseInfo.GROUPING_KEY_DEACTIVATE_ON_EVENT.asLocation(act_intNodeName);\n")
			.append("\t\tact_intLib.setInternalVariable(IACTLibrary.LOCATION, act_intLocation);\n")
			.append("\t\ttry{\n")
			.append(sourceCompiler.getSourceInfo(7,1,groupDeactivation,false))
			.append(groupDeactivation.getCode())
			.append("\n\t\t} catch(Throwable t) {\n")
			.append("\t\t\tthrow new ExpressionException(act_intNodeName,Msg.EXPRESSION_FAILED, act_intLocation,-1,t);\n")
			.append("\t\t}\n\n")
			.append("}");
		}

		StringBuffer groupKeyCodeMethod = new StringBuffer();
		// NODE_CODE is passed because this signature has no node name parameter, and the generated
		// catch block needs act_intNodeName; the location uses the fragment's own name.
		generateCode("public Object computationExpression(final ACTLibrary act_intLib, final IEventList act_eventList, final IEvent act_event)",
				NODE_CODE,
				"final String act_intLocation=act_intNodeName+\"." + computation.getName() + "\";\n" + SET_LOCATION_CODE,
			computation, groupKeyCodeMethod);
		     
		StringBuffer eventKeyMethod = new StringBuffer();
		// Same as the computation method, but it returns boolean, so the eventKey code must return
		// a boolean.
		generateCode("public boolean evaluationExpression(final ACTLibrary act_intLib, final IEventList act_eventList, final IEvent act_event)",
							NODE_CODE,
							"final String act_intLocation=act_intNodeName+\"." + eventKey.getName() + "\";\n" + SET_LOCATION_CODE,
                    eventKey, eventKeyMethod);

		StringBuffer objectCodeMethod = new StringBuffer();
		StringBuffer objectCodeImpl = new StringBuffer();
        // Builds an index-dispatching executeObjectExpression plus one private method per object
        // fragment; nothing is written when the list is empty.
        generateCode("Object", "executeObjectExpression",
        		"(int expIndex, ACTLibrary act_intLib, IEvent act_event)", objects, objectCodeMethod, objectCodeImpl);
		   
		// The order of these seventeen arguments must match the placeholders of
		// ruleExpressionsTemplate.
		Object[] args = new Object[17];
		args[0] = expressionPackage;
		args[1] = "RuleExpressions";
		args[2] = importCode.toString();
		args[3] = "unused";
		args[4] = initialization.toString();
		args[5] = initMethods.toString();
		args[6] = predicateMethods.toString();
		args[7] = predicateImpls.toString();
		args[8] = responseMethods.toString();
		args[9] = lifeCycleMethods.toString();
		args[10] = activationBuf.toString();
		args[11] = deactivationBuf.toString();
		args[12] = groupActivationBuf.toString();
		args[13] = groupKeyCodeMethod.toString();
		args[14] = eventKeyMethod.toString();
		args[15] = objectCodeMethod.toString();
		args[16] = objectCodeImpl.toString();

        File file = sourceCompiler.createSource(this, "RuleExpressions", ruleExpressionsTemplate, args, 1);
		
		// Clean up?
		if (deleteJavaFiles)
		{
			file.deleteOnExit();
		}
			
		// When id is not null it is cast to AbstractRule, so a rule id of any other type fails
		// here with ClassCastException.
		expressionList.add(ExpressionItem.createRuleExpressionItem(file, listener, id));
	}
	
	public int compile() throws ACTException
	{
	    if (logger.isTraceable(MAX)) logger.entry(MAX, CLASSNAME, "compile", new Object[] {expressionList});
		// The return value is the number of queued items; with none queued nothing is compiled and
		// 0 is returned.
		int nrExpressions = expressionList.size();
		if (nrExpressions > 0)
		{
			ExpressionItem expressionItem = null;
			String className = null;
			File classFile = null;
			try {
				File[] files = new File[expressionList.size()];
				for (int i=0; i<expressionList.size(); i++)
				{
					expressionItem = (ExpressionItem)expressionList.get(i);
					files[i] = expressionItem.getFile();
				}
				// Every queued source is compiled in one call against the merged class path, so a
				// compile error in one file fails the whole batch before any class is loaded.
				sourceCompiler.compileSource(files, classPath);

				for (int i=0; i<expressionList.size(); i++)
				{				
					expressionItem = (ExpressionItem)expressionList.get(i);
					try {
						classFile = new File(sourceCompiler.getClassFilename(expressionItem.getFile()));
						InputStream in = new FileInputStream(classFile);
						// The whole class file is read into memory so it can be defined through
						// ExpressionClassLoader rather than loaded from disk.
						ByteArrayOutputStream bos = Utils.readStream(in);
						in.close();
						byte[] data = bos.toByteArray();
						className = sourceCompiler.getClassname(expressionPackage, expressionItem.getFile());
						Class cls = ExpressionClassLoader.loadClass(className, data);
						// newInstance needs a public no-argument constructor in the generated
						// class.
						Object expression = cls.newInstance();
	
						// A listener that refuses the instance (returns false) makes the batch
						// fail with CANNOT_ASSIGN_JAVA_EXPRESSION.
						boolean expressionLoaded = expressionItem.expressionLoaded(expression);
	
						if (logger.isTraceable(MID)) logger.trace(MID, CLASSNAME, "compile", "expressionLoaded:" + expressionLoaded + ":" + expression.toString());
	
						if (!expressionLoaded)
							throw new ACTException("CANNOT_ASSIGN_JAVA_EXPRESSION", new Object[] {className, expressionItem.nodeName});
					} catch (java.io.IOException ioe) {
					  logger.exception(MIN, CLASSNAME, "compile", ioe);
						logger.trace(MIN, CLASSNAME, "compile", "Failed to read compiled classfile for " + expressionItem.getFile());
						throw new ACTException("CANNOT_READ_CLASSFILE", new Object[] {classFile, expressionItem.nodeName}, ioe);
					} catch (ACTException ae) {
						throw ae;
					} catch (Exception e) {
					  logger.exception(MIN, CLASSNAME, "compile", e);
						logger.trace(MIN, CLASSNAME, "compile", "Error instantiating rule expressions class");
						throw new ACTException("CANNOT_INSTANTIATE_JAVA_EXPRESSION", new Object[] {className, expressionItem.nodeName}, e);
					}
				}
			} finally {
				// Runs on success and on failure alike, removing every class file and, if
				// deleteJavaFiles is set, every source file.
				for (int i=0; i<expressionList.size(); i++)
				{				
					expressionItem = (ExpressionItem)expressionList.get(i);
	
					// Delete class file
					try {
						classFile = new File(sourceCompiler.getClassFilename(expressionItem.getFile()));
						if (classFile.exists())
							classFile.delete();
					} catch (java.io.IOException ioe) {
						logger.exception(MIN, CLASSNAME, "compile", ioe);
					}
					
					// Delete java files?
					if (deleteJavaFiles)
					{
						expressionItem.getFile().delete();
					}
				}
				
				// The queue is emptied even after a failure, so failed items are dropped rather
				// than retried by the next compile().
				expressionList.clear();
			}
		}
		
		logger.exit(MAX, CLASSNAME, "compile", nrExpressions);
		return nrExpressions;
	}

	/**
	 * Generate a method that wraps a single code fragment.
	 * 
	 * @return <code>true</code> if the fragment contains code and a method was generated
	 */
	private static boolean generateCode(String signature, String nodeCode, String locationCode,
		CodeFragment fragment, StringBuffer buf) throws ExpressionCompilerException
	{
		boolean generated = false;
		String lang = fragment.getLanguage();
		// The language is checked even when there is no code, so a non-Java empty fragment still
		// throws.
		if (!"java".equals(lang))
			throw new ExpressionCompilerException("NO_SUCH_EXPRESSION_LANGUAGE", new Object[] {lang});
		if (fragment.getCode() != null)
		{
			buf.append("\t").append(signature).append("\n");
			buf.append("\tthrows ExpressionException {\n");
			buf.append("\t\tfinal IACTLibrary act_lib=(IACTLibrary) act_intLib;\n");
			// A null nodeCode or locationCode is skipped; an empty string still writes a line
			// holding only tabs.
			if (nodeCode != null)
				buf.append("\t\t").append(nodeCode).append("\n");
			if (locationCode != null)
				buf.append("\t\t").append(locationCode).append("\n");
			buf.append("\t\ttry{\n");
			buf.append(SourceCompiler.getSourceInfo(8,1,fragment,false));
			buf.append(fragment.getCode());
			buf.append("\n\t\t} catch(Throwable t) {\n");
			// The catch block refers to act_intNodeName and act_intLocation, so nodeCode,
			// locationCode or the signature must declare both.
			buf.append("\t\t\tthrow new ExpressionException(act_intNodeName,Msg.EXPRESSION_FAILED, act_intLocation,-1,t);\n");
			buf.append("\t\t}\n\t}");
			generated = true;
		}
		// Returns false when the fragment has no code; the dispatching overload then writes a case
		// that returns null.
		return generated;
	}

	/**
	 * Generate a dispatching method selecting by index among one generated method per code fragment.
	 * The dispatcher goes into <code>methodBuf</code>, the per-fragment methods into <code>implBuf</code>.
	 */
	private static boolean generateCode(String returnType, String methodName, String params,
		ArrayList fragments, StringBuffer methodBuf, StringBuffer implBuf) throws ExpressionCompilerException
	{
		// With an empty list nothing is written, and the template receives empty strings for both
		// buffers.
		if (!fragments.isEmpty())
		{
			methodBuf.append("\tpublic ").append(returnType).append(" ").append(methodName).append(params);
			methodBuf.append("\tthrows ExpressionException {\n");
			methodBuf.append("\t\tString act_intNodeName=act_intLib.getPath();\n");
			methodBuf.append("\t\tswitch(expIndex) {\n");
			int expNr = 0;
			for (Iterator iter = fragments.iterator(); iter.hasNext(); expNr++)
			{
				CodeFragment fragment = (CodeFragment)iter.next();
				// An empty nodeCode is passed because act_intNodeName is a parameter of each
				// private method, taken from the dispatcher.
				if (generateCode("private Object executeObjectExpression_" + expNr + "(final ACTLibrary act_intLib, final IEvent act_event, final String act_intNodeName)",
						"",
						"final String act_intLocation=act_intNodeName+\"." + fragment.getName() + "\";\n" + SET_LOCATION_CODE,
						fragment, implBuf))
				{
					methodBuf.append("\t\tcase ").append(expNr).append(": return executeObjectExpression_").append(expNr).append("(act_intLib,act_event,act_intNodeName);\n");
				}
				else
				{
					methodBuf.append("\t\tcase ").append(expNr).append(": return null;\n");
				}
			}
			methodBuf.append("\t\tdefault:\n");
			// An index with no matching case throws BAD_OBJ_EXPRESSION_INDEX, reported at the
			// GROUPING_KEY_COMPUTED_VALUE location.
			methodBuf.append("\t\t\tfinal String LOCATION = ResponseInfo.GROUPING_KEY_COMPUTED_VALUE.asLocation(act_intNodeName);\n");
			methodBuf.append("\t\t\tthrow new ExpressionException(act_intNodeName,Msg.BAD_OBJ_EXPRESSION_INDEX, new Object[] { LOCATION, new Integer(expIndex) }, LOCATION, -1, null);\n");
			methodBuf.append("\t\t}\n\t}\n");
		}
		return true;
	}

	/**
	 * A generated source file waiting for compilation, together with the listener
	 * that receives the instance of the compiled class.
	 */
	private static class ExpressionItem
	{
		private static final String COPYRIGHT = "\n\n(C) Copyright Example Corp. 2006.\n\n";
		/**
		 * The type decides which listener overload, and which interface cast, expressionLoaded
		 * uses.
		 */
		static final int RULE_EXPRESSION = 0;
		static final int VARINIT_EXPRESSION = 1;
		private File file;
		private Object id;
		private ICompilerListener listener;
		private int expressionType;
		/**
		 * Used only as an argument of the error messages raised by compile().
		 */
		private String nodeName;

		static ExpressionItem createRuleExpressionItem(File file, ICompilerListener listener, Object id)
		{
			// A null id gives a null node name; any non-null id must be an AbstractRule.
			String nodeName = (id == null) ? null : ((AbstractRule)id).getNodeName();
			return new ExpressionItem(RULE_EXPRESSION, file, listener, id, nodeName);
		}

		static ExpressionItem createVarInitExpressionItem(File file, ICompilerListener listener, Object id)
		{
			// A null id gives a null node name; any non-null id must be a Variable.
			String nodeName = (id == null) ? null : ((Variable)id).getName();
			return new ExpressionItem(VARINIT_EXPRESSION, file, listener, id, nodeName);
		}

		private ExpressionItem(int expressionType, File file, ICompilerListener listener, Object id, String nodeName)
		{
			this.file = file;
			this.listener = listener;
			this.expressionType = expressionType;
			this.id = id;
			this.nodeName = nodeName;
		}

		boolean expressionLoaded(Object expression) throws ACTException
		{
			boolean loaded = false;
			// The loaded instance is cast to the interface matching the item type; if the
			// generated class does not implement it, the ClassCastException reaches compile(),
			// which wraps it.
			if (expressionType == VARINIT_EXPRESSION)
				loaded = listener.expressionLoaded(id, (IVariableInitializer)expression);
			else if (expressionType == RULE_EXPRESSION)
				loaded = listener.expressionLoaded(id, (RuleExpressions)expression);
			return loaded;
		}

		File getFile()
		{
			return file;
		}

		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(getClass().getName()).append("[file=").append(file).append("nodeName=").append(nodeName)
				.append("listener=").append(listener).append("expressionType=").append(expressionType).append("]");
			return buf.toString();
		}
	}
	
	private static final String COPYRIGHT =
	"\nLicensed Materials - Property of Example Corp\n" +
	"(C)Copyright Example Corporation 2006.\n" +
	"All Rights Reserved\n" +
	"US Government Users Restricted Rights - Use, duplication\n" +
	"or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";
}
