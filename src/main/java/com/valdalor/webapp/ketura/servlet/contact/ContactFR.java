package com.valdalor.webapp.ketura.servlet.contact;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Contact;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.user.UserFR;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Form request servlet for the "Contact" form.
*/

public class ContactFR extends AuthenticatedArticleServlet
{
/**
* The request parameter used to specify the identifier of the item holding the contact.
*/

private static final String USER_ID = "UserId";

/**
* The request parameter used to specify the identifier of the contact.
*/

private static final String CONTACT_ID = "ContactId";

/**
* The request parameter used to specify a set notes relating to an item.
*/

private static final String NOTES = "Notes";

/**
* Handles the specified request.  The exactly behaviour is normally as described by the article associated
* with the request, and any system user may invoke this method; however permissions for action methods must be
* checked.
* <p>
* The specified <code>request</code> parameter is guaranteed to be non-null.  Therefore the method does not need
* to have to worry about whether a parameter has been specified, and can call {@link RequestUtilities#getFormSubmitAction}
* safely.
* <p>
* Note: If this method throws an exception, then the method must not send anything to the client; a superclass catches
* such exceptions and generates an appropriate response.
*
* @param database aggregator of database services
* @param connection a database connection
* @param request the request
* @param response the response
*
* @exception ApplicationException to rollback
* @exception SQLException to rollback
* @exception ServletException to rollback
* @exception IOException to rollback
*/

@Override
protected void doRequest (final IDatabase database, final Connection connection, final HttpServletRequest request, final HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
{
    final String formSubmitAction = RequestUtilities.getFormSubmitAction(request);

    if (formSubmitAction.equals("Apply"))
    {
        handleApplyAction(database, connection, request, response);
    }
    else if (formSubmitAction.equals("UpdateContactNotes"))
    {
        handleUpdateContactNotesAction(database, connection, request, response);
    }
    else
    {
        throw new ApplicationException(-101);
    } // end else
} // doRequest

/**
* Updates the basic contact details in the database using the details found in the request parameters.
*/

protected void handleApplyAction (final IDatabase database, final Connection connection, final HttpServletRequest request, final HttpServletResponse response) throws ApplicationException, IOException, SQLException
{
    final Integer contactType = ValueVerifier.parseParameterValueAsOption(request, "ContactType", true);
    final Integer contactId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, CONTACT_ID, true);
    final String firstName = ValueVerifier.parseParameterValueAsString(request, "FirstName", 64, true, true);
    final String originalFirstName = ValueVerifier.parseOriginalParameterValueAsString(request, "FirstName", 64, true, true);
    final String lastName = ValueVerifier.parseParameterValueAsString(request, "LastName", 64, false, true);
    final String originalLastName = ValueVerifier.parseOriginalParameterValueAsString(request, "LastName", 64, false, true);
    final String email = ValueVerifier.parseParameterValueAsEmailAddress(request, "Email", false, true);
    final String originalEmail = ValueVerifier.parseOriginalParameterValueAsEmailAddress(request, "Email", false, true);
    final String jobTitle = ValueVerifier.parseParameterValueAsString(request, "JobTitle", 64, false, true);
    final String originalJobTitle = ValueVerifier.parseOriginalParameterValueAsString(request, "JobTitle", 64, false, true);
    final String company = ValueVerifier.parseParameterValueAsString(request, "Company", 64, false, true);
    final String originalCompany = ValueVerifier.parseOriginalParameterValueAsString(request, "Company", 64, false, true);
    final String businessPhone = ValueVerifier.parseParameterValueAsString(request, "BusinessPhone", 64, false, true);
    final String originalBusinessPhone = ValueVerifier.parseOriginalParameterValueAsString(request, "BusinessPhone", 64, false, true);
    final String businessFax = ValueVerifier.parseParameterValueAsString(request, "BusinessFax", 64, false, true);
    final String originalBusinessFax = ValueVerifier.parseOriginalParameterValueAsString(request, "BusinessFax", 64, false, true);
    final String address1 = ValueVerifier.parseParameterValueAsString(request, "Address1", 100, false, true);
    final String originalAddress1 = ValueVerifier.parseOriginalParameterValueAsString(request, "Address1", 100, false, true);
    final String address2 = ValueVerifier.parseParameterValueAsString(request, "Address2", 100, false, true);
    final String originalAddress2 = ValueVerifier.parseOriginalParameterValueAsString(request, "Address2", 100, false, true);
    final String city = ValueVerifier.parseParameterValueAsString(request, "City", 64, false, true);
    final String originalCity = ValueVerifier.parseOriginalParameterValueAsString(request, "City", 64, false, true);
    final String state = ValueVerifier.parseParameterValueAsString(request, "State", 64, false, true);
    final String originalState = ValueVerifier.parseOriginalParameterValueAsString(request, "State", 64, false, true);
    final String postCode = ValueVerifier.parseParameterValueAsString(request, "PostCode", 64, false, true);
    final String originalPostCode = ValueVerifier.parseOriginalParameterValueAsString(request, "PostCode", 64, false, true);
    final Integer countryId = ValueVerifier.parseParameterValueAsOption(request, "CountryId", true);
    final Integer originalCountryId = ValueVerifier.parseOriginalParameterValueAsOption(request, "CountryId", true);

    checkPermission(database, connection, request);

    Contact.updateContactInDatabase (database, connection, User.getLoggedOnUserId(request), contactId, contactType, firstName, originalFirstName, lastName, originalLastName, jobTitle,
                                     originalJobTitle, company, originalCompany, businessPhone, originalBusinessPhone, businessFax, originalBusinessFax, email, originalEmail, address1,
                                     originalAddress1, address2, originalAddress2, city, originalCity, state, originalState, postCode, originalPostCode, countryId, originalCountryId);
    database.commit(connection);

    final HashMap map = new HashMap(1);

    if (ValueVerifier.doesParameterExist(request, USER_ID))
    {
        map.put(USER_ID, String.valueOf(ValueVerifier.parseParameterValueAsIntegerObjectId(request, USER_ID, true)));
    }
    else if (ValueVerifier.doesParameterExist(request, CONTACT_ID))
    {
        map.put(CONTACT_ID, String.valueOf(contactId));
    } // end else if

    if (UserFR.shouldViewPersonalProfileOnly(request, response))
    {
        map.put("View", "PersonalProfile");
    } // end if

    sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, RequestUtilities.getLocalReferrerURI(request, false)), "Details", map);
} // handleApplyAction

/**
* Checks the permissions to update the contact and throws an exception if the user does not have sufficient permissions.
*/

private void checkPermission (final IDatabase database, final Connection connection, final HttpServletRequest request) throws ApplicationException, SQLException
{
    if (!ValueVerifier.doesParameterExist(request, USER_ID))
    {
        User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_CONTACTS.getPermissionId());
    }
    else
    {
        if (User.getLoggedOnUserId(request).toString().equals(
                ValueVerifier.parseParameterValueAsString(request, USER_ID, 64, false, true))
            && ValueVerifier.parseParameterValueAsIntegerObjectId(request, CONTACT_ID, true).equals(
                User.getContactId(database, connection, User.getLoggedOnUserId(request))))
        {
            User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_OWN_CONTACT_DETAILS.getPermissionId());
        }
        else
        {
            User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_CONTACTS.getPermissionId());
        } // end else
    } // end else
} // checkPermission

/**
* Updates the contact notes with the value provided in the request.
*/

protected void handleUpdateContactNotesAction (final IDatabase database, final Connection connection, final HttpServletRequest request, final HttpServletResponse response) throws ApplicationException, IOException, SQLException
{
    final String notes = ValueVerifier.parseParameterValueAsString(request, NOTES, 15728640, false, true);
    final String originalNotes = ValueVerifier.parseOriginalParameterValueAsString(request, NOTES, 15728640, false, true);
    final Integer contactId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, CONTACT_ID, true);

    checkPermission(database, connection, request);

    assert (notes != null);
    assert (originalNotes != null);

    final String trimmedNotes = notes.trim();

    Contact.updateContactNotesInDatabase (database, connection, User.getLoggedOnUserId(request), contactId, trimmedNotes, originalNotes);
    database.commit(connection);

    final HashMap map = new HashMap(1);

    if (ValueVerifier.doesParameterExist(request, USER_ID) && (RequestUtilities.getUnsafeRequestParameterForRedirection(request, USER_ID).trim().length() != 0))
    {
        map.put(USER_ID, RequestUtilities.getUnsafeRequestParameterForRedirection(request, USER_ID));
    }
    else if (ValueVerifier.doesParameterExist(request, CONTACT_ID))
    {
        map.put(CONTACT_ID, RequestUtilities.getUnsafeRequestParameterForRedirection(request, CONTACT_ID));
    } // end else if

    if (UserFR.shouldViewPersonalProfileOnly(request, response))
    {
        map.put("View", "PersonalProfile");
    } // end if

    sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, RequestUtilities.getLocalReferrerURI(request, false)), "Notes", map);
} // handleUpdateContactNotesAction
} // ContactFR
