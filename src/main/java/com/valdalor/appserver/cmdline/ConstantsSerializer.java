package com.valdalor.appserver.cmdline;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ConstantsSerializer {

  public static void main (String[] aArgs) {
    try {
      String sOutFile = aArgs[0];
      PrintWriter aOut = new PrintWriter(new FileWriter(new File(sOutFile)));
      
      writeHeading(aOut);
      
      for (int i = 1; i < aArgs.length; i++) {
        Class<?> aClass = Class.forName(aArgs[i]);
        serializeConstants(aClass, aOut);
      } // End for (int i = 1; i < aArgs.length; i++).
      
      aOut.close();
    } // End try.
    catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    } // End catch.
  } // End main.
  
  
  protected static void serializeConstants (Class<?> anObjectClass, PrintWriter aOut) throws Exception {
    Object aObject = anObjectClass.newInstance();
    Field[] aFields = anObjectClass.getFields();
    
    aOut.println("");
    aOut.println("/* Constants from class " + anObjectClass.getName() + " */");
    
    for (int i = 0; i < aFields.length; i++) {
      Field aField = aFields[i];
      
      if (Modifier.isStatic(aField.getModifiers()) && Modifier.isFinal(aField.getModifiers())) {
        if (aField.get(aObject) instanceof Integer) {
          aOut.println("#define " + aField.getName() + " " + aField.getInt(aObject));
        } // End if (aField.get(aObject) instanceof Integer).
        else if (aField.get(aObject) instanceof String) {
          aOut.println("#define " + aField.getName() + " \"" + (String)aField.get(aObject) + "\"");
        } // End else (aField.get(aObject) instanceof String).
      } // End if (Modifier.isStatic(aField.getModifiers()) && Modifier.isFinal(aField.getModifiers())).
    } // End for (int i = 0; i < aFields.length; i++).
  } // End serializeConstants.
 
  
  protected static void writeHeading(PrintWriter aOut) {
    aOut.println("/* DO NOT EDIT. This file is generated automatically during the build process. */");
    aOut.println("");
  } // End writeHeading.

  
  
} // End ConstantsSerializer.
