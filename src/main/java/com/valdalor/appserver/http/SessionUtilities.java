package com.valdalor.appserver.http;

import com.valdalor.appserver.session.RecentPages;
import com.valdalor.appserver.session.UserProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Use this utility class for performing generic operations such as retrieving objects from HttpSession objects. This class is best referred to with static calls.
 */
public class SessionUtilities {

	private final static String USER_PROPERTIES_ATTRIBUTE_NAME = UserProperties.SESSION_ATTRIBUTE_NAME;

	/**
	 * Determine whether a session object has values for its standard attributes.
	 * 
	 * @param session
	 *            Session object to check.
	 * @return Whether the attribute for use profile specific user interface properties has been set for this session object.
	 */
	public final static boolean isUserPropertiesAttributeSet(HttpSession session) {
		return session.getAttribute(USER_PROPERTIES_ATTRIBUTE_NAME) != null;
	}

	public static final UserProperties getUserProperties(HttpSession session) {
		UserProperties userProperties = getUserPropertiesUnchecked(session);

		if (userProperties == null) {
			throw new IllegalStateException("The session object must have a UserProperties attribute.");
		}

		return userProperties;
	}

	public static final UserProperties getUserPropertiesUnchecked(HttpSession session) {
		return (UserProperties) session.getAttribute(USER_PROPERTIES_ATTRIBUTE_NAME);
	}

	public static final void setUserProperties(HttpSession session, UserProperties userProperties) {
		if (session == null) {
			throw new NullPointerException("session must not be null.");
		}
		if (userProperties == null) {
			throw new NullPointerException("userProperties must not be null.");
		}

		session.setAttribute(USER_PROPERTIES_ATTRIBUTE_NAME, userProperties);
	}

	/**
	 * This method tests if jsessionid URL rewriting is active.
	 * 
	 * @param request
	 *            Request being serviced for which the decision about the URL rewriting of the session id will be made.
	 * @param response
	 *            Response to the client for which the session id will be embedded within the URL.
	 * @return Whether URL rewriting is active.
	 */
	public static final boolean isSessionURLRewritingActive(HttpServletRequest request, HttpServletResponse response) {
		return response.encodeURL(request.getContextPath()).indexOf("jsessionid=") != -1;
	}

	public static RecentPages getRecentPages(HttpServletRequest request) {
		return (RecentPages) request.getSession().getAttribute(RecentPages.RECENT_PAGES_ATTRIBUTE_NAME);
	}
}
