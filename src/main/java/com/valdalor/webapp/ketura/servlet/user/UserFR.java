package com.valdalor.webapp.ketura.servlet.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.licence.runtime.KeturaLicenceFile;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles the post-operation processing for the page
 * <code>/Users/UserF.xml</code>.
 * 
 */
public class UserFR extends AuthenticatedArticleServlet {
  /**
   * Always parse a hourly cost setting to 2 decimal places only.
   */
  private static final boolean ALWAYS_PARSE_HOURLY_COST_SETTING_TO_TWO_DECIMAL_PLACES = true;

  // *****************************************************************************
  // Class AuthenticatedArticleServlet
  // *****************************************************************************

  @Override
  protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request,
      HttpServletResponse response) throws ApplicationException, SQLException, ServletException,
      IOException {
    // Get the name of the action/action button that the user pressed to
    // cause the form 'UserF.xml' to submit.
    String action = RequestUtilities.getFormSubmitAction(request);

    // Action names are matched exactly and case-sensitively. An unknown name fails with -101.
    if (action.equals("ApplyAccessDetails")) {
      // Apply the changes to the 'Access Details' tab and then set a
      // redirect response (with a confirmation dialog notice) provided
      // the database transaction succeeds.
      handleApplyAccessDetailsAction(database, connection, request, response);
    } else if (action.equals("ShowChangePasswordPage")) {
      // Set a redirect response to go to the change password page.
      redirectToChangePasswordPage(database, connection, request, response);
    } else if (action.equals("ApplyPreferences")) {
      // Apply the changes to the 'Preferences' tab and then set a
      // redirect response (with a confirmation dialog notice) provided
      // the database transaction succeeds.
      handleApplyPreferencesAction(database, connection, request, response);
    } else if (action.equals("AddEventNotification")) {
      // Set a redirect response to the page to add a new event
      // notification.
      handleAddEventNotificationAction(database, connection, request, response);
    } else if (action.equals("DeleteSelectedEventNotifications")) {
      // Delete the selected event notification.
      handleDeleteSelectedEventNotification(database, connection, request, response);
    } else if (action.equals("ApplyCosting")) {
      // Apply the changes to the 'Cost' tab and then set a
      // redirect response (with a confirmation dialog notice) provided
      // the database transaction succeeds.
      handleApplyCostingAction(database, connection, request, response);
    } else if (action.equals("ApplyWorkJournalLockDate")) {
      // Apply the changes to the 'Work Journal' tab and then set a
      // redirect response (with a confirmation dialog notice) provided
      // the database transaction succeeds.
      handleApplyWorkJournalLockDateAction(database, connection, request, response);
    } else if (action.equals("CancelChangePassword")) {
      // Cancel changing a user's password.
      handleCancelAction(request, response);
    } else if (action.equals("ChangePassword")) {
      // Apply the changes to the change password page and then set a
      // redirect response going back to the page that we came from.
      handleChangePasswordAction(database, connection, request, response);
    } else
      // Fail: The action for the article request was not found.
      throw new ApplicationException(-101);
  }

  // *****************************************************************************
  // Server Actions
  // *****************************************************************************

  protected void handleApplyAccessDetailsAction(IDatabase database, Connection connection,
      HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
      IOException, SQLException {
    Integer userId, groupId, originalGroupId;
    String userName, originalUserName;
    Boolean activeUser, originalActiveUser;

    // Get whether the user should now be active and whether the user state
    // has been changed by someone else since the time that this data entry
    // form was requested.
    activeUser = ValueVerifier.parseParameterValueAsBoolean(request, "ActiveUser", false,
        false);
    // An unchecked checkbox is not submitted with an HTML form, so a missing value means the user
    // is to be inactive.
    if (activeUser == null)
      activeUser = Boolean.FALSE;

    // This value may be null. In that case the licence check below is skipped.
    originalActiveUser = ValueVerifier.parseOriginalParameterValueAsBoolean(request, "ActiveUser",
        false, false);

    // Fail: User is updating an inactive user to an active state when the
    // user selected to be made active would exceed the number of active
    // users specified in the licence.
    if (originalActiveUser != null && !originalActiveUser.booleanValue() && activeUser.booleanValue()) {
      // The active-user count is read before this update, so it does not yet include the user
      // being activated. The licence must allow more than that count. The check runs only when the
      // form reports the user as previously inactive and now active. If the original value is
      // absent, no licence check is made.
      if (!KeturaLicenceFile.getKeturaLicenceFileObjectFromServletContext(getServletContext()).doesLicenceSupportMoreThanNumberOfActiveUsers(
          User.getActiveUsersCount(database, connection)))
        throw new ApplicationException(-14007,
            "Maximum number active users currently reached. Cannot activate the inactive user.");
    }

    // Get the name of the user and whether the name has since been updated
    // by someone else.
    userName = ValueVerifier.parseParameterValueAsString(request, "UserName", 64,
        true, false);
    originalUserName = ValueVerifier.parseOriginalParameterValueAsString(request, "UserName",
        64, true, true);

    // Get the group of the user account and whether the group has since
    // been updated by someone else.
    groupId = ValueVerifier.parseParameterValueAsOption(request, "GroupId", false);
    // A null new user name or group is replaced by its original value in the update below, so a
    // field the form did not send stays unchanged.
    originalGroupId = ValueVerifier.parseOriginalParameterValueAsOption(request, "GroupId",
        false);

    // Get the identifier of the user that is being updated.
    userId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId",
        true);

    // Holds UserId and, when requested, View=PersonalProfile. These are carried back to the user
    // form on redirect.
    HashMap parameters = new HashMap(2);
    parameters.put("UserId", String.valueOf(userId));

    if (shouldViewPersonalProfileOnly(request, response)) {
      parameters.put("View", "PersonalProfile");
    }

    // Update the user in the database (which checks if the user has
    // 'Modify Users' permission).
    User.updateUserInDatabase(database, connection, request, User.getLoggedOnUserId(request),
        userId, userName == null ? originalUserName : userName, originalUserName,
        groupId == null ? originalGroupId : groupId, originalGroupId, activeUser,
        originalActiveUser);

    // Commit the changes to the database.
    database.commit(connection);

    // Set a redirect response going back to the page that we came from
    // with a dialog box notice.
    sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request,
        "/Users/UserF.xml"), "AccessDetails", parameters);
  }

  /**
   * Changes the password of the user named by UserId. The new password must be typed identically
   * twice, and it is stored only as a hash.
   */
  protected void handleChangePasswordAction(IDatabase database, Connection connection,
      HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
      IOException, SQLException {
    Integer userId, groupId;
    String oldPasswordHash, password1, password2;

    // Get the identifier of the user whose password we are changing.
    userId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId",
        true);

    // Get the new password twice so we can make sure the user has typed in
    // the correct password.
    password1 = ValueVerifier.parseParameterValueAsString(request, "Password1",
        64, false, false);

    // Both copies are compared exactly with equals, so case and whitespace differences count as a
    // mismatch.
    password2 = ValueVerifier.parseParameterValueAsString(request, "Password2",
        64, false, false);

    // Get the logged on user's group and see if the user is a superuser
    // editing someone else's password.
    groupId = User.getGroupId(database, connection, User.getLoggedOnUserId(request));
    // The stored hash belongs to the target user, not to the logged-on user. A user outside group
    // -1 who changes someone else's password must therefore know that user's current password. The
    // hash is also passed to the update as the original value.
    oldPasswordHash = User.getUserPasswordHash(database, connection, userId);

    // Get the old password only if the user doesn't belong to the
    // superuser group, in which case we do not expect the form to have a
    // parameter OldPassword.  However if the parameter OldPassword is in
    // the request we'll use it.
    String oldPassword = ValueVerifier.parseParameterValueAsString(request, "OldPassword",
        64, false,
        groupId.intValue() != -1);

    // Fail: New password fields do not match.	  
    if (!password1.equals(password2))
      throw new ApplicationException(-12005);

    HashMap parameters = new HashMap();
    parameters.put("UserId", String.valueOf(userId));

    if (shouldViewPersonalProfileOnly(request, response)) {
      parameters.put("View", "PersonalProfile");
    }

    // Group -1 skips only the old-password comparison. Every user, including group -1, still
    // passes one of the permission checks below.
    if (groupId.intValue() != -1
        && !User.getMessageHash(oldPassword).equals(oldPasswordHash)) {
      // Fail: User doesn't belong to the superuser group and didn't
      // specify the user's old password correctly.
      throw new ApplicationException(-12010);
    } else {
      // Test if the user is editing its own password or editing someone
      // else's password.
      if (User.getLoggedOnUserId(request).intValue() == userId.intValue()) {
        // Changing one's own password needs only 'Modify Own Password'. Changing anyone else's
        // needs 'Modify Users'.
        User.checkUserHasPermission(database, connection, request,
            Permission.PERMISSION_MODIFY_OWN_PASSWORD.getPermissionId());
      } else {
        // Fail: User does not have 'Modify Users' permission.	              
        User.checkUserHasPermission(database, connection, request,
            Permission.PERMISSION_MODIFY_USERS.getPermissionId());
      }
    }
    // The logged-on user is passed as the acting user. The new hash is stored alongside the old
    // hash that was read above.
    User.updateUserPasswordInDatabase(database, connection, User.getLoggedOnUserId(request),
        userId, User.getMessageHash(password1), oldPasswordHash);

    // Commit the changes to the database.
    database.commit(connection);

    // Set a redirect response going back to the page that we came from
    // with a dialog box notice.
    sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request,
        "/Users/UserF.xml"), "AccessDetails", parameters);
  }

  /**
   * Returns to the Access Details tab without changing anything. No database work or permission
   * check happens here.
   */
  private void handleCancelAction(HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException, IOException {
    HashMap parameters = new HashMap(2);

    Integer userId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId",
        true);

    parameters.put("UserId", String.valueOf(userId));
    if (shouldViewPersonalProfileOnly(request, response)) {
      parameters.put("View", "PersonalProfile");
    }

    // Set a redirect response going back to the selected tab of the
    // currently viewed user.
    sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request,
        "/Users/UserF.xml"), "AccessDetails", parameters);
  }

  /**
   * The GroupId passed on is the logged-on user's group, not the target user's. The
   * change-password page receives it together with the target UserId.
   */
  private void redirectToChangePasswordPage(IDatabase database, Connection connection,
      HttpServletRequest request, HttpServletResponse response) throws IOException, SQLException,
      ApplicationException {
    HashMap parameters = new HashMap(3);
    Integer loggedOnUserId, userId;

    // Get the identifier of the user that we want to view.
    userId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId",
        true);

    if (shouldViewPersonalProfileOnly(request, response)) {
      parameters.put("View", "PersonalProfile");
    }
    parameters.put("UserId", String.valueOf(userId));

    // Get the logged on user's group.
    loggedOnUserId = User.getLoggedOnUserId(request);
    parameters.put("GroupId", String.valueOf(User.getGroupId(database, connection, loggedOnUserId)));

    sendRedirectResponse(request, response, URIs.getLocation(request, "/Users/ChangePasswordF.xml"),
        parameters);
  }

  /**
   * The raw UserId value is forwarded without being parsed as an id. No permission check is made
   * here.
   */
  protected void handleAddEventNotificationAction(IDatabase database, Connection connection,
      HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
      IOException, SQLException {
    HashMap parameters = new HashMap();

    parameters.put("UserId", RequestUtilities.getUnsafeRequestParameterForRedirection(request,
        "UserId"));

    sendRedirectResponse(request, response, URIs.getLocation(request,
        "/Users/AddEventNotificationF.xml"), parameters);
  }

  /**
   * UserId is used only to build the redirect. Each deletion is made with the logged-on user as
   * the actor.
   */
  protected void handleDeleteSelectedEventNotification(IDatabase database, Connection connection,
      HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
      IOException, SQLException {
    Integer userId;
    Integer[] eventNotificationIds;

    // Get the ID of the user.
    userId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId",
        true);

    // Get the IDs of the event notifications selected for deletion.
    eventNotificationIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request,
        "ktSel", true);

    // Fail: User does not have 'Modify Users' permission.	  
    User.checkUserHasPermission(database, connection, request,
        Permission.PERMISSION_MODIFY_USERS.getPermissionId());

    // Delete the selected event notifications.
    for (int i = 0; i < eventNotificationIds.length; i++) {
      // Every selected notification is deleted inside one transaction, committed once after the
      // loop.
      User.deleteEventNotification(database, connection, User.getLoggedOnUserId(request),
          eventNotificationIds[i]);
    }

    // Commit the changes to the database.
    database.commit(connection);

    // Set a redirect response going back to the page that we came from.
    HashMap parameters = new HashMap(1);

    parameters.put("UserId", String.valueOf(userId));

    sendRedirectResponse(request, response, URIs.getLocation(request, "/Users/UserF.xml"),
        parameters);
  }

  /**
   * Resolution size must be between 1 and 1500. The chart format must be exactly "png" or "svg".
   */
  protected void handleApplyPreferencesAction(IDatabase database, Connection connection,
      HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
      IOException, SQLException {
    Integer resultSetSize, userId;
    String chartsAndGraphsFormat, preChargesAndGraphsFormat, preResultSetSize;

    // Get the maximum size a result set should be returned.
    resultSetSize = ValueVerifier.parseParameterValueAsIntegerWithinRange(request, "ResultSetSize",
        true, true, 1, 1500,
        Admin.getDigitGroupingSeparator(database, connection));

    // Get the identifier of the user that is being updated.
    userId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId",
        true);

    // Get the format that dynamically generated charts and graphs should
    // be generated in.
    chartsAndGraphsFormat = ValueVerifier.parseParameterValueAsString(request,
        "ChartsAndGraphsFormat", 3, true, true);

    // Fail: Format must be either 'svg' or 'png'.	  
    if (!chartsAndGraphsFormat.equals("png") && !chartsAndGraphsFormat.equals("svg"))
      throw new ApplicationException(-105,
          "Parameter ChartsAndGraphsFormat must be 'svg' or 'png'.");

    // Fail: User does not have 'Modify Own Profile' permission.
    User.checkUserHasPermission(database, connection, request,
        Permission.PERMISSION_MODIFY_OWN_PROFILE.getPermissionId());

    // The previous values are read before they are overwritten, so the event log can record what
    // changed.
    preResultSetSize = User.getUserProperty(request, "ResultSetSize", null, true);
    preChargesAndGraphsFormat = User.getUserProperty(request, "ChartsAndGraphsFormat", null,
        true);

    User.setUserProperty(request, "ResultSetSize", String.valueOf(resultSetSize), true);
    User.setUserProperty(request, "ChartsAndGraphsFormat", chartsAndGraphsFormat, true);

    // Preferences are set through the request for the logged-on user. The event therefore names
    // that user, not UserId, which is used only for the redirect.
    String userName = User.getUserName(database, connection, User.getLoggedOnUserId(request));

    // Record the event that the user preference has been modified.	    
    Event.logIfChanged(database, connection, User.getLoggedOnUserId(request),
        EventType.EVENT_USER_PREFERENCE_MODIFIED, User.getLoggedOnUserId(request), userName,
        "ResultSetSize", String.valueOf(resultSetSize), preResultSetSize);
    // Each preference is logged as a separate event, and only when its new value differs from the
    // previous one.
    Event.logIfChanged(database, connection, User.getLoggedOnUserId(request),
        EventType.EVENT_USER_PREFERENCE_MODIFIED, User.getLoggedOnUserId(request), userName,
        "ChartsAndGraphsFormat", chartsAndGraphsFormat, preChargesAndGraphsFormat);

    // Commit the changes to the database.
    database.commit(connection);

    HashMap parameters = new HashMap(2);
    parameters.put("UserId", String.valueOf(userId));

    if (shouldViewPersonalProfileOnly(request, response)) {
      parameters.put("View", "PersonalProfile");
    }

    // Set a redirect response going back to the page that we came from
    // with a dialog box notice.
    sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request,
        "/Users/UserF.xml"), "Preferences", parameters);
  }

  /**
   * Both the new and the original cost are parsed to two decimal places, using the system decimal
   * and digit-grouping separators.
   */
  protected void handleApplyCostingAction(IDatabase database, Connection connection,
      HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
      IOException, SQLException {
    Integer userId;

    // Get the identifier of the user that is being updated.
    userId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId",
        true);

    // Get the charge rate.
    Long hourlyCost = null;
    Long origHourlyCost = null;
    try {
      hourlyCost = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValueAsCurrency(
          request,
          "HourlyCost",
          true,
          true,
          GlobalProperty.getGlobalPropertyCached(database, connection,
              "DecimalSeparator").charAt(0),
          Admin.getDigitGroupingSeparator(database, connection), ALWAYS_PARSE_HOURLY_COST_SETTING_TO_TWO_DECIMAL_PLACES);
    } catch (ApplicationException e) {
      // Only error -115 from the currency parser is rewrapped as -12074, with the original
      // exception kept as the cause. Any other failure propagates unchanged.
      if (e.getErrorCode() == -115) {
        throw new ApplicationException(-12074,
            e);
      } else {
        throw e;
      }
    }

    try {
      origHourlyCost = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseOriginalParameterValueAsCurrency(
          request,
          "HourlyCost",
          true,
          true,
          GlobalProperty.getGlobalPropertyCached(database, connection,
              "DecimalSeparator").charAt(0),
          Admin.getDigitGroupingSeparator(database, connection), ALWAYS_PARSE_HOURLY_COST_SETTING_TO_TWO_DECIMAL_PLACES);
    } catch (ApplicationException e) {
      // The original value gets the same remapping as the new value, so either field failing in
      // this way reports -12074.
      if (e.getErrorCode() == -115) {
        throw new ApplicationException(-12074,
            e);
      } else {
        throw e;
      }
    }

    // Fail: User does not have 'Modify Costing' permission.	  
    User.checkUserHasPermission(database, connection, request,
        Permission.PERMISSION_MODIFY_COSTING.getPermissionId());

    // The original cost is passed so the update can compare it with the stored value.
    User.updateCost(database, connection, User.getLoggedOnUserId(request), userId,
        hourlyCost.intValue(), origHourlyCost.intValue());

    // Commit the changes to the database.
    database.commit(connection);

    HashMap parameters = new HashMap(2);
    parameters.put("UserId", String.valueOf(userId));

    if (shouldViewPersonalProfileOnly(request, response)) {
      parameters.put("View", "PersonalProfile");
    }

    // Set a redirect response going back to the page that we came from
    // with a dialog box notice.
    sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request,
        "/Users/UserF.xml"), "Cost", parameters);
  }

  /**
   * The date is entered per day and is stored as the start of the following day, as the comment
   * below explains.
   */
  protected void handleApplyWorkJournalLockDateAction(IDatabase database, Connection connection,
      HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
      IOException, SQLException {
    Integer userId;
    Locale locale;
    GregorianCalendar workJournalLockDate, origWorkJournalLockDate;

    // Get the identifier of the user that is being updated.
    userId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId",
        true);

    // As the work date in the received form field is only as accurate as
    // the number of days, setting the time at the begin- or at the end of
    // the day would be correct respectively. However for testing if the
    // lock date has been changed it is much more efficient if the dates are
    // consecutive times with no gap and no overlap.
    // Example: 01-01-06, 02-01-06, 03-01-06: If a user is allowed to have a
    // work journal lock date of 01-01-06, any time until 23:59:59 of that
    // day is allowed. If a user now changes the date to 02-01-06 setting
    // 23:59:59 as the time will no longer be allowed.
    // Hence for the database we store the date as time at the beginning of
    // it, i.e. all locked days are < 02-01-06 00:00:00.
    locale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request);
    // New and original values are parsed with the same format and locale, so that the same shift
    // yields comparable timestamps.
    workJournalLockDate = ValueVerifier.parseParameterValueAsDate(request, "WorkJournalLockDate",
        true, true, Admin.getSystemLongDateFormatAsString(database,
            connection), locale);
    origWorkJournalLockDate = ValueVerifier.parseOriginalParameterValueAsDate(request,
        "WorkJournalLockDate", true, true, Admin.getSystemLongDateFormatAsString(
            database, connection), locale);

    // Both the new and the original dates are moved forward by one day, so an unchanged form still
    // matches the stored value. For example, a lock date of 31 Dec parsed as 31 Dec 00:00 becomes
    // 1 Jan 00:00 of the next year, because add carries into the month and year. Every time before
    // that instant is locked.
    workJournalLockDate.add(Calendar.DAY_OF_MONTH, 1);
    origWorkJournalLockDate.add(Calendar.DAY_OF_MONTH, 1);

    // Fail: User does not have 'Modify Work Journal Lock Dates' permission.	  
    User.checkUserHasPermission(database, connection, request,
        Permission.PERMISSION_MODIFY_WORK_JOURNAL_LOCK_DATES.getPermissionId());

    // The timestamps are taken from the shifted calendars, so the stored lock boundary is midnight
    // at the start of the day after the chosen date.
    User.updateWorkJournalLockDate(database, connection, User.getLoggedOnUserId(request), userId,
        new Timestamp(workJournalLockDate.getTimeInMillis()), new Timestamp(
            origWorkJournalLockDate.getTimeInMillis()));

    // Commit the changes to the database.
    database.commit(connection);

    // Unlike the other handlers, this redirect carries only UserId and no View parameter.
    HashMap parameters = new HashMap(2);
    parameters.put("UserId", String.valueOf(userId));

    // Set a redirect response going back to the page that we came from
    // with a dialog box notice.
    sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request,
        "/Users/UserF.xml"), "WorkJournal", parameters);
  }

  /**
   * Check if the request asks for the personal profile view of the user form.
   * 
   * @param request The HTTP request object.
   * @param response The HTTP response object.
   * @return Is the user limited only to the personal user profile view?
   * @exception ApplicationException
   */
  public static boolean shouldViewPersonalProfileOnly(HttpServletRequest request,
      HttpServletResponse response) throws ApplicationException {
    // Get the identifier used to point to personal profile version of
    // the user form.
    String view = ValueVerifier.parseParameterValueAsString(request, "View", 64, true,
        false);

    // A missing View parameter means the full user form. Any value other than exactly
    // "PersonalProfile" also means the full form.
    if (view == null)
      return false;

    // Check if only the personal profile should be viewed.
    return view.equals("PersonalProfile");
  }
}
