/*
 * Dispatches a contact-selection form for an issue to one of four actions chosen by the submitted
 * button. Only AddSelectedContacts changes data: it validates the issue and contact ids, checks
 * permission, links each selected contact to the issue and commits once. The other actions only
 * redirect. Cancel and AddContact carry IssueId with them, and Filter also passes the chosen
 * filter name back to the same selection page.
 */
package com.valdalor.webapp.ketura.servlet.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request response servlet which handles adding a contact to an existing issue.
 */
public class AddContactToIssueFR extends AuthenticatedArticleServlet
{
	/**
	 * Any action name other than the four handled ones is refused with -101.
	 */
	@Override
	protected void doRequest(IDatabase db, Connection cn,HttpServletRequest request, HttpServletResponse response)
	throws ApplicationException, SQLException, ServletException, IOException
	{

		String sAction = RequestUtilities.getFormSubmitAction(request);
		
		if (sAction.equals("AddSelectedContacts"))
		{
			handleAddSelectedContactsAction(db, cn, request, response);
		}
		else if (sAction.equals("AddContact"))
		{
			handleAddContactAction(request, response);
		}
		else if (sAction.equals("Cancel"))
		{
			handleCancelAction(request, response);
		}
		else if (sAction.equals("Filter"))//Filter drop down list has changed.
		{
			// A changed filter drop-down is submitted as its own action, so the page can be
			// rebuilt with the new filter.
			handleFilterAction(db, cn, request, response);
		}
		else
		{
			throw new ApplicationException (-101);
		}
	}
    
    /**
     * Returns to the issue's Related tab, copying IssueId from the request into the redirect.
     */
    private void handleCancelAction(HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException
    {
        HashMap<String,String> hpRequestParameters = new HashMap<String,String>(1);
        String sIssueId = RequestUtilities.getUnsafeRequestParameterForRedirection(request, "IssueId");
        hpRequestParameters.put("IssueId", sIssueId);
        sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Issues/IssueF.xml"), "Related", hpRequestParameters);
        
    }
    
    /**
     * Sends the user to the new-contact page, passing IssueId and the Related tab name along.
     */
    private void handleAddContactAction(HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException
    {
        HashMap<String,String> hpRequestParameters = new HashMap<String,String>(1);
        String sIssueId = RequestUtilities.getUnsafeRequestParameterForRedirection(request, "IssueId");
        hpRequestParameters.put("IssueId", sIssueId);
        sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Contacts/AddContactF.xml"), "Related", hpRequestParameters);
    }

	/**
	 * Validation and the permission check both run before any insert, so a bad id or missing right
	 * leaves the issue unchanged.
	 */
	protected void handleAddSelectedContactsAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response)
	throws ApplicationException, IOException, SQLException
	{
		// check parameters
		Integer iIssueId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "IssueId", true); // required
		
		// At least one selected contact id is required; the ktSel values are parsed into an array
		// of ids.
		Integer[] iaSelectedContactIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true); // required

		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_ADD_ISSUE_CONTACTS.getPermissionId()); // access check
		//Add selected contacts to the issue.
		for (int i = 0; i < iaSelectedContactIds.length; i++)
		{
			// Each contact is linked in turn and recorded against the logged-on user; an exception
			// stops the loop before the commit.
			Issue.addContactToIssue(db, cn, iIssueId, iaSelectedContactIds[i], User.getLoggedOnUserId(request));
		}

		// the call below saves all changes made to the database during this session
		db.commit(cn);

		// After the single commit, goes back to the issue's Related tab, where the added contacts
		// can be seen.
		HashMap<String,String> hpRequestParameters = new HashMap<String,String>(1);
		hpRequestParameters.put("IssueId", String.valueOf(iIssueId));		
		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Issues/IssueF.xml"), "Related", hpRequestParameters);
	}

	protected void handleFilterAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response)
	throws ApplicationException, IOException, SQLException
	{
		HashMap<String, String> hpRequestParameters = new HashMap<String, String>();
		
		// copy the issue id and the selected filter name from the form request to the redirection parameters
		hpRequestParameters.put("IssueId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "IssueId"));				
		// The filter name is put into the redirect, so the reloaded selection page shows the
		// chosen filter together with the same IssueId.
		String sKtFilterName= RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterName");
		hpRequestParameters.put("ktFilterName", sKtFilterName);
		
		// now refresh the page with the selected filter as a URI redirection...
		sendRedirectResponse(request, response, URIs.getLocation(request, "/Issues/AddContactToIssueF.xml"), hpRequestParameters);
	}
}
