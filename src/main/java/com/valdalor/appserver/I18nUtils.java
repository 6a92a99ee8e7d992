package com.valdalor.appserver;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;

/**
 * I18nUtils is one of a set of utility classes that allow strings to be processed for i18n/l10n.
 * <p>
 * These methods should be used when:
 * <ul><li>Escaping strings for XML
 * <li>Replacing placeholders in strings with run-time values.
 * </ul>
 * 
 */
public class I18nUtils {

  /**
   * Escape a string for inclusion in XML.
   */
  public static final String escapeForXML (String sXML) {
    // The ampersand must be replaced first. Otherwise the entities added by the later steps would
    // be escaped again, e.g. "<" -> "&lt;" -> "&amp;lt;". A null input passes through
    // StringUtils.replace and comes back null.
    sXML = StringUtils.replace(sXML, "&", "&amp;");
    sXML = StringUtils.replace(sXML, "'", "&apos;");
    sXML = StringUtils.replace(sXML, "\"", "&quot;");
    sXML = StringUtils.replace(sXML, "<", "&lt;");
    sXML = StringUtils.replace(sXML, ">", "&gt;");
    return (sXML);
  } // End escapeForXML.


  /**
   * This is literal text substitution, not MessageFormat: quotes are not special and numbers are
   * not locale-formatted. A null parameter throws NullPointerException from toString().
   */
  public static final String replace(String sToProcess, Object aParam1) {
    sToProcess = StringUtils.replace(sToProcess, "{0}", aParam1.toString());
    return (sToProcess);
  } // End replace.


  public static final String replace(String sToProcess, Object aParam1, Object aParam2) {
    sToProcess = StringUtils.replace(sToProcess, "{0}", aParam1.toString());
    sToProcess = StringUtils.replace(sToProcess, "{1}", aParam2.toString());
    return (sToProcess);
  } // End replace.


  /**
   * Placeholders are filled in order, so text inserted for one parameter can be replaced by a
   * later step. For example, replace("{0}-{1}", "{1}", "x") gives "x-x".
   */
  public static final String replace(String sToProcess, Object aParam1, Object aParam2, Object aParam3) {
    sToProcess = StringUtils.replace(sToProcess, "{0}", aParam1.toString());
    sToProcess = StringUtils.replace(sToProcess, "{1}", aParam2.toString());
    sToProcess = StringUtils.replace(sToProcess, "{2}", aParam3.toString());
    return (sToProcess);
  } // End replace.


  public static final String replace(String sToProcess, Object aParam1, Object aParam2, Object aParam3, Object aParam4) {
    sToProcess = StringUtils.replace(sToProcess, "{0}", aParam1.toString());
    sToProcess = StringUtils.replace(sToProcess, "{1}", aParam2.toString());
    sToProcess = StringUtils.replace(sToProcess, "{2}", aParam3.toString());
    sToProcess = StringUtils.replace(sToProcess, "{3}", aParam4.toString());
    return (sToProcess);
  } // End replace.


  public static final String replace(String sToProcess, Object aParam1, Object aParam2, Object aParam3, Object aParam4, Object aParam5) {
    sToProcess = StringUtils.replace(sToProcess, "{0}", aParam1.toString());
    sToProcess = StringUtils.replace(sToProcess, "{1}", aParam2.toString());
    sToProcess = StringUtils.replace(sToProcess, "{2}", aParam3.toString());
    sToProcess = StringUtils.replace(sToProcess, "{3}", aParam4.toString());
    sToProcess = StringUtils.replace(sToProcess, "{4}", aParam5.toString());
    return (sToProcess);
  } // End replace.


  public static final String replace(String sToProcess, Object aParam1, Object aParam2, Object aParam3, Object aParam4, Object aParam5, Object aParam6) {
    sToProcess = StringUtils.replace(sToProcess, "{0}", aParam1.toString());
    sToProcess = StringUtils.replace(sToProcess, "{1}", aParam2.toString());
    sToProcess = StringUtils.replace(sToProcess, "{2}", aParam3.toString());
    sToProcess = StringUtils.replace(sToProcess, "{3}", aParam4.toString());
    sToProcess = StringUtils.replace(sToProcess, "{4}", aParam5.toString());
    sToProcess = StringUtils.replace(sToProcess, "{5}", aParam6.toString());
    return (sToProcess);
  } // End replace.

  
  public static final String replace(String sToProcess, Object aParam1, Object aParam2, Object aParam3, Object aParam4, Object aParam5, Object aParam6, Object aParam7) {
    sToProcess = StringUtils.replace(sToProcess, "{0}", aParam1.toString());
    sToProcess = StringUtils.replace(sToProcess, "{1}", aParam2.toString());
    sToProcess = StringUtils.replace(sToProcess, "{2}", aParam3.toString());
    sToProcess = StringUtils.replace(sToProcess, "{3}", aParam4.toString());
    sToProcess = StringUtils.replace(sToProcess, "{4}", aParam5.toString());
    sToProcess = StringUtils.replace(sToProcess, "{5}", aParam6.toString());
    sToProcess = StringUtils.replace(sToProcess, "{6}", aParam7.toString());
    return (sToProcess);
  } // End replace.
  

  /**
   * A null array returns the text unchanged. A null element is skipped and its placeholder stays
   * in the text: "{0}{1}" with {"a", null} gives "a{1}".
   */
  public static final String replace(String sToProcess, Object[] aParams) {
    if (aParams == null) 
      return sToProcess;
    
    for (int i = 0; i < aParams.length; i++) {
      if (aParams[i] != null)
        sToProcess = StringUtils.replace(sToProcess, "{" + i + "}", aParams[i].toString());
    } // End for (int i = 0; i < aParams.length; i++).
    
    return (sToProcess);
  } // End replace.


  /**
   * Formats a complex message.
   * <p>
   * Currently just a wrapper around the MessageFormat class. 
   */
  public static final String formatMessage(String sPattern, Object aValues) {
    // MessageFormat treats a single quote as an escape, so an apostrophe in the pattern must be
    // written as two. aValues must be an Object[] or null, because MessageFormat casts it to an
    // array. The pattern is parsed again on every call.
    MessageFormat aMessageFormat = new MessageFormat(sPattern);
    String sFormattedMessage = aMessageFormat.format(aValues);
    return (sFormattedMessage);
  } // End formatMessage.

  /**
   * Formats a complex message with two argument values.
   * <p>
   * Currently just a wrapper around the MessageFormat class. 
   */
  public static final String formatMessage(String sPattern, Object aValue0, Object aValue1) {
    MessageFormat aMessageFormat = new MessageFormat(sPattern);
    // Unlike replace(), numbers and dates are formatted for the default locale, so 1234 may appear
    // as "1,234". Null values print as "null". Placeholders beyond the supplied values stay as
    // written, e.g. "{2}".
    String sFormattedMessage = aMessageFormat.format(new Object[] {aValue0, aValue1});
    return (sFormattedMessage);
  } // End formatMessage.
  
  
  /**
   * Formats a complex message with three argument values.
   * <p>
   * Currently just a wrapper around the MessageFormat class. 
   */
  public static final String formatMessage(String sPattern, Object aValue0, Object aValue1, Object aValue2) {
    MessageFormat aMessageFormat = new MessageFormat(sPattern);
    String sFormattedMessage = aMessageFormat.format(new Object[] {aValue0, aValue1, aValue2});
    return (sFormattedMessage);
  } // End formatMessage.

  
  /**
   * Formats a complex message with four argument values.
   * <p>
   * Currently just a wrapper around the MessageFormat class. 
   */
  public static final String formatMessage(String sPattern, Object aValue0, Object aValue1, Object aValue2, Object aValue3) {
    MessageFormat aMessageFormat = new MessageFormat(sPattern);
    String sFormattedMessage = aMessageFormat.format(new Object[] {aValue0, aValue1, aValue2, aValue3});
    return (sFormattedMessage);
  } // End formatMessage.

  
  /**
   * Formats a complex message with an array of argument values.
   * <p>
   * Currently just a wrapper around the MessageFormat class. 
   */
  public static final String formatMessage(String sPattern, Object[] aValues) {
    MessageFormat aMessageFormat = new MessageFormat(sPattern);
    // A null array leaves every placeholder in the output unchanged.
    String sFormattedMessage = aMessageFormat.format(aValues);
    return (sFormattedMessage);
  } // End formatMessage.
  
} // End I18nUtils.
