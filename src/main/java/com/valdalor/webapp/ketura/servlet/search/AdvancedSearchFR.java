package com.valdalor.webapp.ketura.servlet.search;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is responsible for processing search requests from the  advanced search form.
 *
 */
public class AdvancedSearchFR extends AuthenticatedArticleServlet {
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
    protected void doRequest(IDatabase appDatabase, Connection databaseConnection, HttpServletRequest request, HttpServletResponse response)
            throws ApplicationException, SQLException, ServletException, IOException {
        // Only the "Search" and "ChangeComponent" submit actions are handled. Any other action
        // value is rejected with an ApplicationException rather than being ignored.
        String action = RequestUtilities.getFormSubmitAction(request);
        if (action.equals("Search")) {
            // Retrieve the field values for the search text and the currently selected filter criteria from 
            // the query string.
            handleSearchAction(appDatabase, databaseConnection, request, response);
        } else if (action.equals("ChangeComponent")) {
            // The handleChangeComponentAction method updates the form property value(s) for the component id and
            // redirects back to the calling page. Required properties are set so the same results are shown for
            // the updated component change.
            handleChangeComponentAction(appDatabase, databaseConnection, request, response);
        } else {
            throw new ApplicationException(-101);
        }
    }

    /**
     * The handleSearchAction() method is responsible for validating the incoming parameters off the
     * query string, and then redirecting back to the referring page with the search parameters.
     *
     * @param appDatabase        The application database
     * @param databaseConnection The database connection to use when executing DB statements
     * @param request            The received HTTP request
     * @param response           The HTTP response
     * @throws ApplicationException
     * @throws IOException
     * @throws SQLException
     */
    protected void handleSearchAction(IDatabase appDatabase, Connection databaseConnection, HttpServletRequest request, HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {
        // The advanced form posts unprefixed field names. They are renamed to the ktFilterSearch*
        // keys further down, when the redirect parameters are built.
        String searchText = ValueVerifier.parseParameterValueAsString(request, "SearchText", 100, false, true);
        String componentId = ValueVerifier.parseParameterValueAsString(request, "ComponentId", FieldDisplaySizes.SIZE_INTEGER,
                false, true);
        String affectsVerId = ValueVerifier.parseParameterValueAsString(request, "ComponentVersionId", FieldDisplaySizes.SIZE_INTEGER, false,
                true);
        String fixedInVerId = ValueVerifier.parseParameterValueAsString(request, "FixedInComponentVersionId", FieldDisplaySizes.SIZE_INTEGER,
                false, true);
        String affectsBuild = ValueVerifier.parseParameterValueAsString(request, "ComponentBuild", 64,
                false, true);
        String fixedInBuild = ValueVerifier.parseParameterValueAsString(request, "FixedInComponentBuild",
                64, false, true);

        // Check if user has the required permission for viewing issues.

        User.checkUserHasPermission(appDatabase, databaseConnection, request, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());

        // This runs after the permission check, so field values are stored against the referring
        // page only for users allowed to view issues.
        setUserPropertiesForReferringPage(request);

        // Create a params map with the searchText and filter query parameters
        HashMap<String, Object> params = new HashMap<String, Object>(7);
        // The form values go under the ktFilterSearch* names used by the search page filters. A
        // value that is absent is still put into the map, as null.
        params.put("SearchText", searchText);
        params.put("ktFilterSearchComponentId", componentId);
        params.put("ktFilterSearchComponentVersionId", affectsVerId);
        params.put("ktFilterSearchFixedInComponentVersionId", fixedInVerId);
        params.put("ktFilterSearchComponentBuild", affectsBuild);
        params.put("ktFilterSearchFixedInComponentBuild", fixedInBuild);
        // Marks the redirect as an advanced search, as opposed to the "simple" type used by
        // SearchFR.
        params.put("SearchType", "advanced");
        // This is added last, so any ktFilterSearch* value present in the request overrides the
        // advanced form value with the same key. For example, ktFilterSearchComponentId=7 replaces
        // the ComponentId field. A filter that is absent from the request leaves the form value in
        // place, because only non-null filters are returned.
        params.putAll(SearchFR.getSearchFilterParameters(request));

        // get local referrer URI.
        String referrerURI = RequestUtilities.getLocalReferrerURI(request, false);

        // Now check where the advanced search request originated from and redirect accordingly.
        User.setUserProperty(request, "ktPage" + SearchResults.class.getName(), "1", URIs.getLocation(request, "/Search/SearchFR.xml"), false);

        // The referrer is compared as an exact local path. Only these three pages get a redirect
        // from here.
        if ("/Search/SearchFR.xml".equals(referrerURI)) {
            // Do a redirect to refreshed advanced search page, with the searchText included as a parameter.
            sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, referrerURI), "advanced",
                    params);
        } else if ("/Issues/AddRelatedIssueF.xml".equals(referrerURI)) {
            // The issue being related is carried back so the add-related page reopens for the same
            // issue. The value is taken from the request as is, without verification here.
            params.put("IssueId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "IssueId"));
            // Redirect back to AddRelatedIssueF.xml, including SearchText parameter on the search tab with results from this search shown
            sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Issues/AddRelatedIssueF.xml"), "advanced",
                    params);
        } else if ("/Milestones/AddIssueF.xml".equals(referrerURI)) {
            // The milestone id is carried back so the page reopens for the same milestone. It is
            // taken from the request unverified.
            params.put("MilestoneId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "MilestoneId"));
            // Redirect back to the milestone AddIssueF.xml, including SearchText parameter on the search tab with results from this search shown
            sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, referrerURI), "advanced",
                    params);
        }
    }

    /**
     * The handleChangeComponentAction() method sets any necessary properties and redirects to the
     * calling  page.
     * This is a helper page for  processing the incoming request of updating the search form
     * component field.
     *
     * @param appDatabase        The application database
     * @param databaseConnection The database connection to use when executing DB statements
     * @param request            The received HTTP request
     * @param response           The HTTP response
     * @throws ApplicationException
     * @throws IOException
     * @throws SQLException
     */
    protected void handleChangeComponentAction(IDatabase appDatabase, Connection databaseConnection, HttpServletRequest request,
                                               HttpServletResponse response) throws ApplicationException, IOException,
            SQLException {
        // The component field is read the same way as in handleSearchAction, but only this field
        // is passed on.
        String componentId = ValueVerifier.parseParameterValueAsString(request, "ComponentId", FieldDisplaySizes.SIZE_INTEGER,
                false, true);

        // Check if user has the required permission for viewing issues.

        User.checkUserHasPermission(appDatabase, databaseConnection, request, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());

        // The other advanced form fields are still saved for the referring page, so they survive
        // the round trip even though only the component changes.
        setUserPropertiesForReferringPage(request);

        HashMap<String, Object> params = new HashMap<String, Object>(5);
        // This uses the plain form name "ComponentId", not the ktFilterSearch* name used for a
        // search redirect.
        params.put("ComponentId", componentId);

        // First need to discover where search was launched from, from the LocalReferrerURI
        String referrerURI = RequestUtilities.getLocalReferrerURI(request, false);
        // Any other referrer, including the search page itself, is redirected to with only the
        // ComponentId parameter.
        if ("/Issues/AddRelatedIssueF.xml".equals(referrerURI)) {
            params.put("IssueId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "IssueId"));
        } else if ("/Milestones/AddIssueF.xml".equals(referrerURI)) {
            params.put("MilestoneId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "MilestoneId"));
        }

        // Do a redirect to referrer page, including the componentId as a parameter.
        sendRedirectResponse(request, response, URIs.getLocation(request, referrerURI), params);
    }

    /**
     * Updates the user properties needed when serving the referring page.
     *
     * @param request The received HTTP request
     * @throws ApplicationException
     */
    private void setUserPropertiesForReferringPage(HttpServletRequest request) throws ApplicationException {
        // Set the user properties
        User.setUserPropertiesForPage(request, RequestUtilities.getLocalReferrerURI(request, false), new String[]{
                "SearchText",
                "ComponentId",
                "ComponentVersionId",
                "FixedInComponentVersionId",
                "ComponentBuild",
                "FixedInComponentBuild"
        });
    }
}
