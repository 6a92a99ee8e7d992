package com.valdalor.webapp.ketura.servlet.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Availability;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * UserAllocationFR is responsible for the logic in the user allocation calendar tab which is found on the user details page.
 */
public class UserAllocationFR extends AuthenticatedArticleServlet {

    private static final String PROJECT_PLAN_ALLOCATION_FOR = "npProjectPlanAllocationTimeFor_";
    private static final String SELECTED_DAYS = "npSelectedDays";
    private static final String PROJECT_PLAN_LIST = "npProjectPlanList";
    private static final String USER_ALLOCATION_TO_PROJECT = "UserAllocationTimeToProjects";
    private static final String USER_ID = "npFilterUserId";
    private static final String YEAR = "npFilterYear";
    private static final String CLEAR_USER_ALLOCATION_TIME = "ClearUserAllocationTime";
    private static final String DISPLAY_ALLOCATION_CALENDAR_FOR_USER_ID = "Filter";
    /**
     * A full day's allocation in proportion units. This is 2^20, and every per-day sum is capped
     * at it.
     */
    private static final int TOTAL_ALLOCATION_PROPORTION = 1048576;
    private static final String ALLOCATION_CALENDAR_TAB_NAME = "AllocationCalendar";

    /**
     * Methods to handle an allocation request
     *
     * @param database
     *            The IDatabase in use
     * @param connection
     *            The database connection in use
     * @param request
     *            The servlet request being handled
     * @param response
     *            The servlet response to send
     * @throws ApplicationException
     *             If the call fails
     * @throws SQLException
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response)
            throws ApplicationException, SQLException, ServletException, IOException {
        String formSubmitAction = RequestUtilities.getFormSubmitAction(request);
        // Dispatches on the form submit action. Each branch ends by redirecting back to the
        // allocation calendar tab.
        if (formSubmitAction.equals(DISPLAY_ALLOCATION_CALENDAR_FOR_USER_ID)) {
            handleCalendarFilterAction(request, response);
        } else if (formSubmitAction.equals(USER_ALLOCATION_TO_PROJECT)) {
            handleUserAllocationAction(database, connection, request, response);
        } else if (formSubmitAction.equals(CLEAR_USER_ALLOCATION_TIME)) {
            handleClearUserAllocationAction(database, connection, request, response);
        } else {
            // Any unrecognised submit action is rejected rather than ignored.
            throw new ApplicationException(-101);
        }
    }

    /**
     * <br>
     * Sends a redirect response to display the user allocation for the selected user. <br>
     *
     * @param request
     *            The request to examine
     * @param response
     *            The response to send
     * @throws ApplicationException
     *             If writing the response fails
     * @throws IOException
     */
    protected void handleCalendarFilterAction(HttpServletRequest request, HttpServletResponse response)
            throws ApplicationException, IOException {
        User.setUserPropertiesForPage(request, RequestUtilities.getLocalReferrerURI(request, false), new String[] {YEAR, USER_ID});
        // Clearing the selected days when the filter changes keeps a selection made for another
        // user or year from carrying over.
        User.setUserProperty(request, SELECTED_DAYS, "", RequestUtilities.getReferrerURI(request, false), false);
        sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Users/UsersF.xml"), ALLOCATION_CALENDAR_TAB_NAME,
                null);
    }

    /**
     * This method stores the allocation changes for the selected days and then sends a redirect.
     *
     * @param database
     *            The IDatabase in use
     * @param connection
     *            The database connection in use
     * @param request
     *            The servlet request being handled
     * @param response
     *            The servlet response to send
     * @throws ApplicationException
     *             If the call fails
     * @throws SQLException
     * @throws ServletException
     * @throws IOException
     */
    protected void handleUserAllocationAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response)
            throws ApplicationException, SQLException, ServletException, IOException {
        Integer year, userId;
        String selectedDays, distributeAllocationTime, listOfSelectedProjectPlanIds;
        year = ValueVerifier.parseParameterValueAsOption(request, YEAR, true);
        userId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, USER_ID, true);
        selectedDays = ValueVerifier.parseParameterValueAsString(request, SELECTED_DAYS, 15728640, true, true);
        listOfSelectedProjectPlanIds = ValueVerifier.parseParameterValueAsString(request, "ListOfSelectedProjectPlanIds",
                15728640, false, true);
        distributeAllocationTime = ValueVerifier.parseParameterValueAsString(request, "DistributeUserAllocationTime",
                32, false, true);
        // The permission check runs before any allocation parameters are parsed or written.
        checkAllocationPermission(database, connection, request, userId);

        // Plan ids are matched by position to the per-day values below, so both lists must be sent
        // in the same order.
        Object[] projectPlanIds = convertCommaSeperatedStringsToIntArray(RequestUtilities.getUnsafeRequestParameter(request, PROJECT_PLAN_LIST));
        // Selected days are whitespace-separated tokens. An empty string yields no days, so
        // nothing is stored or logged except an empty batch.
        StringTokenizer tokenizer = new StringTokenizer(selectedDays);
        HashMap selectedProjectPlanIds = getMapOfSelectedProjectPlanId(listOfSelectedProjectPlanIds);
        ArrayList dates = new ArrayList(90);
        int numProjectPlan = projectPlanIds.length;
        ArrayList allocations = new ArrayList(90);
        // For all selected day
        while (tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken();
            // Day tokens carry no year, so the filter year is supplied when parsing.
            Date d = Availability.parseDate(s, String.valueOf(year));
            // Each selected day has its own parameter, named by the prefix plus the day token,
            // holding one value per plan in PROJECT_PLAN_LIST order.
            Object[] allocationForAllAllocation = convertCommaSeperatedStringsToIntArray(RequestUtilities.getUnsafeRequestParameter(request,
                    UserAllocationFR.PROJECT_PLAN_ALLOCATION_FOR + s));
            // Fewer values than plans is rejected. Extra values beyond the plan count are ignored.
            if (allocationForAllAllocation.length < numProjectPlan) {
                throw new ApplicationException(-12013);
            }
            // One date per selected day is logged, regardless of how many plans get an entry.
            dates.add(d);
            int usedAllocationForDay = 0;
            // For all project plans
            for (int projectPlanArrayIndex = 0; projectPlanArrayIndex < numProjectPlan; ++projectPlanArrayIndex) {
                int allocationPropotion = (Integer) allocationForAllAllocation[projectPlanArrayIndex];
                // Negative proportions are rejected before anything is added, so they cannot lower
                // the day's running total.
                if (allocationPropotion < 0) {
                    throw new ApplicationException(-12013);
                }
                // When distribution is requested, each selected plan also gets an equal share
                // of the day's unallocated time. For example, with 524288 already allocated
                // and two selected plans, each plan gets 262144 more. Integer division drops
                // any remainder.
                if ((selectedProjectPlanIds.containsKey((Integer) projectPlanIds[projectPlanArrayIndex])) && (selectedProjectPlanIds.size() != 0)
                        && (distributeAllocationTime.equals("true"))) {
                    int addedAllocationTimeForSelectedProjects = ((Integer) (TOTAL_ALLOCATION_PROPORTION - ValueVerifier
                            .parseParameterValueAsInteger(request, "npTotalTimeAllocatedInMillionthsFor_" + s, true, true, '&'))).intValue()
                            / selectedProjectPlanIds.size();
                    allocationPropotion += addedAllocationTimeForSelectedProjects;
                }
                // A day's allocations may not sum past TOTAL_ALLOCATION_PROPORTION. The plan that
                // would cross the cap gets only the remainder, and the loop stops for that day, so
                // later plans in the list get no entry. For example, with 786432 already used and
                // 524288 requested, 262144 is stored and the rest of the day is skipped.
                if (usedAllocationForDay + allocationPropotion > TOTAL_ALLOCATION_PROPORTION) {
                    Integer leftOverProportion = TOTAL_ALLOCATION_PROPORTION - usedAllocationForDay;
                    allocations.add(new User.Allocation(d, leftOverProportion, (Integer) projectPlanIds[projectPlanArrayIndex]));
                    break;
                } else {
                    allocations.add(new User.Allocation(d, allocationPropotion, (Integer) projectPlanIds[projectPlanArrayIndex]));
                    usedAllocationForDay += allocationPropotion;
                }
            } // end for
        } // end while
        // Update database
        User.setUserAllocations(database, connection, userId, allocations);

        // Log data
        Event.logAvailabilityAndAllocationEventsAsBatch(database, connection, User.getLoggedOnUserId(request),
                EventType.EVENT_USER_ALLOCATION_MODIFIED, userId, dates.toArray());

        // Commit update
        database.commit(connection);
        // This runs after the commit, so caches are refreshed only once the changes are stored. If
        // the commit throws, the caches are left as they were.
        User.updateSchedulerDateCachesForProjectsAffectedByUserAllocations(allocations);
        // Send redirect
        sendResponse(request, response);
    }

    /**
     * Sends a redirect to update the user allocation calendar
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     * @throws ApplicationException
     */
    private void sendResponse(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, ApplicationException {
        HashMap properties = new HashMap();
        properties.put("npCalendar", "calendarAllocation");
        properties.put("npDaySelected", "true");
        // The selected days are saved for the page so the same selection is shown after the
        // redirect.
        User.setUserPropertiesForPage(request, RequestUtilities.getLocalReferrerURI(request, false), new String[] {SELECTED_DAYS});
        sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Users/UsersF.xml"), ALLOCATION_CALENDAR_TAB_NAME,
                properties);
    }

    /**
     * This method is responsible for removing all allocation for selected project plans on a certain day
     *
     * @param database
     *            The IDatabase in use
     * @param connection
     *            The database connection in use
     * @param request
     *            The servlet request being handled
     * @param response
     *            The servlet response to send
     * @throws ApplicationException
     *             If the call fails
     * @throws SQLException
     * @throws ServletException
     * @throws IOException
     */
    protected void handleClearUserAllocationAction(IDatabase database, Connection connection, HttpServletRequest request,
            HttpServletResponse response)
            throws ApplicationException, SQLException, ServletException, IOException {
        Integer year, userId;
        String selectedDays;
        year = ValueVerifier.parseParameterValueAsOption(request, YEAR, true);
        userId = ValueVerifier.parseParameterValueAsOption(request, USER_ID, true);
        selectedDays = ValueVerifier.parseParameterValueAsString(request, SELECTED_DAYS, 15728640, true, true);
        // Only the plans ticked in the list are cleared. Other plans on the same days are
        // untouched.
        Integer[] projectPlanIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

        checkAllocationPermission(database, connection, request, userId);

        StringTokenizer tokenizer = new StringTokenizer(selectedDays);
        ArrayList dates = new ArrayList(90);
        ArrayList allocations = new ArrayList(90);
        // For all selected day
        while (tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken();
            Date d = Availability.parseDate(s, String.valueOf(year));
            // For all project plans
            for (int projectPlanArrayIndex = 0; projectPlanArrayIndex < projectPlanIds.length; ++projectPlanArrayIndex) {
                // A proportion of zero is stored for each chosen plan on each selected day. This
                // is what clears the allocation.
                allocations.add(new User.Allocation(d, 0, projectPlanIds[projectPlanArrayIndex]));
                // A date is added once per plan, so a day appears several times when several plans
                // are cleared.
                dates.add(d);
            } // end for
        } // end while
        // Update the database
        User.setUserAllocations(database, connection, userId, allocations);
        // Log the event
        Event.logAvailabilityAndAllocationEventsAsBatch(database, connection, User.getLoggedOnUserId(request),
                EventType.EVENT_USER_ALLOCATION_MODIFIED, userId, dates.toArray());
        // Commit the database update
        database.commit(connection);
        // Same ordering as the allocation action: commit first, then refresh the caches.
        User.updateSchedulerDateCachesForProjectsAffectedByUserAllocations(allocations);
        sendResponse(request, response);
    }

    /**
     * A helper method to convert a String of comma seperated values to an array of Integers.
     *
     * @param stringOfCommaSeperatedValues
     *            The string of comma seperated values to be converted
     * @return An array of Integer objects.
     * @throws ApplicationException
     *             If the string contains somthing different then ints seperated by commas
     */
    private Object[] convertCommaSeperatedStringsToIntArray(String stringOfCommaSeperatedValues)
            throws ApplicationException {
        Vector dataReturn = new Vector();
        if (stringOfCommaSeperatedValues != null) {
            StringTokenizer tokenizer = new StringTokenizer(stringOfCommaSeperatedValues, ",");
            while (tokenizer.hasMoreTokens()) {
                try {
                    // Tokens are trimmed, and empty tokens between consecutive commas are skipped
                    // by StringTokenizer. Any non-integer token fails the whole request with
                    // -12013.
                    dataReturn.add(Integer.valueOf(tokenizer.nextToken().trim()));
                } catch (Exception e) {
                    throw new ApplicationException(-12013);
                }
            }
        }
        // A null input gives an empty array. For the plan list this means no allocations are
        // stored.
        return dataReturn.toArray();
    }

    /**
     * A helper method to convert a String of comma seperated values to a HashMap keyed by project plan id.
     *
     * @param listOfProjectPlanIds
     *            The string of comma seperated projectPlans to be converterd
     * @return A HashMap represntation of the String
     * @throws ApplicationException
     *             If the string contains somthing different then ints seperated by commas
     */
    private HashMap<Integer, String> getMapOfSelectedProjectPlanId(String listOfProjectPlanIds) throws ApplicationException {
        HashMap dataReturn = new HashMap();
        if (listOfProjectPlanIds != null) {
            StringTokenizer tokenizer = new StringTokenizer(listOfProjectPlanIds, ",");
            while (tokenizer.hasMoreTokens()) {
                try {
                    // Only the keys are used, so the map acts as a set and duplicate ids collapse
                    // into one entry.
                    dataReturn.put(Integer.valueOf(tokenizer.nextToken().trim()), "");
                } catch (Exception e) {
                    throw new ApplicationException(-12013);
                }
            }
        }
        // A null input gives an empty map, so no plan receives a distributed share.
        return dataReturn;
    }

    /**
     * A helper method to check if the user have permission to do what he's trying to.
     *
     * @param database
     *            The IDatabase in use
     * @param connection
     *            The database connection in use
     * @param request
     *            The servlet request being handled
     * @param userId
     *            the id of the user who's information are being updated.
     * @throws ApplicationException
     *             If the call fails
     * @throws SQLException
     */
    private void checkAllocationPermission(IDatabase database, Connection connection, HttpServletRequest request, Integer userId)
            throws ApplicationException, SQLException {
        // Check if we have permission to change the allocation
        User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_USERS_ALLOCATION.getPermissionId());
    }
}
