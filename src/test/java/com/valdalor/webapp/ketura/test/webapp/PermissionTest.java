/*
 * Exercises the web application's permission checks over HTTP with HttpUnit, posting form requests
 * to the .srv handlers and checking the XML responses with XPath. Requests on
 * Utils.WEB_CONVERSATION are the administrator's, and nothing in this class logs that conversation
 * on, so it must already be logged on before these tests run. Each test that checks a refusal
 * builds its data as the administrator, logs a new user on in a separate WebConversation, and
 * passes the restricted call's response to assertPermissionRefused. It then repeats the call where
 * it should succeed: as the administrator, or on the user's own record. The private helpers wrap
 * single form posts and look up ids from the response records.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueTypeList;
import com.valdalor.webapp.ketura.xmlgen.contact.ContactList;
import com.valdalor.webapp.ketura.xmlgen.group.Group;
import com.valdalor.webapp.ketura.xmlgen.group.Permissions;
import com.valdalor.webapp.ketura.xmlgen.user.UserContact;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This test the correct modification and application of permissions.
 */
public class PermissionTest extends TestCase 
{

		
	/**
	 * Only configures HttpUnit; no data is created here, so each test creates its own users,
	 * groups, contacts or issue types.
	 */
	@Override
	protected void setUp() throws Exception 
	{
		super.setUp();
		HttpUnitUtilities.setHttpUnitOptions(); //ensure http unit API is configured correctly
	}


	/**
	 * Tests modification of permissions.
	 */
	public void testPermission() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException
	{
		//by default these permissions should be active
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Groups/GroupFR.srv"));

		// This first post of group 0 sends four original values of true and no "Permission_" value
		// for any of them; its response is not checked, so it only sets the state the second post
		// starts from.
		HttpUnitUtilities.setFormAction(webRequest, "ktButtonUpdatePermissions");
		webRequest.setParameter("GroupId", String.valueOf(0));
		webRequest.setParameter("ktOrigPermission_" + Permission.PERMISSION_VIEW_TASKS.getPermissionId(), "true");
		webRequest.setParameter("ktOrigPermission_" + Permission.PERMISSION_VIEW_OWN_TASK.getPermissionId(), "true");
		webRequest.setParameter("ktOrigPermission_" + Permission.PERMISSION_MODIFY_OWN_TASK_WORK_PLANNED.getPermissionId(), "true");
		webRequest.setParameter("ktOrigPermission_" + Permission.PERMISSION_MODIFY_OWN_TASK_WORK_REMAINING.getPermissionId(), "true");
		webRequest.setParameter("ktFormId", "");
		webRequest.setParameter("PermissionsTab", "Permissions");

		HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);

		//set new permission value
		webRequest.removeParameter("ktOrigPermission_" + Permission.PERMISSION_VIEW_TASKS.getPermissionId());
		// The same request object is reused, so after these changes the original values for the
		// two work permissions are still sent as true, VIEW_OWN_TASK has no original value, and
		// VIEW_TASKS goes from an original of false to a new value of true.
		webRequest.removeParameter("ktOrigPermission_" + Permission.PERMISSION_VIEW_OWN_TASK.getPermissionId());
		webRequest.setParameter("ktOrigPermission_" + Permission.PERMISSION_VIEW_TASKS.getPermissionId(), "false");
		webRequest.setParameter("Permission_" + Permission.PERMISSION_VIEW_TASKS.getPermissionId(), "true");

		Document response = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);

		// The map is reused: the second put replaces PermissionType, so each assertion looks for a
		// Permissions record with just that one permission type.
		HashMap recordIdValues = new HashMap();
		recordIdValues.put("PermissionType", String.valueOf(Permission.PERMISSION_VIEW_TASKS.getPermissionId()));
		XPathUtilities.assertXPathTrue(response, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(Permissions.class.getName(), recordIdValues));
		recordIdValues.put("PermissionType", String.valueOf(Permission.PERMISSION_VIEW_OWN_TASK.getPermissionId()));
		XPathUtilities.assertXPathTrue(response, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(Permissions.class.getName(), recordIdValues));
		
	}

	/**
	 * Tests modification of Administrators group permissions.
	 */
	public void testModifyAdministratorsGroupPermission() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException
	{
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Groups/GroupFR.srv"));

		// Posts group -1 on the PersonalPermissions tab and then checks that the response has no
		// record for the permission to modify users' allocation.
		HttpUnitUtilities.setFormAction(webRequest, "ktButtonUpdatePermissions");
		webRequest.setParameter("PermissionsTab", "PersonalPermissions");
		webRequest.setParameter("GroupId",String.valueOf(-1));
		webRequest.setParameter("ktOrigPermission_" + Permission.PERMISSION_VIEW_TASKS.getPermissionId(), "true");
		webRequest.setParameter("ktOrigPermission_" + Permission.PERMISSION_VIEW_OWN_TASK.getPermissionId(), "true");
		webRequest.setParameter("ktFormId", "");

		Document document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);

		//the allow users to modify allocation should not be present
		HashMap recordIdValues = new HashMap();
		recordIdValues.put("PermissionType", String.valueOf(Permission.PERMISSION_MODIFY_USERS_ALLOCATION.getPermissionId()));
		XPathUtilities.assertXPathFalse(document, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(Permissions.class.getName(), recordIdValues));

	}

	/**
	 * The permission to modify one's own contact details (group 0 has it, not the permission to modify
	 * contacts) covers the contact of the user's own user: sent with the user's own id, another contact
	 * is refused.
	 */
	public void testOwnContactDetailsPermissionCoversOnlyOwnContact() throws Exception
	{
		// The timestamp keeps user names unique across runs; both users are put in group "0", and
		// the second name adds "_Other".
		String sUserName = "OwnContact_" + System.currentTimeMillis();
		String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId(sUserName, "0");
		String sOtherUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId(sUserName + "_Other", "0");
		// A separate conversation keeps the new user's session apart from the administrator
		// session that the helpers use.
		WebConversation conversation = new WebConversation();
		assertTrue(Utils.logOn(conversation, sUserName, Utils.WEB_APP_PASSWORD));

		// Own user id but the other user's contact id must be refused; the same call with the
		// user's own contact id must lead back to the user page.
		assertPermissionRefused(updateContactNotes(conversation, sUserId, getContactIdOfUser(sOtherUserId)));
		Utils.assertThatDocumentIsPageAtURI(updateContactNotes(conversation, sUserId, getContactIdOfUser(sUserId)), "/Users/UserF.xml");
	}

	/**
	 * Deleting contacts takes the permission to modify contacts: a user who may modify users but has no
	 * permission over contacts is refused, and the administrator deletes the contact.
	 */
	public void testDeleteContactsNeedsPermissionToModifyContacts() throws Exception
	{
		String sName = "ModifyUsers_" + System.currentTimeMillis();
		// The group gets only PERMISSION_MODIFY_USERS (plus what it brings), so its user can
		// manage users but not contacts.
		String sGroupId = createGroupWithPermission(sName, Permission.PERMISSION_MODIFY_USERS);
		Utils.submitRequestToCreateANewUserAndReturnTheUserId(sName, sGroupId);
		String sContactId = addContact(sName + "_Contact");
		WebConversation conversation = new WebConversation();
		assertTrue(Utils.logOn(conversation, sName, Utils.WEB_APP_PASSWORD));

		assertPermissionRefused(deleteContact(conversation, sContactId));
		// After the refused attempt, the administrator deletes the same contact; the name lookup
		// returning "" confirms that it is gone.
		Utils.assertThatDocumentIsPageAtURI(deleteContact(Utils.WEB_CONVERSATION, sContactId), "/Contacts/ContactsF.xml");
		assertEquals("", getContactIdOfFirstName(sName + "_Contact"));
	}

	/**
	 * Changing an issue type takes the permission over the global issue settings, as adding and deleting
	 * one do: a user of group 0, who may modify issues, is refused.
	 */
	public void testChangeIssueTypeNeedsGlobalIssueSettingsPermission() throws Exception
	{
		String sName = "IssueType_" + System.currentTimeMillis();
		// The administrator adds the issue type; its id is read from the IssueTypeList record
		// whose Name matches, and an empty id means the record was not found.
		WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/AddIssueTypeFR.srv"));
		HttpUnitUtilities.setFormAction(request, "ktButtonApply");
		request.setParameter("Name", sName);
		request.setParameter("Description", "");
		request.setParameter("IssueDescriptionDefault", "");
		HashMap<String, String> issueType = new HashMap<String, String>();
		issueType.put("Name", sName);
		String sIssueTypeId = XPathUtilities.getNodeValueAsString(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), XPathUtilities.getRecordsetXPath(IssueTypeList.class.getName(), issueType, "IssueType"));
		assertFalse(sIssueTypeId.length() == 0);
		Utils.submitRequestToCreateANewUserAndReturnTheUserId(sName, "0");
		WebConversation conversation = new WebConversation();
		assertTrue(Utils.logOn(conversation, sName, Utils.WEB_APP_PASSWORD));

		// The original values match the type's current ones, so the only change requested is the
		// name; the group 0 user must be refused.
		request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/IssueTypeFR.srv"));
		HttpUnitUtilities.setFormAction(request, "ktButtonApply");
		request.setParameter("IssueType", sIssueTypeId);
		request.setParameter("Name", sName + "_Edited");
		request.setParameter("ktOrigName", sName);
		request.setParameter("Description", "");
		request.setParameter("ktOrigDescription", "");
		request.setParameter("IssueDescriptionDefault", "");
		request.setParameter("ktOrigIssueDescriptionDefault", "");
		request.setParameter("ktFormId", "");
		assertPermissionRefused(HttpUnitUtilities.getResponseAsXMLDOM(request, conversation));

		// Removes the issue type as the administrator; the user created by this test is not
		// removed.
		request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/IssueTypesFR.srv"));
		HttpUnitUtilities.setFormAction(request, "ktButtonDeleteSelected");
		request.setParameter("ktSel", sIssueTypeId);
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION));
	}

	/**
	 * Passes only when the ErrorCode item of the response's Error record equals -106, the code
	 * these tests take as a refused permission.
	 */
	private static void assertPermissionRefused(Document response) throws Exception
	{
		XPathUtilities.assertXPathValueEquals(response, "The permission should be refused.", "-106", XPathUtilities.getRecordItemXPath("com.valdalor.appserver.xmlgen.Error", "ErrorCode"));
	}

	/** The contact of a user, as the user page shows it to the administrator. */
	private static String getContactIdOfUser(String sUserId) throws Exception
	{
		// Reads the ContactId of the UserContact record on the user page, as the administrator; an
		// empty id fails the test.
		WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserF.xml"));
		request.setParameter("UserId", sUserId);
		String sContactId = XPathUtilities.getNodeValueAsString(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), XPathUtilities.getRecordItemXPath(UserContact.class.getName(), "ContactId"));
		assertFalse(sContactId.length() == 0);
		return sContactId;
	}

	/** Posts the user page's change of a contact's notes (a new user's contact has the notes "Test"). */
	private static Document updateContactNotes(WebConversation conversation, String sUserId, String sContactId) throws Exception
	{
		// The original notes are sent as "Test", the notes a new user's contact has, and the new
		// notes as "TestNotes"; UserId and ContactId are sent separately, so the server sees which
		// contact is changed on behalf of which user.
		WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Contacts/ContactFR.srv"));
		HttpUnitUtilities.setFormAction(request, "ktButtonUpdateContactNotes");
		request.setParameter("Notes", "TestNotes");
		request.setParameter("ktOrigNotes", "Test");
		request.setParameter("UserId", sUserId);
		request.setParameter("ContactId", sContactId);
		request.setParameter("ReferrerURI", "/Ketura/Users/UserF.xml");
		return HttpUnitUtilities.getResponseAsXMLDOM(request, conversation);
	}

	/** Adds a group with that name holding that permission (and those it brings) and gives its id. */
	private static String createGroupWithPermission(String sName, Permission permission) throws Exception
	{
		// The template group is left empty; the new group's id is read from the GroupId item under
		// the parent of the Group record whose Name matches.
		WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Groups/AddGroupFR.srv"));
		HttpUnitUtilities.setFormAction(request, "ktButtonApply");
		request.setParameter("Name", sName);
		request.setParameter("Description", "");
		request.setParameter("TemplateGroupId", "");
		HashMap<String, String> group = new HashMap<String, String>();
		group.put("Name", sName);
		String sGroupId = XPathUtilities.getNodeValueAsString(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), XPathUtilities.getRecordXPath(Group.class.getName(), group) + "/.." + XPathUtilities.getRecordItemXPath("GroupId"));
		assertFalse(sGroupId.length() == 0);

		// Grants the permission by sending an original value of false and a new value of true on
		// the Permissions tab; a response that is an error page fails the test.
		request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Groups/GroupFR.srv"));
		HttpUnitUtilities.setFormAction(request, "ktButtonUpdatePermissions");
		request.setParameter("GroupId", sGroupId);
		request.setParameter("PermissionsTab", "Permissions");
		request.setParameter("ktOrigPermission_" + permission.getPermissionId(), "false");
		request.setParameter("Permission_" + permission.getPermissionId(), "true");
		request.setParameter("ktFormId", "");
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION));
		return sGroupId;
	}

	/** Adds a contact of that (unique) first name as the administrator and gives its id. */
	private static String addContact(String sFirstName) throws Exception
	{
		// Contact type -1 and an empty value for every other field give the add form all of its
		// parameters; the id is then found by the first name, which must be unique for the lookup
		// to pick this contact.
		WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Contacts/AddContactFR.srv"));
		HttpUnitUtilities.setFormAction(request, "ktButtonApply");
		request.setParameter("ContactType", "-1");
		request.setParameter("FirstName", sFirstName);
		for (String sName : new String[] { "LastName", "Email", "JobTitle", "Company", "BusinessPhone", "BusinessFax", "Address1", "Address2", "City", "State", "PostCode", "CountryId", "Notes" })
			request.setParameter(sName, "");
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION));
		String sContactId = getContactIdOfFirstName(sFirstName);
		assertFalse(sContactId.length() == 0);
		return sContactId;
	}

	/** The id of the contact of that first name on the contacts page filtered by it, or "" when none is listed. */
	private static String getContactIdOfFirstName(String sFirstName) throws Exception
	{
		// The contacts page is filtered by the first name, and the id comes from the ContactList
		// record whose FirstName matches, or "" when no such record is listed.
		WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Contacts/ContactsF.xml"));
		request.setParameter("ktFilterName", sFirstName);
		HashMap<String, String> contact = new HashMap<String, String>();
		contact.put("FirstName", sFirstName);
		String sContactId = XPathUtilities.getNodeValueAsString(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), XPathUtilities.getRecordsetXPath(ContactList.class.getName(), contact, "ContactId"));
		// Sends the same request again with an empty filter before returning, so the filter is
		// undone; that response is discarded.
		request.setParameter("ktFilterName", "");
		HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
		return sContactId;
	}

	/**
	 * Posts the deletion of one selected contact on the given conversation and returns the
	 * response without checking it, so a caller can expect either a refusal or the contacts page.
	 */
	private static Document deleteContact(WebConversation conversation, String sContactId) throws Exception
	{
		WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Contacts/ContactsFR.srv"));
		HttpUnitUtilities.setFormAction(request, "ktButtonDeleteSelected");
		request.setParameter("ktSel", sContactId);
		return HttpUnitUtilities.getResponseAsXMLDOM(request, conversation);
	}

}
