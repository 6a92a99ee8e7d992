package com.valdalor.appserver.http.response;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.L10n;
import com.valdalor.appserver.servlet.Localization;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides methods to send an HTML page back to the client indicating an
 * internal error or that the service is suspended.
 * 
 */
public class ErrorServer
{
	private static String m_sResourceBundleNameForServiceSuspendedMessage = null;
	private static String m_sResourceKeyForServiceSuspendedMessage = null;
	private static Object[] m_aobjServiceSuspendedProgressParameterValues = null;
	private static boolean m_fNeverRefresh = false;

	/**
	 * Sets the resource bundle and key used for subsequent messages served to
	 * the client indicating that the server is suspended. By setting these
	 * parameters to <code>null</code> the built-in generic service suspended
	 * error message is used.
	 * 
	 * @param sResourceBundleName
	 *            a resource bundle name, for example
	 *            <code>"com.myco.mypackage.Progress"</code> or
	 *            <code>null</code> to revert back to the generic service
	 *            suspended error message
	 * @param sResourceKey
	 *            a resource key within the specified resource bundle, for
	 *            example
	 *            <code>"<ProgressCenter"</code> or <code>null</code> to revert
	 *            back to the generic service suspended error message
	 * @param aobjProgressParameterValues
	 *            an {@link Object}[] array of parameter values to substitute
	 *            into the specified progress message or <code>null</code> to
	 *            subsitute no parameter values
	 */
	public static synchronized void setServiceSuspendedMessage(
			String sResourceBundleName, String sResourceKey,
			Object[] aobjProgressParameterValues)
	{
		if (sResourceBundleName == null && sResourceKey != null
				|| sResourceBundleName != null && sResourceKey == null)
			throw new NullPointerException(
					"sResourceBundleName and sResourceKey must both be null or both be not null");

		if (sResourceBundleName != null
				&& sResourceBundleName.trim().length() == 0)
			throw new IllegalArgumentException("sResourceBundleName "
					+ "must not be an empty string");

		if (sResourceKey != null && sResourceKey.trim().length() == 0)
			throw new IllegalArgumentException("sResourceKey must not be an "
					+ "empty string");

		if (aobjProgressParameterValues != null)
			for (int i = 0; i < aobjProgressParameterValues.length; i++)
				if (aobjProgressParameterValues[i] == null)
					throw new IllegalArgumentException(
							"aobjProgressParameters must not contain null entries");

		m_sResourceBundleNameForServiceSuspendedMessage = sResourceBundleName;
		m_sResourceKeyForServiceSuspendedMessage = sResourceKey;
		m_aobjServiceSuspendedProgressParameterValues = aobjProgressParameterValues;
	}

	/**
	 * Serves an HTML response indicating that the service is suspended.
	 * 
	 * @param servletContext
	 *            the application's servlet context
	 * @param httpServletRequest
	 *            the current HTTP servlet request
	 * @param httpServletResponse
	 *            the response object for this request
	 * @throws IOException
	 *             if the response cannot be written
	 */
	public static synchronized void serveServiceSuspendedErrorMessage(
			ServletContext servletContext,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException
	{
		httpServletResponse.setContentType("text/html; charset=UTF-8");
		if (m_sResourceBundleNameForServiceSuspendedMessage != null
				&& !m_fNeverRefresh)
			httpServletResponse.setHeader("refresh", "5");

		PrintWriter printWriter = httpServletResponse.getWriter();
		printWriter.println("<html>");
		writeHTMLHead(printWriter);
		printWriter.println("<body>");

		// fall back to the default locale if the preferred locale cannot be
		// determined
		Locale preferredLocale = null;

		try
		{
			preferredLocale = Localization.getPreferredSupportedLocaleFromRequest(
					servletContext, httpServletRequest);
		} catch (ApplicationException applicationException)
		{
			preferredLocale = Localization.DEFAULT_PREFERRED_LOCALE;
		}

		if (m_sResourceBundleNameForServiceSuspendedMessage == null)
			printWriter.print(L10n.getResourceString(preferredLocale, "106"));
		else
		{
			ResourceBundle resourceBundle = ResourceBundle.getBundle(
					m_sResourceBundleNameForServiceSuspendedMessage,
					preferredLocale);

			String sMessage = resourceBundle
					.getString(m_sResourceKeyForServiceSuspendedMessage);

			sMessage = I18nUtils.replace(sMessage,
					m_aobjServiceSuspendedProgressParameterValues);

			printWriter.print(sMessage);
		}

		printWriter.println("</body>");
		printWriter.println("</html>");
	}

	private static void writeHTMLHead(PrintWriter writer)
	{
		// write the head element and style information
		writer.println("<head>");
		writer.println("<style>");
		writer
				.println("h1,h2,h3,h4,pre,p,ul,li { font-family: \"Lucida Grande\", Arial, Helvetica, sans-serif; }");
		writer.println("p, pre, li { font-size: 90%; }");
		writer.println(".small { font-size: 75%; }");
		writer.println("</style>");
		writer.println("</head>");
	}

	private static String escapeHtml(Object value)
	{
		String s = String.valueOf(value);
		StringBuffer sbEscaped = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '&':
				sbEscaped.append("&amp;");
				break;
			case '<':
				sbEscaped.append("&lt;");
				break;
			case '>':
				sbEscaped.append("&gt;");
				break;
			case '"':
				sbEscaped.append("&quot;");
				break;
			case '\'':
				sbEscaped.append("&#39;");
				break;
			default:
				sbEscaped.append(c);
			}
		}
		return sbEscaped.toString();
	}

	/**
	 * Serves an HTML response to indicate that an internal error occured on the
	 * application server while processing the request.
	 * 
	 * @param servletContext
	 *            the application's servlet context
	 * @param httpServletRequest
	 *            the current HTTP servlet request
	 * @param httpServletResponse
	 *            the response object for this request
	 * @param exception
	 *            the exception that caused the server error.
	 * @throws IOException
	 */
	public static void serveInternalErrorMessage(
			ServletContext servletContext,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, Exception exception)
			throws IOException
	{
		// if the response was already commited we cannot send a page so return
		if (httpServletResponse.isCommitted())
			return;

		httpServletResponse.setContentType("text/html; charset=UTF-8");
		PrintWriter printWriter = httpServletResponse.getWriter();
		printWriter.println("<html>");
		writeHTMLHead(printWriter);
		printWriter.println("<body>");

		// fall back to the default locale if the preferred locale cannot be
		// determined
		Locale preferredLocale = null;

		try
		{
			preferredLocale = Localization.getPreferredSupportedLocaleFromRequest(
					servletContext, httpServletRequest);
		} catch (ApplicationException applicationException)
		{
			preferredLocale = Localization.DEFAULT_PREFERRED_LOCALE;
		}

		String sTitle = L10n.getResourceString(preferredLocale, "100");

		String sShortSubTitle = L10n.getResourceString(preferredLocale, "101");

		String sLongSubTitle = L10n.getResourceString(preferredLocale, "102");

		String sLongDescription = L10n.getResourceString(preferredLocale, "103");

		String sLongDetailInformation = L10n.getResourceString(preferredLocale,
				"104");

		String sLongStackTrace = L10n.getResourceString(preferredLocale, "105");

		printWriter.println("<h1>" + sTitle + "</h1>");
		printWriter.println("<p>" + sShortSubTitle + "</p>");

		printWriter.println("<h4>" + sLongSubTitle + "</h4>");
		printWriter.println("<p>" + sLongDescription + "</p>");
		printWriter.println("<h2>" + sLongDetailInformation + "</h2>");
		printWriter.println("<p>" + sLongStackTrace + "</p>");

		printWriter.println("<h4>Details</h4>");
		printWriter.println("<p><strong>Request URL:</strong> "
				+ escapeHtml(httpServletRequest.getRequestURL()));
		printWriter.println("<br /><strong>Request type:</strong> "
				+ escapeHtml(httpServletRequest.getMethod()));
		printWriter.println("<br /><strong>Content type:</strong> "
				+ escapeHtml(httpServletRequest.getContentType()));

		if (exception instanceof ApplicationException)
			printWriter.println("<br /><strong>Application error code: </strong>"
					+ ((ApplicationException) exception).getErrorCode());

		printWriter.print("<br /><strong>Parameters: </strong> ");
		printWriter.print(escapeHtml(dumpParameters(httpServletRequest)));
		printWriter.print("<br /><strong>Cookies: </strong> ");
		printWriter.print(escapeHtml(dumpCookies(httpServletRequest)));
		printWriter.print("</p>");

		printWriter.println("<h4>Stack trace</h4>");
		printWriter.println("<pre>");
		StringWriter stackTraceWriter = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTraceWriter));
		printWriter.print(escapeHtml(stackTraceWriter));
		printWriter.println("</pre>");

		printWriter.println("</body>");
		printWriter.println("</html>");
	}

	public static String dumpParameters(HttpServletRequest servletRequest)
	{
		StringBuffer sbParameters = new StringBuffer(4096);
		Enumeration<?> enumParameters = servletRequest.getParameterNames();

		while (enumParameters.hasMoreElements())
		{
			String parameterName = (String) enumParameters.nextElement();

			sbParameters.append(parameterName + " = {");
			String[] parameterValues = servletRequest
					.getParameterValues(parameterName);
			for (int i = 0; i < parameterValues.length; ++i)
			{
				sbParameters.append(parameterValues[i]);
				if (i < parameterValues.length - 1)
					sbParameters.append(", ");
			}
			sbParameters.append("}");
			if (enumParameters.hasMoreElements())
				sbParameters.append("; ");
		}

		return sbParameters.toString();
	}

	public static String dumpCookies(HttpServletRequest servletRequest)
	{
		StringBuffer sbCookies = new StringBuffer(4096);
		Cookie[] cookies = servletRequest.getCookies();
		if (cookies == null)
			return "";
		for (int i = 0; i < cookies.length; ++i)
		{
			sbCookies.append(cookies[i].getName() + " = {"
					+ cookies[i].getValue() + "}");
			if (i < cookies.length - 1)
				sbCookies.append("; ");
		}
		return sbCookies.toString();
	}

	public static synchronized void setNeverRefresh(boolean fNeverRefresh)
	{
		m_fNeverRefresh = fNeverRefresh;
	}

}
