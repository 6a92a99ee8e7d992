package com.valdalor.appserver.http;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * Use this utility class for performing generic operations such as retrieving parameters from HttpServletRequest objects. This class is best referred to with
 * static calls; its class level constructor is thus private.
 */
public final class RequestUtilities {

	public static final String CURRENT_EXCEPTION_ATTRIBUTE_NAME = ApplicationException.class.getName();
	public static final String CONNECTION_INVALIDATED_ATTRIBUTE_NAME = RequestUtilities.class.getName() + "#ConnectionInvalidated";
	public static final String PARAMETER_DEBUG = "debug";
	private static final String FORM_SUBMIT_ACTION_PARAMETER_NAME_PREFIX = "ktButton";
	private static final String FORM_SUBMIT_DEFAULT_ACTION_PARAMETER_NAME = "ktDefaultButton";
	private static final String FORM_SUBMIT_ON_CHANGE_ACTION = "ktSubmitOnChangeAction";
	public static final String MUTABLE_REQUEST_PARAMETERS_ATTRIBUTE_NAME = RequestUtilities.class.getName() + "#MutableRequestParameters";
	public static final boolean INCLUDE_QUERY_STRING = true;
	public static final boolean DO_NOT_INCLUDE_QUERY_STRING = false;
	private static final Pattern patternAllCharactersDelimitedByForwardStrokes = Pattern.compile("/.*?/");
	//	Maximum accepted length of the referrer URI request parameter
	public static final int MAX_REFERRER_URI_LENGTH = 1024;
	public static final String REFFERER_URI_FORM_PARAMETER_NAME = "ReferrerURI";
	private static final Pattern patternPagePathOfTabArticle = Pattern.compile("(^.*/\\w*)_(\\w*)Tab(.\\w*$)");
	
	// hidden constructor of this utility class
	private RequestUtilities() {
		super();
	}

	/**
	 * Secure method of retrieving page name
	 */
	public static final String getLocalPagePath(HttpServletRequest request) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		String path = request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");
		Matcher matcher = patternPagePathOfTabArticle.matcher(path);
		if (matcher.matches()) {
			path = matcher.group(1) + matcher.group(3);	// & remove the _<name>Tab part of the page name
		}
		return path;
	}

	public static final String getLocation(HttpServletRequest request) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		return request.getContextPath() + getLocalPagePath(request);
	}

	/**
	 * The request parameter "debug" is not set if debug mode is not set. If it is set, then it must have the value "true".
	 * 
	 * @param request
	 *            Request being serviced.
	 * @return Whether the "debug" variable has been set to "true".
	 */
	public static final boolean isDebugMode(HttpServletRequest request) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		return getUnsafeRequestParameter(request, "debug") != null && getUnsafeRequestParameter(request, "debug").equals("true");
	}

	public static final void setCurrentException(HttpServletRequest request, Exception e) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		request.setAttribute(CURRENT_EXCEPTION_ATTRIBUTE_NAME, e);
	}

	public static final Exception getCurrentException(HttpServletRequest request) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		return (Exception) request.getAttribute(CURRENT_EXCEPTION_ATTRIBUTE_NAME);
	}

	public static final void closeConnectionAndMarkAsInvalidated(IDatabase database, Connection connection, HttpServletRequest request) {
		try {
			UnauthenticatedArticleServlet.setTransactionIsolationLevel(database, connection, Connection.TRANSACTION_SERIALIZABLE);
		} catch (SQLException e) {
			// do nothing, we're just tidying up
		}
		try {
			database.close(connection);
		} catch (SQLException e) {
			// do nothing, we're just tidying up
		}
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		request.setAttribute(CONNECTION_INVALIDATED_ATTRIBUTE_NAME, Boolean.TRUE);
	}

	public static final boolean isConnectionClosedAndMarkedAsInvalidated(HttpServletRequest request) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		if (request.getAttribute(CONNECTION_INVALIDATED_ATTRIBUTE_NAME) == null) {
			return false;
		} else {
			return ((Boolean) request.getAttribute(CONNECTION_INVALIDATED_ATTRIBUTE_NAME)).booleanValue();
		}
	}

	/**
	 * Retrieves the form submit action: the value of the parameter ktSubmitOnChangeAction if set, otherwise the suffix of a submitted ktButton parameter,
	 * otherwise the value of the parameter ktDefaultButton.
	 * @param request
	 * @return the form submit action, or an empty string if there is none
	 */
	public static final String getFormSubmitAction(HttpServletRequest request) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		String action = getUnsafeRequestParameter(request, FORM_SUBMIT_ON_CHANGE_ACTION);

		// Either the action was not specified in the URL or the form was submitted with no action
		if (action == null || action.length() == 0) {
			// For form fields with type = submit, their name is set to: ktButton + <ACTION> where ACTION = the button's action
			// Otherwise there is just one parameter named ktDefaultButton
			action = getUnsafeRequestParameter(request, FORM_SUBMIT_DEFAULT_ACTION_PARAMETER_NAME);
			Enumeration parameterNames = request.getParameterNames();
			String parameterName;

			while (parameterNames.hasMoreElements()) {
				parameterName = (String) parameterNames.nextElement();
				if (parameterName.startsWith(FORM_SUBMIT_ACTION_PARAMETER_NAME_PREFIX)) {
					action = parameterName.substring(FORM_SUBMIT_ACTION_PARAMETER_NAME_PREFIX.length());
					break;
				}
			}

		}
		if (action == null) {
			action = "";
		}

		return action;
	}

	/**
	 * Returns <code>true</code> if the user agent has reported itself as Netscape Navigator 4.
	 * 
	 * @param request
	 *            Results of request by user agent.
	 * @return <code>true</code> if the user agent has reported itself as Netscape Navigator 4; otherwise <code>false</code>.
	 */
	public static boolean isNetscapeNavigator4(HttpServletRequest request) {
		String userAgent;
		String userAgentNormalized;

		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}

		userAgent = request.getHeader("user-agent");
		if (userAgent == null) {
			return false;
		}
		userAgentNormalized = userAgent.toLowerCase();

		if (userAgentNormalized.indexOf("mozilla/4") != -1 && userAgentNormalized.indexOf("spoofer") == -1 && userAgentNormalized.indexOf("compatible") == -1 && userAgentNormalized.indexOf("opera") == -1 && userAgentNormalized.indexOf("webtv") == -1 && userAgentNormalized.indexOf("hotjava") == -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Let other Java objects know that part of the processing of this request is a function of some other request parameter(s).
	 * 
	 * @param request
	 *            Request being serviced.
	 * @param sParameterName
	 *            Name of request parameter.
	 * @return Whether the request parameter is involved in processing by called Java objects.
	 */
	public static boolean isRequestParameterOverridden(HttpServletRequest request, String sParameterName) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		if (sParameterName == null) {
			throw new NullPointerException("sParameterName must not be null.");
		}
		if (sParameterName.length() == 0) {
			throw new IllegalArgumentException("sParameterName must not be an empty string.");
		}

		if (getMutableRequestParametersUnchecked(request) == null) {
			return false;
		}

		return getMutableRequestParametersUnchecked(request).containsKey(sParameterName);
	}

	/**
	 * Retrieve request parameter value for processing by other Java classes. This will be the "overriden" value and not the value originally submitted by the client.
	 * 
	 * @param request
	 *            Request being serviced.
	 * @param sParameterName
	 *            Name of request parameter.
	 * @return The request parameter value used for processing. This may or may not be the same as the request parameter value specified by the client.
	 */
	public static String getOverriddenRequestParameterValueAsString(HttpServletRequest request, String sParameterName) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		if (sParameterName == null) {
			throw new NullPointerException("sParameterName must not be null.");
		}
		if (sParameterName.length() == 0) {
			throw new IllegalArgumentException("sParameterName must not be an empty string.");
		}

		if (getMutableRequestParametersUnchecked(request) == null) {
			return null;
		}
		return (String) getMutableRequestParametersUnchecked(request).get(sParameterName);
	}

	/**
	 * Retrieve request parameter value for processing by other Java classes. This will be the "overriden" value and not the value originally submitted by the client.
	 * 
	 * @param request
	 *            Request being serviced.
	 * @param sParameterName
	 *            Name of request parameter.
	 * @return The request parameter value used for processing. This may or may not be the same as the request parameter value specified by the client.
	 */
	public static Node getOverriddenRequestParameterValueAsNode(HttpServletRequest request, String sParameterName) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		if (sParameterName == null) {
			throw new NullPointerException("sParameterName must not be null.");
		}
		if (sParameterName.length() == 0) {
			throw new IllegalArgumentException("sParameterName must not be an empty string.");
		}

		if (getMutableRequestParametersUnchecked(request) == null) {
			return null;
		}
		return (Node) getMutableRequestParametersUnchecked(request).get(sParameterName);
	}

	/**
	 * Override a request parameter value for processing by other Java classes. This will be the "overriden" value and not the value originally submitted by the client.
	 * 
	 * @param request
	 *            Request being serviced.
	 * @param sParameterName
	 *            Name of request parameter.
	 * @param sParameterValue
	 *            The request parameter value used for processing. This may or may not be the same as the request parameter value specified by the client.
	 */
	public static final void overrideRequestParameterValue(HttpServletRequest request, String sParameterName, String sParameterValue) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		if (sParameterName == null) {
			throw new NullPointerException("sParameterName must not be null.");
		}
		if (sParameterName.length() == 0) {
			throw new IllegalArgumentException("sParameterName must not be an empty string.");
		}

		overrideRequestParameterValue(request, sParameterName, (Object) sParameterValue);
	}

	/**
	 * Override a request parameter value for processing by other Java classes. This will be the "overriden" value and not the value originally submitted by the client.
	 * 
	 * @param request
	 *            Request being serviced.
	 * @param sParameterName
	 *            Name of request parameter.
	 * @param nodeParameterValue
	 *            The request parameter value used for processing. This may or may not be the same as the request parameter value specified by the client.
	 */
	public static final void overrideRequestParameterValue(HttpServletRequest request, String sParameterName, Node nodeParameterValue) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}
		if (sParameterName == null) {
			throw new NullPointerException("sParameterName must not be null.");
		}
		if (sParameterName.length() == 0) {
			throw new IllegalArgumentException("sParameterName must not be an empty string.");
		}

		overrideRequestParameterValue(request, sParameterName, (Object) nodeParameterValue);
	}

	private static final void overrideRequestParameterValue(HttpServletRequest request, String sParameterName, Object oParameterValue) {
		// If no parameter has been overridden yet, add the attribute holding the overridden values
		if (getMutableRequestParametersUnchecked(request) == null) {
			request.setAttribute(MUTABLE_REQUEST_PARAMETERS_ATTRIBUTE_NAME, new HashMap<String, Object>());
		}
		assert getMutableRequestParametersUnchecked(request) != null;
		getMutableRequestParametersUnchecked(request).put(sParameterName, oParameterValue);
	}

	/**
	 * Has another Java object "overridden" the values that the client uses for request parameters?
	 * 
	 * @param request
	 *            Request being serviced.
	 * @return Whether the request parameter values have been "overridden" during the servicing of the request.
	 */
	public static final boolean areRequestParametersOverridden(HttpServletRequest request) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}

		if (getMutableRequestParametersUnchecked(request) == null) {
			return false;
		}

		return getMutableRequestParametersUnchecked(request).size() > 0;
	}

	public static HashMap<String, Object> getMutableRequestParametersUnchecked(HttpServletRequest request) {
		if (request == null) {
			throw new NullPointerException("request must not be null.");
		}

		return (HashMap<String, Object>) request.getAttribute(MUTABLE_REQUEST_PARAMETERS_ATTRIBUTE_NAME);
	}

	/**
	 * Retrieves the value of a request parameter taking into account the fact that the value may have changed during the processing of the request
	 * 
	 * @param request
	 *            HttpServletRequest of user agent.
	 * @param sParameterName
	 * @return The value of the request parameter (or overiden request parameter).
	 */
	public static String getRequestParameterWithOverride(HttpServletRequest request, String sParameterName) {
		HashMap<String, Object> requestParameter = RequestUtilities.getMutableRequestParametersUnchecked(request);

		if (sParameterName.startsWith("ktSel")) {
			if (requestParameter != null) {
				String parameterValue = (String) requestParameter.get(sParameterName);
				if (parameterValue != null) {
					return parameterValue;
				}
			}
			return StringUtils.join(request.getParameterValues(sParameterName), ',');
		}

		if (requestParameter != null) {
			String parameterValue = (String) requestParameter.get(sParameterName);
			if (parameterValue != null) {
				return parameterValue;
			}
		}
		return RequestUtilities.getUnsafeRequestParameter(request, sParameterName);
	}

	/**
	 * Retrieves a request parameter map that has any replaced values taken into account
	 * 
	 * @param request
	 *            Request being serviced.
	 * @return The list of request parameters.
	 */
	public static HashMap<String, Object> getRequestParameterMapWithOverrides(HttpServletRequest request) {
		Map<String, String[]> requestParameterMap = request.getParameterMap();
		HashMap<String, Object> combinedRequestParameterMap = new HashMap<String, Object>();

		for (Map.Entry<String, String[]> originalEntry : requestParameterMap.entrySet()) {
			if (originalEntry.getKey().startsWith("ktSel")) {
				// If this has potentially multiple entries, then store them as a comma separated list
				combinedRequestParameterMap.put(originalEntry.getKey(), StringUtils.join(originalEntry.getValue(), ','));
			} else {
				combinedRequestParameterMap.put(originalEntry.getKey(), originalEntry.getValue()[0]);
			}
		}
		if (RequestUtilities.areRequestParametersOverridden(request)) {
			combinedRequestParameterMap.putAll(RequestUtilities.getMutableRequestParametersUnchecked(request));
		}
		return combinedRequestParameterMap;
	}

	/**
	 * Retrieves a request parameter which is used for redirection.
	 * 
	 * @param request
	 *            Request being serviced.
	 * @param sParameterName
	 *            Name of request parameter.
	 * @return Value of request parameter named by sParameterName. This is "unsafe" because it does not protect against cross site scripting exploits.
	 */
	public static final String getUnsafeRequestParameterForRedirection(HttpServletRequest request, String sParameterName) {
		return request.getParameter(sParameterName);
	}

	/**
	 * Retrieves a request parameter.
	 * 
	 * @param request
	 *            Request being serviced.
	 * @param sParameterName
	 *            Name of request parameter.
	 * @return Value of request parameter named by sParameterName. This is "unsafe" because it does not protect against cross site scripting exploits.
	 */
	public static final String getUnsafeRequestParameter(HttpServletRequest request, String sParameterName) {
		// Callers are taking responsibility for avoiding application-level cross site scripting vulnerabilities.
		return request.getParameter(sParameterName);
	}

	/**
	 * This function returns a query string for supplied HttpServetRequest removing certain kt* parameters from it.
	 * 
	 * @param request
	 * @return
	 */
	public static String getQueryStringFiltered(HttpServletRequest request) {
		HashMap<String, Object> parameterMap = RequestUtilities.getRequestParameterMapWithOverrides(request);
		StringBuffer result = new StringBuffer(4096);
		boolean isNotFirst = false;

		for (Map.Entry<String, Object> entry : parameterMap.entrySet()) {
			String parameterName = entry.getKey();

			if (parameterName.startsWith("ktSort") || parameterName.startsWith(RecordsetPager.KT_NONPERSISTENT_PARAMETER_PREFIX)) {
				continue;
			} else {
				if (isNotFirst) {
					result.append("&");
				}
				result.append(entry.getKey());
				result.append("=");
				// A null override is written as the text null
				result.append(URLEncoder.encode(String.valueOf((String) entry.getValue()), StandardCharsets.UTF_8));
				isNotFirst = true;
			}
		}

		return result.toString();
	}

	/**
	 * Retrieves the value of the request parameter named ReferrerURI.
	 * 
	 * @param request
	 *            Request being serviced.
	 * @param isQueryStringIncluded
	 *            Whether the query string should be retrieved as well as the request
	 * @return Value of the request parameter named ReferrerURI after removing the first character sequence demarcated by forward strokes. Possibly including the query string.
	 */
	public static String getLocalReferrerURI(HttpServletRequest request, boolean isQueryStringIncluded) throws ApplicationException {
		// Limit length of referrer URI
		String sURI = ValueVerifier.parseParameterValueAsString(request, RequestUtilities.REFFERER_URI_FORM_PARAMETER_NAME, RequestUtilities.MAX_REFERRER_URI_LENGTH, false, false);

		if (sURI == null) {
			return null;
		}
		// Replace the first sequence of characters demarcated by forward strokes with a single forward stroke
		sURI = patternAllCharactersDelimitedByForwardStrokes.matcher(sURI).replaceFirst("/");
		if (isQueryStringIncluded) {
			final String qs = RequestUtilities.getUnsafeRequestParameter(request, "ReferrerQueryString");
			if (qs != null && qs.length() != 0) {
				sURI += "?" + qs;
			}
		}
		return sURI;
	}

	/**
	 * Retrieves the value of the request parameter named ReferrerURI.
	 * 
	 * @param request
	 *            Request being serviced.
	 * @param isQueryStringIncluded
	 * @return Value of the request parameter named ReferrerURI. Possibly including the query string.
	 */
	public static String getReferrerURI(HttpServletRequest request, boolean isQueryStringIncluded) throws ApplicationException {
		// Limit length of referrer URI
		String sURI = ValueVerifier.parseParameterValueAsString(request, RequestUtilities.REFFERER_URI_FORM_PARAMETER_NAME, RequestUtilities.MAX_REFERRER_URI_LENGTH, true, true);
		if (isQueryStringIncluded && getUnsafeRequestParameter(request, "ReferrerQueryString") != null && getUnsafeRequestParameter(request, "ReferrerQueryString").length() != 0) {
			sURI += "?" + getUnsafeRequestParameter(request, "ReferrerQueryString");
		}
		return sURI;
	}

	/**
	 * This function returns a referrer URI for supplied HttpServetRequest with filtered query string.
	 * 
	 * @param request
	 * @return
	 */
	public static String getReferrerURIWithFilteredQueryString(HttpServletRequest request) {
		if (getUnsafeRequestParameter(request, "ReferrerQueryString") != null && getUnsafeRequestParameter(request, "ReferrerQueryString").length() != 0) {
			String[] params = StringUtils.split(getUnsafeRequestParameter(request, "ReferrerQueryString"), "&");
			StringBuffer result = new StringBuffer(getUnsafeRequestParameter(request, "ReferrerQueryString").length());
			boolean isNotFirst = false;

			for (int i = 0; i < params.length; i++) {
				if (params[i].startsWith("ktSort") || params[i].startsWith(RecordsetPager.KT_NONPERSISTENT_PARAMETER_PREFIX)) {
					continue;
				} else {
					if (isNotFirst) {
						result.append("&");
					}
					result.append(params[i]);
					isNotFirst = true;
				}
			}
			return getUnsafeRequestParameter(request, "ReferrerURI") + "?" + result.toString();
		} else {
			return getUnsafeRequestParameter(request, "ReferrerURI");
		}
	}
}
