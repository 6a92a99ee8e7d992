package com.valdalor.webapp.ketura.servlet.search;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.Task;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.xmlgen.search.SearchResults;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is responsible for processing search requests from the main search page.
 */
public class SearchFR extends AuthenticatedArticleServlet {
    /**
     * The main worker method for this servlet.
     *
     * @param appDatabase        The application database
     * @param databaseConnection The database connection to use when executing DB statements
     * @param request            The received HTTP request
     * @param response           The HTTP response
     * @throws ApplicationException
     * @throws SQLException
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doRequest(IDatabase appDatabase, Connection databaseConnection, HttpServletRequest request,
                             HttpServletResponse response) throws ApplicationException, SQLException,
            ServletException, IOException {
        // The submit action picks the handler. An unrecognised value falls through to the
        // exception below.
        String action = RequestUtilities.getFormSubmitAction(request);
        if (action.equals("Search")) {
            handleSearchAction(appDatabase, databaseConnection, request, response);
        } else if (action.equals("Filter")) {
            handleFilterAction(appDatabase, databaseConnection, request, response);
        } else if (action.equals("PrintSelected")) {
            handlePrintSelectedAction(appDatabase, databaseConnection, request, response);
        } else if (action.equals("SearchIssueContent")) {
            // Retrieve the field values for the search text from the query string.
            String searchText = RequestUtilities.getUnsafeRequestParameterForRedirection(request, "SearchText");
            // redirect back to search page
            redirectToSearchPage(request, response, searchText, SEARCH_TYPE_SIMPLE, TAB_NAME_SIMPLE,
                    getSearchFilterParameters(request));
        } else {
            // The same error code is raised for unknown actions as in AdvancedSearchFR.
            throw new ApplicationException(-101);
        }
    }

    /**
     * Verifies the selected issues and forwards the request to the issue printing page.
     *
     * @param appDatabase        The application database
     * @param databaseConnection The database connection to use when executing DB statements
     * @param request            The received HTTP request
     * @param response           The HTTP response
     * @throws ApplicationException
     * @throws SQLException
     * @throws ServletException
     * @throws IOException
     */
    private void handlePrintSelectedAction(IDatabase appDatabase, Connection databaseConnection, HttpServletRequest request,
                                           HttpServletResponse response) throws ApplicationException,
            SQLException, ServletException, IOException {
        // The parsed ids are not kept. The call makes an invalid ktSel selection raise an
        // exception before anything is forwarded.
        ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);
        User.checkUserHasPermission(appDatabase, databaseConnection, request, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());
        // Forwarding, rather than redirecting, keeps the same request, so the printing page sees
        // the original ktSel parameters.
        RequestDispatcher dispatcher = request.getRequestDispatcher("/Issues/IssuesForPrintingF.xml");
        dispatcher.forward(request, response);
    }


    /**
     * The handleSearchAction() method is responsible for validating the incoming search text and then
     * redirecting to the matching task or issue, or to the search page.
     *
     * @param appDatabase        The application database
     * @param databaseConnection The database connection to use when executing DB statements
     * @param request            The received HTTP request
     * @param response           The HTTP response
     * @throws ApplicationException
     * @throws IOException
     * @throws SQLException
     */
    protected void handleSearchAction(IDatabase appDatabase, Connection databaseConnection, HttpServletRequest request,
                                      HttpServletResponse response) throws ApplicationException,
            IOException, SQLException {
        // Trimming lets input such as " T42 " still match the task-id pattern, which is anchored
        // at both ends, and the issue-id parse.
        String searchText = ValueVerifier.parseParameterValueAsString(request, "SearchText", 100, true, true).trim();

        // The text is stored before any branch, so the search box keeps it whether the user lands
        // on a task, an issue or the results list.
        User.setUserProperty(request, "SearchText", searchText, true);
        // Set current page number for List control to 1
        User.setUserProperty(request, "ktPage" + SearchResults.class.getName(), "1", URIs.getLocation(request, "/Search/SearchFR.xml"), false);
        // If search string is a valid task id, then do a direct redirect the target task or an error page
        // if the task does not exist
        if (isSearchForTaskId(searchText)) {
            // This check is outside the try block. A user without task permission gets the
            // permission error, not a fallback to text search.
            User.checkUserHasPermission(appDatabase, databaseConnection, request, Permission.PERMISSION_VIEW_TASKS.getPermissionId());
            // A task id that does not exist raises an exception and shows an error page. It is not
            // treated as search text.
            redirectToTaskPage(appDatabase, databaseConnection, request, response, searchText);
        } else {
            // Any exception in this block sends the user to the text search page. That includes a
            // missing issue permission, text that does not parse as an issue id, and a lookup
            // failure.
            try {
                User.checkUserHasPermission(appDatabase, databaseConnection, request, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());
                // If search string is the id of an existing issue, then redirect to that issue, otherwise
                // redirect to the search page
                int issueId = Issue.parseId(searchText);
                if (Issue.issueExists(appDatabase, databaseConnection, issueId)) {
                    // Redirect to issue details.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // The redirect carries the parsed number, not the text as typed.
                    params.put(ISSUE_ID, Integer.toString(issueId));
                    sendRedirectResponseWithSelectedTab(request, response, request.getContextPath() + "/Issues/IssueF.xml",
                            "IssueDetails", params);
                } else {
                    // A number with no matching issue is searched as plain text. No filter
                    // parameters are carried over.
                    redirectToSearchPage(request, response, searchText, SEARCH_TYPE_SIMPLE, TAB_NAME_SIMPLE, null);
                }
            } catch (Exception e) {
                redirectToSearchPage(request, response, searchText, SEARCH_TYPE_SIMPLE, TAB_NAME_SIMPLE, null);
            }
        }
    }

    /**
     * Utility method that parses out and verifies the search filter parameters from a set of HTTP servlet request parameters.
     *
     * @param request The HTTP request.
     * @return A collection of the search filter properties.
     * @throws ApplicationException If filter options do not verify then ApplicationException is thrown.
     */
    public static HashMap<String,Object> getSearchFilterParameters(HttpServletRequest request) throws ApplicationException {
        // Every filter is optional. All numeric ids share the integer field size, while the build
        // names and the milestone id allow 64.
        String componentId = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchComponentId", FieldDisplaySizes.SIZE_INTEGER, false, false);
        String searchType = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchType", FieldDisplaySizes.SIZE_INTEGER, false, false);
        String severity = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchSeverity", FieldDisplaySizes.SIZE_INTEGER, false, false);
        String state = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchState", FieldDisplaySizes.SIZE_INTEGER, false, false);
        String affectsVerId = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchComponentVersionId", FieldDisplaySizes.SIZE_INTEGER, false, false);
        String fixedInVerId = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchFixedInComponentVersionId", FieldDisplaySizes.SIZE_INTEGER, false, false);
        String affectsBuild = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchComponentBuild", 64, false, false);
        String fixedInBuild = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchFixedInComponentBuild", 64, false, false);
        String milestoneId = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchMilestoneId", 64, false, false);

        // Only filters present in the request are added. Callers that merge this map with putAll
        // never overwrite an existing key with null.
        HashMap<String,Object> paramMap = new HashMap<String,Object>();
        if (searchType != null) {
            paramMap.put("ktFilterSearchType", searchType);
        }
        if (severity != null) {
            paramMap.put("ktFilterSearchSeverity", severity);
        }
        if (state != null) {
            paramMap.put("ktFilterSearchState", state);
        }
        if (componentId != null) {
            paramMap.put("ktFilterSearchComponentId", componentId);
        }
        if (affectsVerId != null) {
            paramMap.put("ktFilterSearchComponentVersionId", affectsVerId);
        }
        if (fixedInVerId != null) {
            paramMap.put("ktFilterSearchFixedInComponentVersionId", fixedInVerId);
        }
        if (affectsBuild != null) {
            paramMap.put("ktFilterSearchComponentBuild", affectsBuild);
        }
        if (fixedInBuild != null) {
            paramMap.put("ktFilterSearchFixedInComponentBuild", fixedInBuild);
        }
        if (milestoneId != null) {
            paramMap.put("ktFilterSearchMilestoneId", milestoneId);
        }
        return paramMap;
    }

    /**
     * This is a utility method for determining whether the entered search string maybe a task id. This is a very
     * loose test as it simply checks for the string starting with T/t and have numbers after it.
     *
     * @param searchText The string that was entered on the search field
     * @return True is written format is like a task id or false otherwise
     */
    private boolean isSearchForTaskId(String searchText) {
        // The pattern is anchored with ^ and $, so find() only succeeds on the whole string. "T42"
        // and "t7" match; "T", "T42a" and "xT42" do not.
        Matcher matcher = PATTERN_TASK_ID.matcher(searchText);
        return matcher.find();
    }

    /**
     * This is a utility method for checking if the task id exists in the system and redirect to task page if it exists.
     * If the task does not exist, then it throws an ApplicationException with appropriate error code to render the
     * error page.
     *
     * @param appDatabase        The application database
     * @param databaseConnection The database connection to have a check of the task id in the system
     * @param request  The received HTTP request
     * @param response The HTTP response
     * @param taskId   The string value of the task id
     * @throws ApplicationException
     * @throws SQLException
     * @throws IOException
     */
    private void redirectToTaskPage(IDatabase appDatabase, Connection databaseConnection, HttpServletRequest request,
                                    HttpServletResponse response, String taskId) throws ApplicationException,
            SQLException, IOException {
        // The text has already passed PATTERN_TASK_ID, so it is a T or t followed by digits.
        Integer id = Task.parseTaskId(taskId.trim());
        if (!Task.taskExists(appDatabase, databaseConnection, id)) {
            // Unlike the issue path, a missing task produces an error page rather than a fallback
            // to the search page.
            throw new ApplicationException(-11007);
        }

        // Redirect to task details page.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(TASK_ID, id.toString());
        sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Tasks/TaskF.xml"), "Details", params);
    }

    /**
     * Helper method to redirect the user to the search page with pre-selected tab for viewing the search results.
     *
     * @param request           The received HTTP request
     * @param response          The HTTP response
     * @param searchText        The text to search for
     * @param selectedTabName   The name of the tab to select
     * @param filterParams      Map of parameters to the filter controls on the MultiSelectSearchCriteria control.
     * @param searchType        the type of search to perform
     * @throws java.io.IOException
     * @throws com.valdalor.application.ApplicationException
     */
    private void redirectToSearchPage(HttpServletRequest request, HttpServletResponse response, String searchText,
                                      String searchType, String selectedTabName, HashMap<String,Object> filterParams)
            throws IOException, ApplicationException, SQLException {
        // Set current page number for List control to 1
        User.setUserProperty(request, "ktPage" + SearchResults.class.getName(), "1", URIs.getLocation(request, "/Search/SearchFR.xml"), false);
        // The capacity leaves room for SearchText, SearchType and every filter entry.
        HashMap<String,Object> params = (filterParams == null) ? new HashMap<String,Object>(2) : new HashMap<String,Object>(2 + filterParams.size());
        params.put("SearchText", searchText);
        params.put("SearchType", searchType);
        if (filterParams != null) {
            // The filters are merged after the two fixed keys. Filter maps from
            // getSearchFilterParameters hold only ktFilterSearch* keys, so neither fixed key is
            // replaced.
            params.putAll(filterParams);
        }
        sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Search/SearchFR.xml"), selectedTabName, params);
    }

    /**
     * This handles the "Filter" action. It verifies every filter field, checks issue permission,
     * then redirects to the search page with all filters re-applied. Unlike
     * getSearchFilterParameters, filters that are absent are still put into the map, as null.
     */
    protected void handleFilterAction(IDatabase appDatabase, Connection databaseConnection, HttpServletRequest request,
                                      HttpServletResponse response) throws ApplicationException,
            IOException, SQLException {
        String componentId = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchComponentId", FieldDisplaySizes.SIZE_INTEGER, false, true);
        String searchType = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchType", FieldDisplaySizes.SIZE_INTEGER, false, true);
        String severity = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchSeverity", FieldDisplaySizes.SIZE_INTEGER, false, true);
        String state = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchState", FieldDisplaySizes.SIZE_INTEGER, false, true);
        String affectsVerId = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchComponentVersionId", FieldDisplaySizes.SIZE_INTEGER, false, true);
        String fixedInVerId = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchFixedInComponentVersionId", FieldDisplaySizes.SIZE_INTEGER, false, true);
        String affectsBuild = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchComponentBuild", 64, false, true);
        String fixedInBuild = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchFixedInComponentBuild", 64, false, true);
        String milestoneId = ValueVerifier.parseParameterValueAsString(request, "ktFilterSearchMilestoneId", 64, false, true);

        // Check if user has the required permission for viewing issues.
        User.checkUserHasPermission(appDatabase, databaseConnection, request, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());
        // Only SearchText is saved as a page property for the search page. The filters travel only
        // as redirect parameters.
        User.setUserPropertiesForPage(request, "/Search/SearchFR.xml", new String[]{"SearchText"});
        // redirect back to search page
        HashMap<String, Object> params = new HashMap<String, Object>();
        // SearchText and SearchType are passed through from the request without verification here.
        params.put("SearchText", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "SearchText"));
        params.put("SearchType", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "SearchType"));
        params.put("ktFilterSearchType", searchType);
        params.put("ktFilterSearchSeverity", severity);
        params.put("ktFilterSearchState", state);
        params.put("ktFilterSearchComponentId", componentId);
        params.put("ktFilterSearchComponentVersionId", affectsVerId);
        params.put("ktFilterSearchFixedInComponentVersionId", fixedInVerId);
        params.put("ktFilterSearchComponentBuild", affectsBuild);
        params.put("ktFilterSearchFixedInComponentBuild", fixedInBuild);
        params.put("ktFilterSearchMilestoneId", milestoneId);
        sendRedirectResponse(request, response, URIs.getLocation(request, "/Search/SearchFR.xml"), params);
    }

    private static final String ISSUE_ID = "IssueId";
    private static final String TASK_ID = "TaskId";
    /**
     * This value is sent as the SearchType parameter.
     */
    private static final String SEARCH_TYPE_SIMPLE = "simple";
    /**
     * This names the tab to select. It is a separate constant from SEARCH_TYPE_SIMPLE even though
     * the value is the same.
     */
    private static final String TAB_NAME_SIMPLE = "simple";
    /**
     * A task id is a T or t followed by one or more digits and nothing else.
     */
    private static final Pattern PATTERN_TASK_ID = Pattern.compile("^(T|t)[0-9]+$");
}
