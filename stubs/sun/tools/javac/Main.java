/*
 * Stand-in for the old JDK's sun.tools.javac.Main, which no registry serves. It has only what
 * SourceCompilerSun calls, and hands the real work to the JDK's compiler (javax.tools).
 */
package sun.tools.javac;

import java.io.OutputStream;

import javax.tools.ToolProvider;

public class Main
{
    private final OutputStream out;

    /**
     * @param out receives the compiler's messages
     * @param program the name the compiler runs under; the JDK's compiler does not use it
     */
    public Main(OutputStream out, String program)
    {
        this.out = out;
    }

    /**
     * Compiles with javac's command-line arguments.
     *
     * @return true only when the compiler reported no errors
     */
    public boolean compile(String[] args)
    {
        return ToolProvider.getSystemJavaCompiler().run(null, out, out, args) == 0;
    }
}
