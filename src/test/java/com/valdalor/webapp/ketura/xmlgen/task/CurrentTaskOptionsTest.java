/*
 * Checks the permissions CurrentTaskOptions asks for, given a request whose session holds a user
 * with id 1001 and a data item whose for attribute is varied.
 */
package com.valdalor.webapp.ketura.xmlgen.task;

import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.xml.KtDataItem;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

import org.mockito.Mockito;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The permissions CurrentTaskOptions asks for: the pages name the logged on user's own tasks, which need none;
 * a data item naming another user needs the permission to view any tasks, as TasksPending does.
 */
public class CurrentTaskOptionsTest extends TestCase
{
	/**
	 * Builds mocks only as deep as the session's user properties, so the logged on user is always
	 * id 1001 here.
	 */
	private static PermissionBase[] requiredPermissionsFor(String sFor) throws Exception
	{
		UserProperties userProperties = Mockito.mock(UserProperties.class);
		Mockito.when(userProperties.getUserId()).thenReturn(Integer.valueOf(1001));
		HttpSession session = Mockito.mock(HttpSession.class);
		Mockito.when(session.getAttribute(UserProperties.SESSION_ATTRIBUTE_NAME)).thenReturn(userProperties);
		HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
		Mockito.when(request.getSession()).thenReturn(session);
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "for", "for", "CDATA", sFor);
		// The for attribute is the one input that changes between cases.
		KtDataItem dataItem = new KtDataItem("recordset", "kt:recordset", CurrentTaskOptions.class.getName(), attributes);
		return new CurrentTaskOptions().getRequiredPermissions(Mockito.mock(ServletContext.class), request, dataItem);
	}

	public void testOwnTasksNeedNoPermission() throws Exception
	{
		// Both the keyword and the literal id equal to the mocked user count as the user's own
		// tasks.
		assertEquals(0, requiredPermissionsFor("LoggedOnUserId").length);
		assertEquals(0, requiredPermissionsFor("1001").length);
	}

	public void testAnotherUsersTasksNeedThePermissionToViewAnyTasks() throws Exception
	{
		// 1000 differs from the mocked 1001, so the item names another user.
		PermissionBase[] permissions = requiredPermissionsFor("1000");
		assertEquals(1, permissions.length);
		assertSame(Permission.PERMISSION_VIEW_TASKS, permissions[0]);
	}
}
