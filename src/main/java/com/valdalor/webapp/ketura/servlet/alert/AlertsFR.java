/*
 * Processes the alert form actions for the logged-on user. The submitted action picks one of five
 * handlers. Two of them clear alert notifications, either the ones ticked in "ktSel" or all of
 * them. The other three apply changed subscription states for the home page, one issue or one
 * milestone. Every handler writes through Alert on the given connection, commits once, and
 * redirects with the "Alerts" tab selected. The redirect goes back to the home page, or to the
 * issue or milestone form with its id.
 */
package com.valdalor.webapp.ketura.servlet.alert;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Alert;
import com.valdalor.webapp.ketura.api.Alert.AlertSubscriptionState;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.Utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handle form requests made from the F: ALERTS forms.
 */
public class AlertsFR extends AuthenticatedArticleServlet
{
	/**
	 * Action ids are matched against the submitted action with case-sensitive equals, so a form
	 * button must send one of these strings exactly.
	 */
	private static final String			CLEAR_SELECTED_ALERTS					= "ClearSelected";
	private static final String			CLEAR_ALL_ALERTS						= "ClearAll";
	private static final String			MANAGE_HOME_PAGE_ALERTS					= "ManageHomePageAlerts";
	private static final String			MANAGE_ISSUE_ALERTS						= "ManageIssueAlerts";
	private static final String			MANAGE_MILESTONE_ALERTS					= "ManageMilestoneAlerts";

	/**
	 * This is only the initial capacity of each changed-subscriptions map, and the map grows if
	 * more entries are added.
	 */
	private static final int			LIKELY_NUMBER_OF_CHANGED_ALERT_SUBSCRIPTIONS = 8;
	/**
	 * A null object id is passed to Utils and Alert in place of an issue or milestone id when home
	 * page alerts are managed.
	 */
	private static final Integer		OBJECT_ID_NOT_NEEDED					= null;

	@Override
	protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		final String actionId = RequestUtilities.getFormSubmitAction(request);

		// The checks run in order, and the first match handles the request.
		if (actionId.equals(MANAGE_HOME_PAGE_ALERTS))
		{
			handleManageHomePageAlerts(db, cn, request, response);
		}
		else if (actionId.equals(MANAGE_ISSUE_ALERTS))
		{
			handleManageIssueAlerts(db, cn, request, response);
		}
		else if (actionId.equals(MANAGE_MILESTONE_ALERTS))
		{
			handleManageMilestoneAlerts(db, cn, request, response);
		}
		else if (actionId.equals(CLEAR_SELECTED_ALERTS))
		{
			handleClearSelectedAlerts(db, cn, request, response);
		}
		else if (actionId.equals(CLEAR_ALL_ALERTS))
		{
			handleClearAllAlerts(db, cn, request, response);
		}
		else
		{
			// Any unrecognised action ends here with error -101, before any database work or
			// commit takes place.
			throw (new ApplicationException(-101));
		}
	}

	/**
	 * Handle form submit action {@link #CLEAR_SELECTED_ALERTS}
	 */
	private void handleClearSelectedAlerts(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// The arguments are checked before the parameters are parsed, so a null argument fails
		// with a NullPointerException before anything is read or written.
		if (db == null || cn == null)
		{
			throw (new NullPointerException("db and/or cn cannot be null."));
		}
		if (request == null || response == null)
		{
			throw (new NullPointerException("request and/or response cannot be null"));
		}
		final Integer[] selectedAlertIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

		// Each selected id is cleared in turn on the same connection. If one call throws, the
		// commit below is never reached by this method.
		for (int i = 0; i < selectedAlertIds.length; i++)
		{
			Alert.clearAlertNotification(db, cn, User.getLoggedOnUserId(request), selectedAlertIds[i]);
		}
		// One commit covers every clear in the loop.
		db.commit(cn);

		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/User/HomePageF.xml"), "Alerts", null);
	}

	/**
	 * Handle form submit action {@link #CLEAR_ALL_ALERTS}
	 */
	private void handleClearAllAlerts(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		if (db == null || cn == null)
		{
			throw (new NullPointerException("db and/or cn cannot be null."));
		}
		if (request == null || response == null)
		{
			throw (new NullPointerException("request and/or response cannot be null"));
		}
		// A single call clears every notification of the logged-on user, with no ids taken from
		// the request.
		Alert.clearAllAlertNotifications(db, cn, User.getLoggedOnUserId(request));
		db.commit(cn);

		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/User/HomePageF.xml"), "Alerts", null);
	}

	/**
	 * Handle form submit action {@link #MANAGE_ISSUE_ALERTS}
	 */
	private void handleManageIssueAlerts(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// Determine the object for which alerts are being managed.
		final Integer issueId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "IssueId", true);

		// Determine which of the alerts applying to the object were
		// changed.
		final HashMap<Integer, AlertSubscriptionState> changedAlertSubscriptionOptions = new HashMap<Integer, AlertSubscriptionState>(LIKELY_NUMBER_OF_CHANGED_ALERT_SUBSCRIPTIONS);

		// The map is filled with just the subscriptions whose state changed for this issue.
		// Unchanged ones stay out, so setAlertSubscriptions only touches those.
		Utils.determineChangedAlertSubscriptionStates(request, changedAlertSubscriptionOptions, issueId);
		Alert.setAlertSubscriptions(db, cn, User.getLoggedOnUserId(request), issueId, changedAlertSubscriptionOptions);
		db.commit(cn);

		final Map<String, String> redirectionParameters = new HashMap<String, String>(1);

		// The parsed issue id, not the raw parameter, is sent back so the redirect reopens the
		// same issue form.
		redirectionParameters.put("IssueId", String.valueOf(issueId));

		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Issues/IssueF.xml"), "Alerts", redirectionParameters);
	}

	/**
	 * Handle form submit action {@link #MANAGE_HOME_PAGE_ALERTS}
	 */
	private void handleManageHomePageAlerts(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// Determine which of the alerts were changed.
		final HashMap<Integer, AlertSubscriptionState> changedAlertSubscriptionOptions = new HashMap<Integer, AlertSubscriptionState>(LIKELY_NUMBER_OF_CHANGED_ALERT_SUBSCRIPTIONS);

		// This matches the issue handler but passes the null object id to both calls.
		Utils.determineChangedAlertSubscriptionStates(request, changedAlertSubscriptionOptions, OBJECT_ID_NOT_NEEDED);
		Alert.setAlertSubscriptions(db, cn, User.getLoggedOnUserId(request), OBJECT_ID_NOT_NEEDED, changedAlertSubscriptionOptions);
		db.commit(cn);

		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/User/HomePageF.xml"), "Alerts", null);
	}

	/**
	 * Handle form submit action {@link #MANAGE_MILESTONE_ALERTS}
	 */
	private void handleManageMilestoneAlerts(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// Determine the object for which alerts are being managed.
		final Integer milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "MilestoneId", true);

		// The values of alert parameters 2000 and 2001 must be vetted
		// before the alert subscription options are set.
		ValueVerifier.parseParameterValuesAsIntegersWithinRange(request, "Parameter1_2000", true, true, 1, Integer.MAX_VALUE, Admin.getDigitGroupingSeparator(db, cn));
		// The original values of Parameter1_2000 are vetted against the same range, 1 to
		// Integer.MAX_VALUE, with false rather than true as the third argument. None of these four
		// results is kept.
		ValueVerifier.parseOriginalParameterValuesAsIntegersWithinRange(request, "Parameter1_2000", false, true, 1, Integer.MAX_VALUE, Admin.getDigitGroupingSeparator(db, cn));

		// Parameter1_2001 gets the same pair of checks. Admin.getDigitGroupingSeparator is called
		// again for each of the four checks.
		ValueVerifier.parseParameterValuesAsIntegersWithinRange(request, "Parameter1_2001", true, true, 1, Integer.MAX_VALUE, Admin.getDigitGroupingSeparator(db, cn));
		ValueVerifier.parseOriginalParameterValuesAsIntegersWithinRange(request, "Parameter1_2001", false, true, 1, Integer.MAX_VALUE, Admin.getDigitGroupingSeparator(db, cn));

		// Determine which of the alerts applying to the object were
		// changed.
		final HashMap<Integer, AlertSubscriptionState> changedAlertSubscriptionOptions = new HashMap<Integer, AlertSubscriptionState>(LIKELY_NUMBER_OF_CHANGED_ALERT_SUBSCRIPTIONS);

		// The changed states are keyed against the milestone, and they are determined only after
		// the four parameter checks above have run.
		Utils.determineChangedAlertSubscriptionStates(request, changedAlertSubscriptionOptions, milestoneId);
		Alert.setAlertSubscriptions(db, cn, User.getLoggedOnUserId(request), milestoneId, changedAlertSubscriptionOptions);
		db.commit(cn);

		final Map<String, String> redirectionParameters = new HashMap<String, String>(1);

		// The parsed milestone id is carried in the redirect so the milestone form reopens on the
		// Alerts tab.
		redirectionParameters.put("MilestoneId", String.valueOf(milestoneId));

		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Milestones/MilestoneF.xml"), "Alerts", redirectionParameters);
	}
}
