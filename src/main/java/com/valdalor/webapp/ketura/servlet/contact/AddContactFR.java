/*
 * Handles the add-contact form: doRequest runs Apply or Cancel and throws
 * ApplicationException(-101) for any other action. Apply parses and validates every contact field,
 * checks the modify-contacts permission, creates the contact and, if an IssueId parameter exists,
 * links the new contact to that issue. It then commits and redirects to the issue's Related tab,
 * or to the contact list when there is no IssueId. Cancel writes nothing and picks between the
 * same two destinations by whether IssueId is present.
 */
package com.valdalor.webapp.ketura.servlet.contact;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Contact;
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
 * A class that adds a new contact.
 */
public class AddContactFR extends AuthenticatedArticleServlet
{
    /**
     * Implements <code>AuthenticatedArticleServlet.doRequest</code>
     */
	  @Override
    protected void doRequest(
            IDatabase           database,
            Connection          connection,
            HttpServletRequest  request,
            HttpServletResponse response)
    throws 	ApplicationException, SQLException, ServletException, IOException
    {
        // The action name is matched exactly, and case matters.
        String formSubmitAction = RequestUtilities.getFormSubmitAction(request);

        if (formSubmitAction.equals("Apply"))
            handleApplyAction(database, connection, request, response);
        else if (formSubmitAction.equals("Cancel"))
            handleCancelAction(database, connection, request, response);
        else
        {
            // Any action other than Apply or Cancel is rejected with code -101.
            throw new ApplicationException(-101);
        }
    }

    /**
     * Cancel checks no permission and touches no data. The raw IssueId value is read twice, once
     * for the null test and once for the redirect, and is passed on unvalidated.
     */
    protected void handleCancelAction(
            IDatabase          database,
            Connection         connection,
            HttpServletRequest request,
            HttpServletResponse response)
    throws ApplicationException, IOException, SQLException
    {
        // Here presence means a non-null value from getUnsafeRequestParameterForRedirection, while
        // Apply tests presence with ValueVerifier.doesParameterExist.
        if (RequestUtilities.getUnsafeRequestParameterForRedirection(request, "IssueId") != null)
        {
            HashMap propertiesToAppendToURI = new HashMap(1);

            propertiesToAppendToURI.put("IssueId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "IssueId"));

            sendRedirectResponseWithSelectedTab(
                request,
                response,
                URIs.getLocation(request, "/Issues/IssueF.xml"),
                "Related",
                propertiesToAppendToURI);
        }
        else
            sendRedirectResponse(request, response, URIs.getLocation(request, "/Contacts/ContactsF.xml"), null);
    }

    /**
     * Creates one contact from the form fields. ContactType and CountryId are parsed as option ids
     * and the rest as strings with per-field length arguments. All parsing happens before the
     * permission check.
     */
    protected void handleApplyAction(
            IDatabase          database,
            Connection         connection,
            HttpServletRequest request,
            HttpServletResponse response)
    throws ApplicationException, IOException, SQLException
    {
        Integer  contactTypeId    = ValueVerifier.parseParameterValueAsOption(request, "ContactType", true);
        String   firstName        = ValueVerifier.parseParameterValueAsString(request, "FirstName",       64, true,  true);
        String   lastName         = ValueVerifier.parseParameterValueAsString(request, "LastName",        64, false, true);
        String   email            = ValueVerifier.parseParameterValueAsEmailAddress(request, "Email",          false, true);
        String   jobTitle         = ValueVerifier.parseParameterValueAsString(request, "JobTitle",        64, false, true);
        String   company          = ValueVerifier.parseParameterValueAsString(request, "Company",         64, false, true);
        String   businessPhone    = ValueVerifier.parseParameterValueAsString(request, "BusinessPhone",   64, false, true);
        String   businessFax      = ValueVerifier.parseParameterValueAsString(request, "BusinessFax",     64, false, true);
        String   address1         = ValueVerifier.parseParameterValueAsString(request, "Address1",       100, false, true);
        String   address2         = ValueVerifier.parseParameterValueAsString(request, "Address2",       100, false, true);
        String   city             = ValueVerifier.parseParameterValueAsString(request, "City",            64, false, true);
        String   state            = ValueVerifier.parseParameterValueAsString(request, "State",           64, false, true);
        String   postCode         = ValueVerifier.parseParameterValueAsString(request, "PostCode",        64, false, true);
        Integer  countryId        = ValueVerifier.parseParameterValueAsOption(request, "CountryId",  true);
        String   notes            = ValueVerifier.parseParameterValueAsString(request, "Notes",
                                                                              15728640,
                                                                              false,
                                                                              true);
        
        /* Verify if the user has the requisite permissions */
            User.checkUserHasPermission(
                database,
                connection,
                request,
                Permission.PERMISSION_MODIFY_CONTACTS.getPermissionId());

        /* Add the new contact to the database. */
            // Trim the notes before storing them.

            assert(notes != null);
            // Notes lose leading and trailing whitespace; no other field is trimmed here. The
            // assert is checked only when assertions are enabled at run time.
            String notesAfterTrimming = notes.trim();
            
            // The id returned for the new contact is needed only to link it to an issue below.
            Integer contactId =
                Contact.createContact(
                    database,
                    connection,
                    User.getLoggedOnUserId(request),
                    contactTypeId,
                    firstName,
                    lastName,
                    email,
                    jobTitle,
                    company,
                    address1,
                    address2,
                    city,
                    state,
                    postCode,
                    countryId,
                    businessPhone,
                    businessFax,
                    notesAfterTrimming);
            
        /* If in issue context add the new contact to the issue and redirect to the issue
         * otherwise redirect to the contact list. */
            if (ValueVerifier.doesParameterExist(request, "IssueId"))
            {
                // IssueId is parsed and validated only in this branch, after the contact has
                // already been created.
                Integer issueId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "IssueId", true);

                // The link is added before the commit, so the new contact and its link to the
                // issue are committed together.
                Issue.addContactToIssue(database, connection, issueId, contactId, User.getLoggedOnUserId(request));
                
                database.commit(connection);
                
                HashMap propertiesToAppendToURI = new HashMap(1);

                propertiesToAppendToURI.put("IssueId", String.valueOf(issueId));

                sendRedirectResponseWithSelectedTab(
                    request,
                    response,
                    URIs.getLocation(request, "/Issues/IssueF.xml"),
                    "Related",
                    propertiesToAppendToURI);
            }
            else
            {
                // Without an issue the commit covers only the new contact; the redirect to the
                // contact list adds no parameters.
                database.commit(connection);

                sendRedirectResponse(request, response, URIs.getLocation(request, "/Contacts/ContactsF.xml"), null);
            }
    }
}
