package com.valdalor.appserver.servlet;

import com.valdalor.application.ApplicationException;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * This class provides a set of useful localization functions which do not rely on any session (user) specific data.
 */
public class Localization {

	/**
	 * The locale used when no language supported by the web application is found in the request.
	 */
	public static final Locale          DEFAULT_PREFERRED_LOCALE                                      = Locale.UK;

	/**
	 * Keys are prefixed with the class name so they do not clash with other request attributes.
	 */
	private static final String         REQUEST_ATTRIBUTE_LOCALE_OF_PREFERRED_SUPPORTED_LANGUAGE_OF_REQUEST =
	                                                                                                        Localization.class
	                                                                                                                .getName()
	                                                                                                                + "LocaleOfPreferredSupportedLanguageOfRequest";

	private static final String         REQUEST_ATTRIBUTE_LANGUAGE_OF_PAGE_RESOURCE_BEING_SERVED      =
	                                                                                                        Localization.class
	                                                                                                                .getName()
	                                                                                                                + "LanguageOfPageResourceBeingServed";

	private static final String         NEW_LOCALIZED_FILENAME_PATTERN                                = "(.*\\.xml)\\.([a-z]{2})$";

	private static final String         NEW_NON_LOCALIZED_FILENAME_PATTERN                            = "(.*\\.xml)$";

	/*
	 * These patterns are compiled once when this class is initialized.
	 */

	private static final Pattern        NEW_FILENAME_WITH_LOCALE_ID_PATTERN                           = Pattern.compile("(.*\\.xml)\\.([a-z]{2})$");


	/**
	 * With the pattern above, "/a/Page.xml.de" gives group 1 "/a/Page.xml" and group 2 "de". Only
	 * two lower-case letters after ".xml" count, so "Page.xml.DE" carries no code. This pattern
	 * matches names ending in ".xml", with group 1 being the whole name.
	 */
	private static final Pattern        NEW_FILENAME_WITHOUT_LOCALE_ID_PATTERN                        = Pattern.compile("(.*\\.xml)$");


	/**
	 * Returns the language code appended to the requested page name (e.g. "de" for "Page.xml.de"), or null if the name
	 * has none.
	 */
	private static String getLanguageCodeFromRequestedPage(final String sNameOfRequestedPage)
	        throws ApplicationException {
		// The code is returned whether or not the web application supports it; callers check the
		// set.
		final Matcher matcher = getMatcherForLanguageSpecificPageName(sNameOfRequestedPage);
		if (!matcher.matches()) {
			// sNameOfRequestedPage has no language identifier at the end.
			return null;
		}
		final String sLanguageCode = matcher.group(2);
		return sLanguageCode;
	}

	/**
	 * Returns the absolute path of the version of the requested page for the given language if such a file exists,
	 * otherwise null.
	 * 
	 * Language specific versions are named after the ".xml" page with the language code appended, e.g. "/Page.xml.de".
	 */
	private static String getLanguageSpecificVersionOfRequestedPage(final String sAbsolutePathToRequestedPage,
	        final String sLanguage) {
		// Null when the path does not end in ".xml". Example: "/a/Page.xml" and "de" give
		// "/a/Page.xml.de", returned only if that file exists.
		final String sFileName = Localization.getPageNameWithGivenLanguageCodeInserted(
		        sAbsolutePathToRequestedPage, sLanguage
		);
		if (sFileName == null || !new File(sFileName).exists()) {
			return null;
		}
		return sFileName;
	}

	/**
	 * Returns the first Locale of the request whose language is supported by the web application, or
	 * DEFAULT_PREFERRED_LOCALE if there is none. The result is cached as a request attribute.
	 * 
	 * @param context
	 * @param request
	 * @return the preferred supported Locale of the request
	 */
	public static final Locale getPreferredSupportedLocaleFromRequest(final ServletContext context,
	        final HttpServletRequest request) throws ApplicationException {
		// Cached per request, so the request's Locales are scanned only once.
		final Object o = request.getAttribute(REQUEST_ATTRIBUTE_LOCALE_OF_PREFERRED_SUPPORTED_LANGUAGE_OF_REQUEST);
		assert o == null || o instanceof Locale;
		if (o instanceof Locale) {
			// Already determined for this request.
			return (Locale) o;
		}

		// Returned when no language of the request's Locales is supported.
		Locale preferredSupportedLocale = Localization.DEFAULT_PREFERRED_LOCALE;
		// Relies on the set stored by DefaultServletContextListener, which must exist for this
		// context.
		final HashSet<String> setOfLanguagesSupportedByWebApp = getSetOfLanguagesSupportedByWebApp(context);
		// Locales in decreasing order of preference.
		final Enumeration<?> browserSupportedLocales = request.getLocales();

		// The first supported language wins and the whole Locale is kept, so "de-AT" yields de_AT
		// when "de" is supported. Per the Servlet API, a request without Accept-Language yields
		// the server's default locale.
		while (browserSupportedLocales.hasMoreElements()) {
			final Locale testLocale = (Locale) browserSupportedLocales.nextElement();
			final String sLanguageFromBrowser = testLocale.getLanguage();
			// Skip Locales without a language.
			if (sLanguageFromBrowser.length() == 0) {
				continue;
			}
			if (setOfLanguagesSupportedByWebApp.contains(sLanguageFromBrowser)) {
				preferredSupportedLocale = testLocale;
				break;
			}
		}


		request.setAttribute(REQUEST_ATTRIBUTE_LOCALE_OF_PREFERRED_SUPPORTED_LANGUAGE_OF_REQUEST, preferredSupportedLocale);
		return preferredSupportedLocale;
	}

	/**
	 * Returns the language of the page resource being served, as set by setLanguageOfPageResourceBeingServed.
	 * 
	 * @param request
	 * @return the upper case language code of the page being served
	 * @throws ApplicationException if the language has not been set for this request
	 */
	public static final String getLanguageOfPageResourceBeingServed(final HttpServletRequest request)
	        throws ApplicationException {
		// Only setLanguageOfPageResourceBeingServed stores this attribute, always as an upper-case
		// String.
		final Object o = request.getAttribute(REQUEST_ATTRIBUTE_LANGUAGE_OF_PAGE_RESOURCE_BEING_SERVED);
		assert o == null || o instanceof String;
		if (o instanceof String) {
			return (String) o;
		}
		throw new ApplicationException(
		        -1,
		        "REQUEST_ATTRIBUTE_LANGUAGE_OF_PAGE_RESOURCE_BEING_SERVED has not been set or is not a String object. "
		);
	}

	/**
	 * Stores the language upper-cased, e.g. "de" becomes "DE". Locale.UK keeps this mapping
	 * independent of the default locale.
	 */
	static final void setLanguageOfPageResourceBeingServed(final HttpServletRequest request, final LocalizedPage lp) {
		if (lp == null) {
			throw new NullPointerException("lp must not be null");
		}
		assert lp.getISO639Language() != null;
		request.setAttribute(REQUEST_ATTRIBUTE_LANGUAGE_OF_PAGE_RESOURCE_BEING_SERVED, lp.getISO639Language()
		        .toUpperCase(Locale.UK));
	}

	/**
	 * Determines the page to serve and its language.
	 * 
	 * A supported language code embedded in the requested page name takes precedence. Otherwise the preferred languages
	 * are tried in order, and finally DEFAULT_PREFERRED_LOCALE. If the requested page exists, a language is chosen when a
	 * "Resource-XX.xml" file for it exists in the same directory; if it doesn't exist, a language specific version of the
	 * page ("Page.xml.xx") is looked for.
	 * 
	 * @param sAbsolutePathToRequestedPage
	 * @param preferredPageLanguages
	 * @param context
	 * @return the page to serve together with its language
	 * @throws ApplicationException
	 */
	public static final LocalizedPage getLocalizedXmlPage(final String sAbsolutePathToRequestedPage,
	        final Enumeration<Locale> preferredPageLanguages, final ServletContext context) throws ApplicationException {
		// Example with "de" supported: "/a/Page.xml.de" that does not exist, while
		// "/a/Resource-DE.xml" does, is served as "/a/Page.xml" in "de". Otherwise the requested
		// path is returned as is, even if missing. An unsupported embedded code falls through to
		// the preferred languages.
		final String sLanguageEmbeddedInRequestedPage = getLanguageCodeFromRequestedPage(sAbsolutePathToRequestedPage);
		final File fileInQuestion = new File(sAbsolutePathToRequestedPage);
		final boolean bFileInQuestionExists = fileInQuestion.exists();
		final HashSet<String> setOfLanguagesSupportedByWebApp = getSetOfLanguagesSupportedByWebApp(context);
		if (sLanguageEmbeddedInRequestedPage != null
		        && setOfLanguagesSupportedByWebApp.contains(sLanguageEmbeddedInRequestedPage)) {
			if (!bFileInQuestionExists
			        && resourceFileForLanguageExistsInSameDirectory(fileInQuestion, sLanguageEmbeddedInRequestedPage)) {
				// e.g. "/Page.xml.de" doesn't exist but German resources do, so serve "/Page.xml" in German.
				final String sAbsolutePathToPage = Localization.getPageNameWithLanguageCodeRemoved(sAbsolutePathToRequestedPage);
				return new LocalizedPage(sAbsolutePathToPage, sLanguageEmbeddedInRequestedPage);
			}
			return new LocalizedPage(sAbsolutePathToRequestedPage, sLanguageEmbeddedInRequestedPage);
		}

		// Try the preferred languages in order.
		while (preferredPageLanguages.hasMoreElements()) {
			final String sLanguage = preferredPageLanguages.nextElement().getLanguage();
			if (sLanguage.length() == 0 || !setOfLanguagesSupportedByWebApp.contains(sLanguage)) {
				continue;
			}
			// An existing page takes a language only if that language's Resource-XX.xml is beside
			// it. Otherwise the next preferred language is tried.
			if (bFileInQuestionExists && resourceFileForLanguageExistsInSameDirectory(fileInQuestion, sLanguage)) {
				return new LocalizedPage(
				        sAbsolutePathToRequestedPage,
				        sLanguage
				);
			}
			// A missing page is served through its language specific copy, e.g. "/a/Page.xml.fr".
			if (!bFileInQuestionExists && sLanguageEmbeddedInRequestedPage == null) {
				final String sLanguageSpecificVersionOfRequestedPage = getLanguageSpecificVersionOfRequestedPage(
				        sAbsolutePathToRequestedPage, sLanguage
				);
				if (sLanguageSpecificVersionOfRequestedPage != null) {
					return new LocalizedPage(
					        sLanguageSpecificVersionOfRequestedPage,
					        sLanguage
					);
				}
			}
		}
		// web.xml must declare the default language, i.e. a KtDefaultXsltFile-EN parameter for
		// Locale.UK's "en".
		assert setOfLanguagesSupportedByWebApp.contains(DEFAULT_PREFERRED_LOCALE.getLanguage());
		// Fall back onto the default language.
		if (bFileInQuestionExists
		        && resourceFileForLanguageExistsInSameDirectory(fileInQuestion, DEFAULT_PREFERRED_LOCALE.getLanguage())) {
			return new LocalizedPage(
			        sAbsolutePathToRequestedPage,
			        DEFAULT_PREFERRED_LOCALE.getLanguage()
			);
		}
		if (!bFileInQuestionExists && sLanguageEmbeddedInRequestedPage == null) {
			final String sLanguageSpecificVersionOfRequestedPage = getLanguageSpecificVersionOfRequestedPage(
			        sAbsolutePathToRequestedPage, DEFAULT_PREFERRED_LOCALE.getLanguage()
			);
			if (sLanguageSpecificVersionOfRequestedPage != null) {
				return new LocalizedPage(
				        sLanguageSpecificVersionOfRequestedPage,
				        DEFAULT_PREFERRED_LOCALE.getLanguage()
				);
			}
		}
		// Last resort is the requested path in the default language, whether or not the file or
		// its resources exist.
		return new LocalizedPage(sAbsolutePathToRequestedPage, DEFAULT_PREFERRED_LOCALE.getLanguage());
	}

	/**
	 * Returns a matcher of NEW_FILENAME_WITH_LOCALE_ID_PATTERN against the given page name; matches() has already been
	 * called on it.
	 */
	private static Matcher getMatcherForLanguageSpecificPageName(final String sNameOfRequestedPage)
	        throws ApplicationException {
		// The pattern defines exactly two groups: base name and language code.
		final Matcher matcher = NEW_FILENAME_WITH_LOCALE_ID_PATTERN.matcher(sNameOfRequestedPage);
		if (matcher.matches()) {
			if (matcher.groupCount() != 2) {
				throw new ApplicationException(
				        -1,
				        "Unexpected number of groups have been matched when looking for language code in requested page name. Expected 2 group, found "
				                + matcher.groupCount() + "."
				);
			}
		}
		return matcher;
	}

	/**
	 * Returns the page name with the given language code appended (e.g. "Page.xml" and "de" give "Page.xml.de"), or null
	 * if the page name does not end in ".xml".
	 */
	private static String getPageNameWithGivenLanguageCodeInserted(final String sAbsolutePathToRequestedPage,
	        final String sLanguage) {
		// Precondition: the path carries no language code yet. The check is wrapped because the
		// callee declares a checked exception, and it runs only with assertions enabled.
		try {
			assert getLanguageCodeFromRequestedPage(sAbsolutePathToRequestedPage) == null;
		} catch (final ApplicationException e) {
			e.printStackTrace();
			throw new AssertionError("getLanguageCodeFromRequestedPage(sAbsolutePathToRequestedPage) threw unexpected exception.");
		}
		// The code must already be lower-case, as Locale.getLanguage() returns it.
		assert sLanguage.toLowerCase(Locale.UK).equals(sLanguage);
		String sExistentPage = null;
		final Matcher matcher = NEW_FILENAME_WITHOUT_LOCALE_ID_PATTERN.matcher(sAbsolutePathToRequestedPage);
		if (matcher.matches()) {
			sExistentPage = matcher.group(1) + '.' + sLanguage;
		}
		return sExistentPage;
	}

	/**
	 * Inverse of getPageNameWithGivenLanguageCodeInserted: "/a/Page.xml.de" gives "/a/Page.xml".
	 * Returns null if the name carries no language code.
	 */
	private static String getPageNameWithLanguageCodeRemoved(final String sNameOfRequestedPage) throws ApplicationException {
		assert getLanguageCodeFromRequestedPage(sNameOfRequestedPage) != null;
		final Matcher matcher = getMatcherForLanguageSpecificPageName(sNameOfRequestedPage);

		String sBaseName = null;
		if (matcher.matches()) {
			sBaseName = matcher.group(1);
		}
		return sBaseName;
	}

	/**
	 * Reads the lower-case codes stored by initializeSetOfLanguageCodesSupportedByWebApplication.
	 * Returns null if that has not run for this context.
	 */
	private static final HashSet<String> getSetOfLanguagesSupportedByWebApp(final ServletContext context)
	        throws ApplicationException {
		final HashSet<String> setOfLanguagesSupportedByWebApp = (HashSet<String>) context
                .getAttribute("SetOfLanguageCodesSupportedByWebApplication");
		return setOfLanguagesSupportedByWebApp;
	}

	/*
	 * Returns true if a "Resource-XX.xml" file for the given language exists in the directory of the given file.
	 */
	private static boolean resourceFileForLanguageExistsInSameDirectory(final File pageContainingDirective, final String sLanguage) {
		boolean resourceExistsInSameDirectory = false;
		// "/a/Page.xml" and "de" check "/a/Resource-DE.xml". toUpperCase() follows the JVM default
		// locale, which the listener sets to Locale.UK.
		final File actualFileTaggedWithLanguage = new File(pageContainingDirective.getParent() + File.separator
		        + "Resource-" + sLanguage.toUpperCase() + ".xml");
		if (actualFileTaggedWithLanguage.exists()) {
			resourceExistsInSameDirectory = true;
		}
		return resourceExistsInSameDirectory;
	}

	/**
	 * The result of <code>getLocalizedXmlPage</code>: the absolute path of the page to serve and its ISO 639 language
	 * code.
	 */
	public static class LocalizedPage {

		private final String m_sAbsolutePathToPage;

		private final String m_sLanguage;

		/**
		 * @throws ApplicationException if either argument is null or an empty string.
		 */
		LocalizedPage(final String sAbsolutePathToPage, final String sLanguage) throws ApplicationException {
			// Both values must be non-empty, so getPageName and getISO639Language never return
			// null or an empty string.
			if (sAbsolutePathToPage == null || sAbsolutePathToPage.length() == 0) {
				throw new ApplicationException(-1, "sAbsolutePathToPage must not be null or an empty string.");
			}
			if (sLanguage == null || sLanguage.length() == 0) {
				throw new ApplicationException(-1, "sLanguage must not be null or an empty string.");
			}
			m_sAbsolutePathToPage = sAbsolutePathToPage;
			m_sLanguage = sLanguage;
		}

		/**
		 * Returned as given, lower-case from the callers in this class.
		 * setLanguageOfPageResourceBeingServed upper-cases it.
		 */
		public String getISO639Language() {
			return m_sLanguage;
		}

		public String getPageName() {
			return m_sAbsolutePathToPage;
		}
	}
}
