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

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Form request servlet for the "Contacts" form.
*/

public class ContactsFR extends AuthenticatedArticleServlet
{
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

    if (formSubmitAction.equals("Add"))
    {
        sendRedirectResponse(request, response, URIs.getLocation(request, "/Contacts/AddContactF.xml"), null);
    }
    else if (formSubmitAction.equals("DeleteSelected"))
    {
        handleDeleteSelectedAction(database, connection, request, response);
    }
    else if (formSubmitAction.equals("Filter"))
    {
        handleFilterAction(database, connection, request, response);
    }
    else
    {
        throw new ApplicationException(-101);
    } // end else
} // doRequest

/**
* Deletes the selected contacts and redirects to the "Contacts" form.
*/

protected void handleDeleteSelectedAction (final IDatabase database, final Connection connection, final HttpServletRequest request, final HttpServletResponse response) throws ApplicationException, IOException, SQLException
{
    final Integer[] contactIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

    User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_CONTACTS.getPermissionId());

    for (int i = 0; i < contactIds.length; i++)
    {
        Contact.deleteContact (database, connection, User.getLoggedOnUserId(request), contactIds[i]);
    } // end for

    database.commit(connection);
    sendRedirectResponse(request, response, URIs.getLocation(request, "/Contacts/ContactsF.xml"), null);
} // handleDeleteSelectedAction

/**
* Filters the contacts by the specified filter name and redirects to the "Contacts" form.
*/

protected void handleFilterAction (final IDatabase database, final Connection connection, final HttpServletRequest request, final HttpServletResponse response) throws ApplicationException, IOException, SQLException
{
    User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_CONTACTS.getPermissionId());

    final HashMap map = new HashMap();

    map.put("ktFilterName", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterName"));
    sendRedirectResponse(request, response, URIs.getLocation(request, "/Contacts/ContactsF.xml"), map);
} // handleFilterAction
} // ContactsFR
