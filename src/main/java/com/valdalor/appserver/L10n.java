/*
 * Looks up text for the framework's own pages from one resource bundle family, keyed by the
 * numeric-string constants below, in the caller's locale.
 */
package com.valdalor.appserver;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides access to localizable strings that are used by the AppServer framework itself.
 *  
 */
public class L10n {

  /**
   * ResourceBundle.getBundle adds locale suffixes to this base name and falls back to the base
   * bundle when no closer match exists.
   */
  private static final String BUNDLE_BASE_NAME                = "com.valdalor.appserver.L10nResourceBundle";
  
  /**
   * These keys must match entries in the bundle; unknown keys are not checked until lookup.
   */
  public static final String IE_INTERNAL_ERROR_MESSAGE_PAGE_TITLE = "100";
  public static final String IE_INTERNAL_ERROR_MESSAGE_PAGE_SUMMARY = "101";
  public static final String IE_WHAT_TO_DO_NEXT_SECTION_TITLE = "102";
  public static final String IE_WHAT_TO_DO_NEXT_SECTION_MESSAGE = "103";
  public static final String IE_INFORMATION_FOR_SYSTEM_ADMINS_SECTION_TITLE = "104";
  public static final String IE_INFORMATION_FOR_SYSTEM_ADMINS_SECTION_MESSAGE = "105";
  
  public static final String SS_DEFAULT_SERVICE_SUSPENDED_MESSAGE_BODY = "106";
  
  
  public static String getResourceString(Locale aLocale, String sResourceBundleKey) {
    ResourceBundle aResourceBundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, aLocale);
    // Throws MissingResourceException if neither the locale's bundle nor its parents define the
    // key.
    String sResourceString = aResourceBundle.getString(sResourceBundleKey);
    return (sResourceString);
  } // End getResourceString.

} // End L10n.
