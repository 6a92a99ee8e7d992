package com.valdalor.webapp.ketura.servlet.group;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Group;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.Utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Form request servlet for the "Group" form.
*/

public class GroupFR extends AuthenticatedArticleServlet
{
/**
* The prefix of the names of the request parameters used to pass permissions from the client.
*/

private static final String REQUEST_PARAMETER_PREFIX_FOR_PERMISSIONS = "Permission_";

/**
* A guess at how many permissions will be changed in any given request.
*/

private static final int LIKELY_NUMBER_OF_CHANGED_PERMISSIONS = 5;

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
    else if (formSubmitAction.equals("UpdatePermissions"))
    {
        handleUpdatePermissionsAction(database, connection, request, response);
    }
    else
    {
        throw new ApplicationException(-101);
    } // end else
} // doRequest

/**
* This method is called to process the "Apply" action in the current request.
*/

protected void handleApplyAction (final IDatabase database, final Connection connection, final HttpServletRequest request, final HttpServletResponse response) throws ApplicationException, IOException, SQLException
{
    final Integer[] groupIds = ValueVerifier.parseParameterValuesAsIntegerObjectIds(request, "GroupId", true);
    final String[] names = ValueVerifier.parseParameterValuesAsStrings(request, "Name", 64, true, true);
    final String[] originalNames = ValueVerifier.parseOriginalParameterValuesAsStrings(request, "Name", 64, true, true);
    final String[] descriptions = ValueVerifier.parseParameterValuesAsStrings(request, "Description", 4000, false, true);
    final String[] originalDescriptions = ValueVerifier.parseOriginalParameterValuesAsStrings(request, "Description", 4000, false, true);

    User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_MODIFY_GROUPS.getPermissionId());

    for (int changedIndex : Utils.getIndicesOfModifiedTableRows(request))
    {
        Group.updateGroup (database, connection, User.getLoggedOnUserId(request), groupIds[changedIndex], names[changedIndex], originalNames[changedIndex], descriptions[changedIndex],
                           originalDescriptions[changedIndex]);
    } // end for

    database.commit(connection);
    redirectToAfterApplyActionPage(request, response, "Details");
} // handleApplyAction

/**
* Redirects to the appropriate page given that the "Apply" action has just been handled.
*/

private void redirectToAfterApplyActionPage (final HttpServletRequest request, final HttpServletResponse response, final String tab) throws IOException
{
    final HashMap map = new HashMap(1);

    map.put("GroupId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "GroupId"));
    sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Groups/GroupF.xml"), tab, map);
} // redirectToAfterApplyActionPage

/**
* This method is called to process the "UpdatePermissions" action in the current request.
*/

protected void handleUpdatePermissionsAction (final IDatabase database, final Connection connection, final HttpServletRequest request, final HttpServletResponse response) throws ApplicationException, IOException, SQLException
{
    final Integer groupId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "GroupId", true);
    final String permissionsTab = ValueVerifier.parseParameterValueAsString(request, "PermissionsTab", 32, true, true);

    User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_MODIFY_GROUPS.getPermissionId());

    // negative identifiers denote groups that cannot be modified
    if (groupId.intValue() < 0)
    {
        throw new ApplicationException(-11041);
    } // end if

    final HashMap map = new HashMap(LIKELY_NUMBER_OF_CHANGED_PERMISSIONS);

    Utils.determineChangedCheckboxes (request, map, REQUEST_PARAMETER_PREFIX_FOR_PERMISSIONS);
    Group.setPermissions (database, connection, User.getLoggedOnUserId(request), groupId, map);
    database.commit(connection);
    redirectToAfterApplyActionPage(request, response, permissionsTab);
} // handleUpdatePermissionsAction
} // GroupFR
