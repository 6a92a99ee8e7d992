package com.valdalor.webapp.ketura.servlet.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.session.UserProperties;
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
 * This class handles the post-operation processing for the page
 * <code>/Users/UsersF.xml</code>.
 * 
 */
public class UsersFR extends AuthenticatedArticleServlet {
  /**
   * Each action name is matched exactly. An unknown action fails with -101.
   */
  @Override
  protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request,
      HttpServletResponse response) throws ApplicationException, SQLException, ServletException,
      IOException {
    // Get the name of the action/action button that the user pressed to
    // cause the form 'UsersF.xml' to submit.
    String action = RequestUtilities.getFormSubmitAction(request);

    // This branch only redirects, so no permission is checked before reaching the add-user page.
    if (action.equals("Add")) {
      // Set a redirect response to go to the page to add a user.
      sendRedirectResponse(request, response, URIs.getLocation(request, "/Users/AddUserF.xml"),
          null);
    } else if (action.equals("DeleteSelected")) {
      // Delete the selected users and then go back to the page with
      // no filtering applied provided the database transaction succeeds.
      handleDeleteSelectedAction(database, connection, request, response);
    } else if (action.equals("Filter")) {
      // Save the user filter settings and then go back to the page with
      // the filter applied.
      handleFilterAction(database, connection, request, response);
    } else if (action.equals("FilterUserTimeOffTotal")) {
      // Save the time off year filter and then go back to the page.
      handleTimeOffForUsersFilterAction(database, connection, request, response);
    } else
      // Fail: The action for the article request was not found.
      throw new ApplicationException(-101);
  }

  // *****************************************************************************
  // Server Actions
  // *****************************************************************************

  protected void handleDeleteSelectedAction(IDatabase database, Connection connection,
      HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
      IOException, SQLException {
    // Fail: User does not have 'Modify Users' permission.
    User.checkUserHasPermission(database, connection, request,
        Permission.PERMISSION_MODIFY_USERS.getPermissionId());

    // Get the IDs of the users being removed.
    Integer[] userIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request,
        "ktSel", true);

    // Delete the selected users.
    for (int i = 0; i < userIds.length; i++) {
      // Every deletion records the logged-on user as the actor. All of them are committed together
      // after the loop.
      User.deleteUser(database, connection, User.getLoggedOnUserId(request), userIds[i]);
    }

    // Commit the changes to the database.
    database.commit(connection);

    // Invalidate any sessions holding user properties for the deleted
    // users.
    for (int i = 0; i < userIds.length; i++) {
      // Sessions are invalidated only after the commit has returned. A failed delete therefore
      // leaves every session in place.
      UserProperties.invalidateAllSessionsWithBoundUserPropertiesObjectsForUser(userIds[i]);
    }

    // Set a redirect response going back to the page without the filter
    // applied.
    sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request,
        "/Users/UsersF.xml"), "Users", null);
  }

  /**
   * Requires 'View Users'. Both filter values are echoed back on the redirect.
   */
  protected void handleFilterAction(IDatabase database, Connection connection,
      HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
      IOException, SQLException {
    // Fail: User does not have 'View Users' permission.	  
    User.checkUserHasPermission(database, connection, request,
        Permission.PERMISSION_VIEW_USERS.getPermissionId());

    // Set a redirect response going back to the page with the filter
    // text for the selected tab applied.
    HashMap parameters = new HashMap();

    // Returning user entered pattern to use for filtering the results
    // rendered in the page.
    parameters.put("ktFilterName", RequestUtilities.getUnsafeRequestParameterForRedirection(request,
        "ktFilterName"));
    // Returning user state pattern to use for filtering the results
    // rendered in the page.
    parameters.put("ktFilterUserState",
        RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterUserState"));

    // Set the properties for the current page.
    User.setUserPropertiesForPage(request, RequestUtilities.getLocalReferrerURI(request, false),
        new String[] {"ktFilterUserState"});
    // Only ktFilterUserState is saved as a page property. ktFilterName travels only in the
    // redirect.
    sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request,
        "/Users/UsersF.xml"), "Users", parameters);
  }

  // Time off filter action
  protected void handleTimeOffForUsersFilterAction(IDatabase database, Connection connection,
      HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
      IOException, SQLException {
    // Uses the same 'View Users' permission as the name filter. It saves npFilterYear for the
    // referring page.
    User.checkUserHasPermission(database, connection, request,
        Permission.PERMISSION_VIEW_USERS.getPermissionId());

    // Save the year property for the current page.
    User.setUserPropertiesForPage(request, RequestUtilities.getLocalReferrerURI(request, false),
        new String[] {"npFilterYear"});

    // Set a redirect response going back to the page with the filter
    // text for the selected tab applied.
    sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request,
        "/Users/UsersF.xml"), "NonWorkingTime", null);
  }

}
