package com.ibm.correlation.util;

/**
 * Defines the classes generated for expressions from their class file bytes. Each class gets a
 * loader of its own whose parent is the loader of this library, so the generated code sees the
 * library's classes.
 */
public class ExpressionClassLoader extends ClassLoader
{
    /**
     * The package of the generated expression classes.
     */
    public static final String DYNAMIC_EXPRESSIONS_PACKAGE = "com.ibm.correlation.expressions.dynamic";

    private ExpressionClassLoader()
    {
        super(ExpressionClassLoader.class.getClassLoader());
    }

    public static Class loadClass(String name, byte[] classBytes)
    {
        return new ExpressionClassLoader().defineClass(name, classBytes, 0, classBytes.length);
    }
}
