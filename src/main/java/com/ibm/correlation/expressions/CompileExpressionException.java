/*
 * Carries the failure of compiling generated Java code for expressions. The message id and inserts
 * go to the base exception, while the generated source text and the raw compiler output are kept
 * beside an ordered list of per-line error records. Callers append records with
 * addExpressionError, for lines that were mapped back to a rule expression, and with
 * addInternalError, for lines that could not be mapped. getLineInfo hands the records out as an
 * array, and toString appends each record's catalog-formatted text after the base message, one
 * record per line.
 */
package com.ibm.correlation.expressions;

import com.ibm.correlation.ACTException;

import java.util.ArrayList;
import java.util.List;

public class CompileExpressionException extends ACTException
{
   private static final String COPYRIGHT = 
      "\nLicensed Materials - Property of Acme Vendor\n(C)Copyright Acme Vendor 2006.\nAll Rights Reserved\nUS Government Users Restricted Rights - Use, duplication\nor disclosure restricted by GSA ADP Schedule Contract with Acme Vendor.\n";  

   /**
    * Raw list holding ExpressionLineInfo and InternalLineInfo entries in the order they were
    * added; both constructors end up creating it empty, so it is never null.
    */
   private List compilerErrors;
   private String languageSource = null;
   private String compilerOutput = null;
   /**
    * Becomes true as soon as an internal error is recorded and is never reset.
    */
   private boolean printSource = false;
   
   public CompileExpressionException( 
      String sMessageId,
      String languageSource,
      String javacOutput,
      Object[] inserts)
   {
      super(sMessageId,DEFAULT_CATALOG,inserts);
      this.languageSource = languageSource;
      this.compilerOutput = javacOutput;
      this.compilerErrors = new ArrayList();
   }

   public CompileExpressionException( 
      String sMessageId,
      Object[] inserts)
   {
      // Delegates with null source and output, so the error list is still created.
      this(sMessageId,null,null,inserts);
   }

   protected void addExpressionError(
      int srcLnNbr, 
      int xmlLnNbr,
      int expLnNbr,
      String lineMessage,
      String lineExpText)
   {
      // Both texts are trimmed before storing, so a null message or statement throws
      // NullPointerException and nothing is added.
      compilerErrors.add(
         new ExpressionLineInfo( srcLnNbr, xmlLnNbr, expLnNbr, 
            lineMessage.trim(), lineExpText.trim()));
   }

   protected void addInternalError( 
      int srcLnNbr, 
      String lineMessage)
   {
      printSource = true;
      compilerErrors.add( 
         new InternalLineInfo( srcLnNbr, lineMessage.trim()));
   }
        
   public LineInfo[] getLineInfo()
   {
      // The typed array is sized to the list, so with no recorded errors the result is an empty
      // array rather than null.
      return (LineInfo[])compilerErrors.toArray(
         new LineInfo[compilerErrors.size()]);
   }
   
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append(super.toString());
      // Each record is rendered by its own toString, so expression and internal errors use
      // different catalog formats.
      for (int i=0; i<compilerErrors.size(); i++)
      {
         sb.append( "\n").append( compilerErrors.get(i));
      } 
      sb.append( "\n");
            
      return sb.toString();           
   }
   
   /**
    * The record classes are inner, not static, so every record belongs to an enclosing exception
    * instance; their constructors are package-private.
    */
   public abstract class LineInfo
   {
      private static final String COPYRIGHT = 
         "\n\n(C) Copyright Acme Vendor 2006.\n\n";
   
      protected final int lineNbrSrc;
      protected final String message;
      
      LineInfo( int srcLnNbr, String message)
      {
         this.lineNbrSrc = srcLnNbr;
         this.message = message;
      }
      
      public String getMessage() 
      { 
         return message; 
      }
   
      public int getLineNumberSource()
      {
         return lineNbrSrc;
      }
   }
   
   /**
    * Record for an error that could be placed inside an expression: the generated-source line, the
    * line in the rules XML file, the line within the expression, and the offending statement text.
    */
   public class ExpressionLineInfo extends LineInfo
   {
      private static final String COPYRIGHT = 
         "\n\n(C) Copyright Acme Vendor 2006.\n\n";
      
      private final int lineNbrXML;
      private final int lineNbrExpression;
      private final String sourceLine;
      
      ExpressionLineInfo(
         int srcLnNbr, 
         int xmlLnNbr,
         int expLnNbr,
         String message, 
         String sourceLine)
      {
         super( srcLnNbr, message);
         this.lineNbrXML = xmlLnNbr;
         this.lineNbrExpression = expLnNbr;
         this.sourceLine = sourceLine;
      }
      
      public int getLineNumberXML() 
      { 
         return lineNbrXML; 
      }
   
      public int getLineNumberExpression()
      {
         return lineNbrExpression;
      }
      
      public String getSourceStatement()
      {
         return sourceLine;
      }
      
      public String toString()
      {
         // The generated-source line is not part of this text; only the XML line, the expression
         // line, the statement and the message fill the catalog entry, in that order.
         Object[] inserts = new Object[] 
         { 
            new Integer(lineNbrXML), 
            new Integer(lineNbrExpression), 
            sourceLine, 
            message 
         };
         return DEFAULT_CATALOG.getMessage( 
            "EXPRESSION_LINE_INFO",
            inserts);
      }
   }

   /**
    * Record for an error that could not be tied to an expression, so only the generated-source
    * line and the message are known.
    */
   public class InternalLineInfo extends LineInfo
   {
      private static final String COPYRIGHT = 
         "\n\n(C) Copyright Acme Vendor 2006.\n\n";
   
      InternalLineInfo(
         int srcLnNbr, 
         String message)
      {
         super( srcLnNbr, message);
      }
      
      public String toString()
      {
         Object[] inserts = new Object[] 
         { 
            new Integer(lineNbrSrc), 
            message 
         };
         return DEFAULT_CATALOG.getMessage( 
            "INTERNAL_LINE_INFO",
            inserts);
      }
   }
}
