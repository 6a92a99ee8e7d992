/*
 * Calls LogOnFR's private createAutoLogOnCookies through reflection with mocked servlet objects
 * and checks the three cookies it adds to the response. The session returns UserProperties with
 * user id 1000, and the request posts user and password "admin". The expected values are therefore
 * the id 1000, the message hash of "admin" and the checkbox value 1.
 */
package com.valdalor.webapp.ketura.test.servlet;

import com.valdalor.appserver.session.UserProperties;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.user.LogOnFR;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

/**
 * The auto-log-on cookies LogOnFR sets once the user with the auto log-on checkbox ticked is logged on
 * (LogOnFR.attemptAutoLogOn reads them back; LogOnLicenceTest sends them to the started program).
 */
public class LogOnFRAutoLogOnCookiesTest extends TestCase {

	public void testCookiesHoldTheUserIdAndPasswordHashNotThePassword() throws Exception {
		UserProperties userProperties = Mockito.mock(UserProperties.class);
		// The user cookie must carry this id from the session, not the posted user name.
		Mockito.when(userProperties.getUserId()).thenReturn(Integer.valueOf(1000));
		HttpSession session = Mockito.mock(HttpSession.class);
		Mockito.when(session.getAttribute(UserProperties.SESSION_ATTRIBUTE_NAME)).thenReturn(userProperties);
		HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
		Mockito.when(request.getSession()).thenReturn(session);
		Mockito.when(request.getParameterValues("user")).thenReturn(new String[] {"admin"});
		Mockito.when(request.getParameterValues("password")).thenReturn(new String[] {"admin"});
		// Stubbed so that any call for the context path returns a value instead of Mockito's
		// default null.
		Mockito.when(request.getContextPath()).thenReturn("/Ketura");
		HttpServletResponse response = Mockito.mock(HttpServletResponse.class);

		Method createAutoLogOnCookies =
			LogOnFR.class.getDeclaredMethod("createAutoLogOnCookies", HttpServletRequest.class, HttpServletResponse.class);
		// The method is private, so access must be opened before invoke.
		createAutoLogOnCookies.setAccessible(true);
		createAutoLogOnCookies.invoke(new LogOnFR(), request, response);

		ArgumentCaptor<Cookie> cookies = ArgumentCaptor.forClass(Cookie.class);
		// Exactly three cookies are expected; their values are then keyed by name, so a repeated
		// name would leave fewer entries to find.
		Mockito.verify(response, Mockito.times(3)).addCookie(cookies.capture());
		Map<String, String> values = new HashMap<String, String>();
		for (Cookie cookie : cookies.getAllValues()) {
			values.put(cookie.getName(), cookie.getValue());
		}
		assertEquals("1000", values.get(AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_USER));
		// The password cookie holds the hash of the posted password, never the plain text.
		assertEquals(User.getMessageHash("admin"), values.get(AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_PASSWORD));
		assertEquals("1", values.get(AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_CHECKBOX));
	}
}
