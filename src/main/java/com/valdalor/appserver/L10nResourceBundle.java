/*
 * Supplies English text for an internal-error page and a service-suspended page as a list-based
 * resource bundle keyed by numeric strings. getContents hands a single static table to
 * ListResourceBundle, which looks entries up by key.
 */
package com.valdalor.appserver;

import java.util.ListResourceBundle;

public class L10nResourceBundle extends ListResourceBundle {

	/**
	 * Keys 100 to 105 are plain text fragments, each a heading or paragraph. Key 106 holds a
	 * complete block of HTML markup with its own headings.
	 */
	static final Object[][] m_aoLocalizedResources = {
		{ "100", "Sorry, an internal error has occurred" },
		{ "101", "An error has occurred within the web application." +
				" This could indicate a problem with the URL, the system's configuration," +
				" or possibly, a defect in the application itself." },
		{ "102", "What to do next?" },
		{ "103", "Try accessing the application again using a URL that you know to have worked previously." +
				" If you still encounter problems, see your system administrator." },
		{ "104", "Information for system administrators" },
		{ "105", "If you are unable to diagnose the cause of the problem, please supply the information below to your application vendor." },
		{ "106", "<h1>Sorry, the service is suspended</h1>\n" +
				"<p>The service you are trying to access has been suspended for maintenance and is therefore currently unavailable.</p>\n" +
				"<h4>What to do next?</h4>\n" +
				"<p>Please retry the operation later. If you still encounter problems, see your system administrator.</p>\n" }
	};

	@Override
	protected Object[][] getContents() {
		// Returns the static array itself, not a copy, so every instance shares the same entries.
		return m_aoLocalizedResources;
	}

}
