/*
 * Handles the form submissions of a user's work journal table, shown either on a user's page or on
 * the logged-on user's home page. doRequest picks one handler by the submit action name. Each
 * handler reads the form fields through ValueVerifier, calls the WorkJournal, Task or Issue API on
 * the shared connection, and ends with a redirect that reopens the WorkJournal tab. Handlers that
 * edit, add or delete entries first check permission against the journal owner, which
 * getWorkJournalUserId takes from the UserId parameter unless the request came from the home page.
 * Table filters, page and sort are stored as user properties keyed by page location; the new-entry
 * path rewrites them so the created entry is visible. A new entry can trigger the apply path
 * without a commit, so the row edits and the new entry are committed together.
 */
package com.valdalor.webapp.ketura.servlet.workjournal;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.Utils;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournalForOwnActivity;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Handlers get the database, an open connection, the request and the response from doRequest. Each
 * handler that writes calls db.commit(cn) itself once its writes are done, and does so before
 * sending its redirect.
 */
public class WorkJournalFR extends AuthenticatedArticleServlet {

    /**
     * Names of query parameters put into redirect maps. UserId is also read from requests and
     * stored as a user property key under the same name.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_SELECTED_ISSUES =
            "SelectedIssues";
    private static final String REQUEST_PARAMETER_NAME_FOR_ISSUE_ID = "IssueId";
    private static final String REQUEST_PARAMETER_NAME_FOR_USER_ID = "UserId";
    private static final String REQUEST_PARAMETER_NAME_FOR_REFERER = "Referer";
    private static final String
            REQUEST_PARAMETER_NAME_FOR_TAB_NAME_TO_WHICH_TO_RETURN =
            "TabNameToWhichToReturn";
    /**
     * Tells handleApplyAction whether handleNewEntryAction is its caller. In that case apply
     * neither commits nor redirects, and the new-entry handler does both.
     */
    private static final boolean APPLY_TRIGGERED_BY_NEW_ENTRY_ACTION = true;
    private static final boolean APPLY_NOT_TRIGGERED_BY_NEW_ENTRY_ACTION =
            false;

    @Override
    protected void doRequest(IDatabase db, Connection cn,
                             HttpServletRequest request,
                             HttpServletResponse response)
            throws ServletException, IOException, SQLException,
                   ApplicationException {

        // The action name decides the handler. Every match is exact except WT_Stop_, which has a
        // task id appended, e.g. WT_Stop_42, so it is matched by prefix.
        String sAction = RequestUtilities.getFormSubmitAction(request);

        // Any action name not listed in this chain is forwarded, with the same request and
        // response, to /Topics/TopicsActivityFR.srv.
        if (sAction.equals("Apply"))
            handleApplyAction(db, cn, request, response,
                              APPLY_NOT_TRIGGERED_BY_NEW_ENTRY_ACTION);
        else if (sAction.equals("NewEntry"))
            handleNewEntryAction(db, cn, request, response);
        else if (sAction.equals("DeleteSelected"))
            handleDeleteSelectedAction(db, cn, request, response);
        else if (sAction.equals("Show"))
            handleShowAction(db, cn, request, response);
        else if (sAction.startsWith("WT_Stop_"))
            handleStopWorkTimerFromTableAction(db, cn, request, response);
        else if (sAction.equals("MarkAsComplete"))
            handleMarkAsCompleteAction(db, cn, request, response);
        else if (sAction.equals("Filter"))
            handleFilterWorkJournalAction(db, cn, request, response);
        else if (sAction.equals("FilterHomePage"))
            handleFilterHomePageWorkJournalAction(db, cn, request, response);
        else
            request.getRequestDispatcher("/Topics/TopicsActivityFR.srv").
                    forward(request, response);
    }

    /**
     * Stores the project plan filter for the user page and sends the browser back to that page
     * with the WorkJournal tab and a changes-applied notice. Nothing is written through cn, so
     * there is no commit.
     */
    protected void handleFilterWorkJournalAction(IDatabase db, Connection cn,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // The UserId is read before the filter is stored because the redirect needs it to reopen
        // the same user's page.
        final Integer iUserId = ValueVerifier.
                parseParameterValueAsIntegerObjectId(request, "UserId", true);

        final String[] arrPropertiesToSet =
                new String[]{"ktFilterProjectPlanId"};

        // Copies the ktFilterProjectPlanId value from the request into the user properties for
        // /Users/UserF.xml, so the next render of that page uses it.
        User.setUserPropertiesForPage(request,
                                      "/Users/UserF.xml", arrPropertiesToSet);

        // String.valueOf is applied to the Integer object, so a null id would give the text "null"
        // rather than an exception.
        Map mapPrmsValues = new HashMap(2);
        mapPrmsValues.put(REQUEST_PARAMETER_NAME_FOR_USER_ID,
                          String.valueOf(iUserId));

        sendRedirectResponseWithChangesAppliedNotice(
                request, response,
                URIs.getLocation(request, "/Users/UserF.xml"), "WorkJournal",
                mapPrmsValues);
    }

    /**
     * Adds one entry to the journal owner's work journal, after applying any pending row edits,
     * and makes sure it shows on the page the user came from. The edits and the new entry are
     * committed in the single db.commit(cn) below, before the redirect.
     */
    protected void handleNewEntryAction(IDatabase db, Connection cn,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // get parameters
        Integer iTaskId = ValueVerifier
                .parseParameterValueAsInteger(request, "TaskId", false, false,
                                              com.valdalor.webapp.ketura.api.Admin
                                                      .getDigitGroupingSeparator(db,
                                                                                 cn));
        // This request UserId only feeds the redirect to the user page. The journal owner comes
        // from getWorkJournalUserId, which ignores UserId when the referrer is the home page.
        Integer iUserId = ValueVerifier
                .parseParameterValueAsInteger(request, "UserId", false, false,
                                              com.valdalor.webapp.ketura.api.Admin
                                                      .getDigitGroupingSeparator(db,
                                                                                 cn));
        // Whose journal gets the entry. Permission checks and the start-time lookup below both use
        // this id, not iUserId.
        Integer iWorkJournalUserId = getWorkJournalUserId(db, cn, request);

        // check if we need to perform "Apply" action first
        GregorianCalendar[] arrStartDateGCs = ValueVerifier
                .parseParameterValuesAsDates(
                        request, "StartDate", true, false,
                        com.valdalor.webapp.ketura.api.Admin
                                .getSystemLongDateFormatAsString(db, cn),
                        Localization.getPreferredSupportedLocaleFromRequest(
                                getServletContext(), request));
        // A StartDate value means the table rows were posted with this form, so edits typed before
        // pressing New Entry are kept. Passing the new-entry flag stops apply from committing or
        // redirecting, because this method still has to do both.
        if (arrStartDateGCs != null)
            handleApplyAction(db, cn, request, response,
                              APPLY_TRIGGERED_BY_NEW_ENTRY_ACTION);

        // check user has permission to modify work journal
        checkUserHasPermissionToModifyWorkJournal(db, cn, request,
                                                  iWorkJournalUserId);

        // set start date time for new entry
        Timestamp tsStartDateTime =
                com.valdalor.webapp.ketura.api.WorkJournal
                        .getLatestDateTimeFromWorkJournalOfUserOrNineAMToday(
                                db, cn, iWorkJournalUserId);

        // set filter date time span
        setAppropriateDateRangeFilterForNewEntry(db, cn, request,
                                                 tsStartDateTime,
                                                 iWorkJournalUserId);

        // create work entry
        com.valdalor.webapp.ketura.api.WorkJournal
                .createWorkEntry(db, cn,
                                 User.getLoggedOnUserId(request),
                                 iWorkJournalUserId, iTaskId, tsStartDateTime,
                                 null, false, true);

        // ensure the new work entry is visible
        String sLocalReferrerURI =
                RequestUtilities.getLocalReferrerURI(request, false);
        // Without a local referrer the home page is assumed. ensureNewWorkEntryIsVisibleToUser
        // needs a non-empty URI and would throw IllegalArgumentException on null.
        if (sLocalReferrerURI == null)
            sLocalReferrerURI = "/User/HomePageF.xml";
        // Adjusts the stored page number for the table of the referring page, so the redirect
        // lands on the page that holds the newest entry.
        ensureNewWorkEntryIsVisibleToUser(request, sLocalReferrerURI);

        // commit changes
        db.commit(cn);

        // redirect
        if (sLocalReferrerURI != null &&
                sLocalReferrerURI.equals("/Users/UserF.xml")) {
            // A request from the user page is expected to carry UserId. When assertions are off, a
            // null here is sent on as the text "null".
            assert iUserId != null;
            Map mapPrmsValues = new HashMap(1);
            mapPrmsValues.put(REQUEST_PARAMETER_NAME_FOR_USER_ID,
                              String.valueOf(iUserId));
            sendRedirectResponseWithSelectedTab(
                    request, response,
                    URIs.getLocation(request, "/Users/UserF.xml"),
                    "WorkJournal", mapPrmsValues);
        } else {
            // Any referrer other than the user page, including the home page fallback, is sent to
            // the home page without a UserId.
            sendRedirectResponseWithSelectedTab(
                    request, response,
                    URIs.getLocation(request, "/User/HomePageF.xml"),
                    "WorkJournal", null);
        }
    }

    /**
     * Stops a running timer for the task whose id follows the WT_Stop_ prefix of the action name.
     * For example, WT_Stop_42 gives task 42. Integer.valueOf throws NumberFormatException when the
     * suffix is not a number.
     */
    protected void handleStopWorkTimerFromTableAction(IDatabase db,
                                                      Connection cn,
                                                      HttpServletRequest request,
                                                      HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // The action name is read again rather than passed in from doRequest. It is the same
        // value, since both reads use the same request.
        stopWorkTimer(db, cn, request, response, Integer.valueOf(
                RequestUtilities.getFormSubmitAction(request)
                        .substring("WT_Stop_".length())));
    }

    /**
     * Stops the logged-on user's timer for one task, commits, and returns to the home page
     * WorkJournal tab, whatever page the request came from.
     */
    protected void stopWorkTimer(IDatabase db, Connection cn,
                                 HttpServletRequest request,
                                 HttpServletResponse response,
                                 Integer iTaskId)
            throws ApplicationException, SQLException, IOException {

        if (db == null || cn == null)
            throw new NullPointerException("db and/or cn must not be null");
        if (request == null || response == null)
            throw new NullPointerException(
                    "request and/or response must not be null");
        if (iTaskId == null)
            throw new NullPointerException("iTaskId must not be null");
        // The call is keyed by the logged-on user, not a journal owner taken from the request. As
        // the method name says, a task with no running timer is expected to leave nothing to stop.
        com.valdalor.webapp.ketura.api.WorkJournal
                .stopWorkTimerForTaskIfTimed(db, cn,
                                             User.getLoggedOnUserId(request),
                                             iTaskId);
        // Committed before the redirect so the reloaded page reads the stopped timer.
        db.commit(cn);

        sendRedirectResponseWithSelectedTab(
                request, response,
                URIs.getLocation(request, "/User/HomePageF.xml"),
                "WorkJournal", null);
    }


    /**
     * Stores a page number user property for the journal table of the given page. The property is
     * skipped only when the stored page is exactly "0"; otherwise it is set from the sort order.
     */
    private void ensureNewWorkEntryIsVisibleToUser(HttpServletRequest request,
                                                   final String sLocalReferrerURI) {

        if (request == null)
            throw new NullPointerException("request must not be null");

        if (sLocalReferrerURI == null || sLocalReferrerURI.length() == 0)
            throw new IllegalArgumentException(
                    "sLocalReferrerURI must not be null or a zero length string");


        String sRedirectForwardingResourceClassShortName = null;
        // The user page and the home page render the table through different xmlgen classes. Their
        // fully qualified class names form the ktPage and ktSort property keys, so each page keeps
        // its own paging and sort.
        if (sLocalReferrerURI.equals("/Users/UserF.xml"))
            sRedirectForwardingResourceClassShortName =
                    com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournal.class
                            .getName();
        else
            sRedirectForwardingResourceClassShortName =
                    WorkJournalForOwnActivity.class.getName();
        assert sRedirectForwardingResourceClassShortName != null;

        // set target entry page so the new entry will be visible
        String sTargetEntryPage = User.getUserProperty(
                request, "ktPage" + sRedirectForwardingResourceClassShortName,
                null, URIs.getLocation(request, sLocalReferrerURI));
        // The sort is read from the same page location as the page number, so both describe the
        // same table.
        String sSort = User.getUserProperty(
                request, "ktSort" + sRedirectForwardingResourceClassShortName,
                null, URIs.getLocation(request, sLocalReferrerURI));
        // With assertions disabled, any other sort string falls into the ascending case below.
        assert sSort == null || sSort.equals("StartDateTime,EndDateTime") ||
                sSort.equals("-StartDateTime,EndDateTime");

        // choose first or last page depending on the sort order
        int iUTCSortDirection = "-StartDateTime,EndDateTime".equals(sSort) ?
                1 : -1;

        // For example, sort "-StartDateTime,EndDateTime" stores page "1". Sort
        // "StartDateTime,EndDateTime" or no sort stored gives "-1". A stored "0" is left as it is,
        // and a missing property is always written.
        if (sTargetEntryPage == null || !sTargetEntryPage.equals("0")) {
            User.setUserProperty(request,
                                 "ktPage" +
                                         sRedirectForwardingResourceClassShortName,
                                 String.valueOf(iUTCSortDirection),
                                 URIs.getLocation(request,
                                                  sLocalReferrerURI), false);
        }
    }

    /**
     * When the new entry's start lies outside the date filter of the page to redirect to, that
     * page's filter is switched to the latest-entries period of the journal owner. The null checks
     * come first because every step below reads from these arguments.
     */
    private void setAppropriateDateRangeFilterForNewEntry(IDatabase db,
                                                          Connection cn,
                                                          HttpServletRequest request,
                                                          Timestamp tsStartDateTime,
                                                          Integer iUserId)
            throws SQLException, ApplicationException {

        if (db == null || cn == null)
            throw new NullPointerException("db and/or cn must not be null");
        if (request == null)
            throw new NullPointerException("request must not be null");
        if (tsStartDateTime == null)
            throw new NullPointerException(
                    "tsStartDateTime must not be null");

        String sFormRedirectLocation;

        // Filter properties are keyed by page location. An explicit ReferrerURI parameter picks
        // that location; otherwise the home page is used.
        if (ValueVerifier.doesParameterExist(request, "ReferrerURI")) {
            sFormRedirectLocation = RequestUtilities.getReferrerURI(request,
                                                                    false);
        } else {
            sFormRedirectLocation = URIs.getLocation(request,
                                                     "/User/HomePageF.xml");
        }

        // This call also reads the date range control from the request, so the range it compares
        // against includes any filter change posted with this form.
        if (isNewEntryDateTimeOutsideFilterPeriodRange(db, cn, request,
                                                       tsStartDateTime,
                                                       sFormRedirectLocation)) {
            // set filter period to latest entries if new entry will otherwise
            // not be visible
            Timestamp tsLatestFrom = com.valdalor.webapp.ketura.api.WorkJournal
                    .getFromDateTimeForLatestEntriesPeriod(
                            db, cn,
                            (iUserId == null ?
                                    User.getLoggedOnUserId(request) : iUserId));
            Timestamp tsLatestTo = com.valdalor.webapp.ketura.api.WorkJournal
                    .getToDateTimeForLatestEntriesPeriod(
                            db, cn,
                            (iUserId == null ?
                                    User.getLoggedOnUserId(request) : iUserId));
            // All four properties are written for the same location. Duration, UserId and the two
            // dates must agree for the page to show the latest-entries range.
            User.setUserProperty(request, "ktFilterDuration",
                                 "latestentries",
                                 sFormRedirectLocation, false);
            User.setUserProperty(request, REQUEST_PARAMETER_NAME_FOR_USER_ID,
                                 String.valueOf(iUserId),
                                 sFormRedirectLocation, false);
            // The from and to dates go through setUserPropertyAsDate, which takes db and cn as
            // well, unlike the plain string properties above.
            User.setUserPropertyAsDate(db, cn, request,
                                       "ktFilterFromDate", tsLatestFrom,
                                       sFormRedirectLocation);
            User.setUserPropertyAsDate(db, cn, request,
                                       "ktFilterToDate", tsLatestTo,
                                       sFormRedirectLocation);
        }
    }


    /**
     * Reports whether a start time falls outside the date range currently selected for the given
     * page.
     */
    private boolean isNewEntryDateTimeOutsideFilterPeriodRange(IDatabase db,
                                                               Connection cn,
                                                               HttpServletRequest request,
                                                               Timestamp tsStartDateTime,
                                                               String sFormRedirectLocation)
            throws SQLException, ApplicationException {

        if (db == null || cn == null)
            throw new NullPointerException("db and/or cn must not be null.");
        if (request == null)
            throw new NullPointerException("request  must not  be null");

        // figure out date range (note: will be UTC)
        com.valdalor.webapp.ketura.servlet.ValueVerifier.DateRange range =
                com.valdalor.webapp.ketura.servlet.ValueVerifier
                .parseParameterDateRangeControlUsingAndUpdatingUserProperties(
                        db, cn,
                        request,
                        getServletContext(), sFormRedirectLocation);

        // Both ends come out of the range object as UTC timestamps. tsStartDateTime is compared to
        // them as an instant, so the range and the entry time agree on time zone.
        Timestamp tsDurationFrom = range.getUTCFromAsTimestamp();
        Timestamp tsDurationTo = range.getUTCToAsTimestamp();

        // Both ends are exclusive. With a range from the 1st 00:00 to the 8th 00:00, a start on
        // the 3rd 09:00 is inside and gives false. A start of exactly the 1st 00:00 gives true,
        // which triggers the filter switch.
        return !(tsDurationFrom.before(tsStartDateTime) &&
                tsDurationTo.after(tsStartDateTime));
    }

    /**
     * Decides whose journal a request acts on. It is public and static so other servlets can reuse
     * the same rule.
     */
    public static Integer getWorkJournalUserId(IDatabase db, Connection cn,
                                               HttpServletRequest request)
            throws ApplicationException, SQLException {

        if (request == null)
            throw new NullPointerException("request cannot be null");

        // UserId is optional here. A missing value gives null, and the method then falls back to
        // the logged-on user.
        Integer iUserId = ValueVerifier
                .parseParameterValueAsInteger(
                        request, REQUEST_PARAMETER_NAME_FOR_USER_ID, false,
                        false, com.valdalor.webapp.ketura.api.Admin
                        .getDigitGroupingSeparator(db, cn));

        // The home page always shows the logged-on user's own journal. A UserId posted from there
        // is ignored, and a missing UserId on other pages also means the logged-on user.
        if (!"/User/HomePageF.xml"
                .equals(RequestUtilities.getLocalReferrerURI(request, false)) &&
                iUserId != null) {
            return iUserId;
        } else {
            return User.getLoggedOnUserId(request);
        }
    }

    /**
     * Writes every modified table row back as a work entry update. All per-row arrays are indexed
     * by the row position i that getIndicesOfModifiedTableRows returns, so each posted field must
     * have one value per row in the same order.
     */
    protected void handleApplyAction(IDatabase db, Connection cn,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     boolean triggeredByNewEntry)
            throws ApplicationException, IOException, SQLException {

        // parameters
        final Locale dateRequestLocale = Localization
                .getPreferredSupportedLocaleFromRequest(getServletContext(),
                                                        request);
        GregorianCalendar[] arrarrStartDateGCs;
        try {
            // Parses the StartDate of every row with the system long date format and the request's
            // locale. Error code -114 from this parse is reported as -12066; any other error
            // passes through unchanged.
            arrarrStartDateGCs = ValueVerifier
                    .parseParameterValuesAsDates(request, "StartDate", true,
                                                 true,
                                                 com.valdalor.webapp.ketura.api.Admin
                                                         .getSystemLongDateFormatAsString(
                                                                 db, cn),
                                                 dateRequestLocale);
        } catch (ApplicationException ae) {
            if (ae.getErrorCode() == -114)
                throw new ApplicationException(-12066);
            else
                throw ae;
        }
        // The Original variants read the values the form was rendered with. Comparing them with
        // the posted values later tells which fields of a row the user edited.
        GregorianCalendar[] arrarrOriginalStartDateGCs =
                ValueVerifier.parseOriginalParameterValuesAsDates(
                        request, "StartDate", false, true,
                        com.valdalor.webapp.ketura.api.Admin
                                .getSystemLongDateFormatAsString(db, cn),
                        dateRequestLocale);
        // The EndTime text of each row, at most 8 characters, next to its original value. Both are
        // kept as strings because they are compared literally and parsed only when they differ.
        String[] arrStartTimeStrsInMinutes = ValueVerifier
                .parseParameterValuesAsStrings(
                        request, "EndTime", 8, false,
                        true);
        String[] arrOriginalStartTimeStrsInMinutes =
                ValueVerifier.parseOriginalParameterValuesAsStrings(
                        request, "EndTime", 8, false,
                        true);
        // A task chosen from the option field. Where a row has one, it wins over the WTaskId
        // selection.
        Integer[] arrWTaskIdEntries = ValueVerifier
                .parseParameterValuesAsOptions(request, "WTaskIdFromOptionField",
                                               false);
        Integer[] arrSelectedWTaskIds;

        try {
            // WTaskId values carry a T prefix before the object id. Any parse error, whatever its
            // code, is replaced by error -11007.
            arrSelectedWTaskIds = ValueVerifier
                    .parseParameterValuesAsPrefixedObjectIds(
                            request, "WTaskId", false, true, 'T');
        } catch (ApplicationException ae) {
            throw new ApplicationException(-11007);
        }
        Integer[] arrOriginalSelectedWTaskIds =
                ValueVerifier.parseOriginalParameterValuesAsPrefixedObjectIds(
                        request, "WTaskId", false, true, 'T');
        // Duration values are parsed with the digit grouping separator and later added as seconds.
        // A null means the field was empty.
        Long[] arrlPWorkInLongStrsInSeconds = com.valdalor.webapp.ketura.servlet.ValueVerifier
                .parseParameterValuesAsWorkValues(
                        db, cn, request, "Duration", false, true,
                        com.valdalor.webapp.ketura.api.Admin
                                .getDigitGroupingSeparator(db, cn));
        Long[] arrlOriginalPWorkInLongStrsInSeconds = com.valdalor.webapp.ketura.servlet.ValueVerifier
                .parseOriginalParameterValuesAsWorkValues(
                        db, cn, request, "Duration", false, true,
                        com.valdalor.webapp.ketura.api.Admin
                                .getDigitGroupingSeparator(db, cn));
        // DurationSeconds is the row's duration as a plain integer. It is used only when neither
        // the duration nor the end time decides the end.
        Integer[] arrDurDurationSeconds = ValueVerifier
                .parseParameterValuesAsIntegers(
                        request, "DurationSeconds", false, true,
                        com.valdalor.webapp.ketura.api.Admin
                                .getDigitGroupingSeparator(db, cn));
        // The id of the work entry each row stands for. This is what updateWorkEntry changes.
        Integer[] arrWorkEntryIds = ValueVerifier
                .parseParameterValuesAsIntegerObjectIds(
                        request,
                        "WorkEntryId", true);

        // check user has permission to modify work journal
        checkUserHasPermissionToModifyWorkJournal(db, cn, request,
                                                  getWorkJournalUserId(db, cn,
                                                                       request));

        // apply
        for (Integer aIndicesOfModifiedRows : Utils
                .getIndicesOfModifiedTableRows(request)) {
            // Only rows the form marked as modified are updated. Untouched rows are never written,
            // even though every array holds values for them.
            int i = aIndicesOfModifiedRows;

            // select which task id to use
            Integer iSelectedTaskId;
            // A value from the option field takes precedence. Otherwise the task selected through
            // the WTaskId field is used.
            if (arrWTaskIdEntries[i] != null)
                iSelectedTaskId = arrWTaskIdEntries[i];
            else
                iSelectedTaskId = arrSelectedWTaskIds[i];

            // get work journal user and work entry id
            Integer iUserId = getWorkJournalUserId(db, cn, request);
            Integer iWorkEntryId = arrWorkEntryIds[i];

            // figure out start date time
            GregorianCalendar gcStartDateTime;
            try {
                // The StartTime values of all rows are parsed against this row's date, and only
                // element i is kept. That joins each row's time to its own date. Error code -114
                // becomes -12067.
                gcStartDateTime = ValueVerifier
                        .parseParameterValuesAsTimes(request, "StartTime", true,
                                                     true,
                                                     arrarrStartDateGCs[i])[i];
            } catch (ApplicationException ae) {
                if (ae.getErrorCode() == -114)
                    throw new ApplicationException(-12067);
                else
                    throw ae;
            }

            // parse original start time
            GregorianCalendar gcOriginalStartTime =
                    ValueVerifier.parseOriginalParameterValuesAsTimes(
                            request, "StartTime", false, true,
                            arrarrOriginalStartDateGCs[i])[i];

            // parse original start timestamp of the table row
            GregorianCalendar gcOriginalStartTimestamp =
                    ValueVerifier.parseParameterValuesAsTimestamps(
                            request, "StartTimestampOrig", false, true)[i];

            // if the start time was not changed, keep the original start
            // timestamp
            if (gcStartDateTime.getTimeInMillis() ==
                    gcOriginalStartTime.getTimeInMillis())
                gcStartDateTime = DateUtils.getNewUTCGregorianCalendar(
                        gcOriginalStartTimestamp.getTime());

            // now figure out end date time
            GregorianCalendar gcEndDateTime;
            // A duration wins when it is present and either had no original value or differs from
            // it. For example, if Duration changes from 3600 to 5400 and the start is 08:00, the
            // end becomes 09:30. When the original is null the first test already holds, so the
            // original is never unboxed.
            if (arrlPWorkInLongStrsInSeconds[i] != null &&
                    (arrlPWorkInLongStrsInSeconds[i] != null &&
                            arrlOriginalPWorkInLongStrsInSeconds[i] == null ||
                            arrlPWorkInLongStrsInSeconds[i].longValue() !=
                                    arrlOriginalPWorkInLongStrsInSeconds[i]
                                            .longValue())) {
                // use parsed duration if  edit box was changed
                // create using UTC calendar
                gcEndDateTime = DateUtils.getNewUTCGregorianCalendar(
                        new Timestamp(gcStartDateTime.getTimeInMillis()));
                // The Long is narrowed with intValue before Calendar.add. Durations beyond the int
                // range of seconds would wrap.
                gcEndDateTime.add(Calendar.SECOND,
                                  arrlPWorkInLongStrsInSeconds[i].intValue());
            } else if (arrStartTimeStrsInMinutes[i].length() != 0 &&
                    (!arrStartTimeStrsInMinutes[i]
                            .equals(arrOriginalStartTimeStrsInMinutes[i]) ||
                            gcStartDateTime.getTimeInMillis() !=
                                    gcOriginalStartTimestamp
                                            .getTimeInMillis())) {
                // calculate end time
                GregorianCalendar calTmpDate =
                        DateUtils.getNewApplicationGregorianCalendar(
                                new Timestamp(gcStartDateTime
                                                      .getTimeInMillis()));
                // Used when the end time text was edited or the start instant moved. The calendar
                // is built from the start instant, so the parsed end time falls on the start's
                // day.
                gcEndDateTime = DateUtils
                        .parseTime(calTmpDate, arrStartTimeStrsInMinutes[i],
                                   true);
                assert gcEndDateTime.getTimeZone()
                        .equals(DateUtils.getUTCSimpleTimeZone());
                // An end that is not after the start is taken to be on the next day. For example,
                // a start of 22:30 with end text "01:15" gives 01:15 on the following day, and an
                // equal start and end gives a 24-hour entry.
                if (!gcEndDateTime.after(gcStartDateTime)) {
                    gcEndDateTime.add(Calendar.DATE, 1);
                }
            } else if (arrStartTimeStrsInMinutes[i].trim().length() == 0 &&
                    arrlPWorkInLongStrsInSeconds[i] == null) {
                // An empty end time and no duration give no end at all. The entry is stored with a
                // null end timestamp.
                gcEndDateTime = null;
            } else {
                // A missing DurationSeconds counts as 0, which makes the end equal the start. The
                // value is written back into the array slot for this row.
                if (arrDurDurationSeconds[i] == null)
                    arrDurDurationSeconds[i] = 0;

                // create using UTC calendar
                gcEndDateTime = DateUtils.getNewUTCGregorianCalendar(
                        new Timestamp(gcStartDateTime.getTimeInMillis()));
                gcEndDateTime.add(Calendar.SECOND, arrDurDurationSeconds[i]);
            }

            // create start timestamp for stored procedure
            assert gcStartDateTime != null;
            // The stored start is the row's instant, in milliseconds since the epoch, taken from
            // whichever calendar the steps above settled on.
            Timestamp tsStartDateTime =
                    new Timestamp(gcStartDateTime.getTimeInMillis());

            // create original start timestamp for stored procedure
            GregorianCalendar gcOriginalTimestamp = DateUtils
                    .parseUTCTimestamp(
                            request.getParameterValues(
                                    "StartTimestampOrig")[i]);
            // The original start and end are parsed from the raw StartTimestampOrig and
            // EndTimestampOrig parameters. An empty or unparseable value that gives null is passed
            // to updateWorkEntry as a null timestamp.
            Timestamp tsOriginalStartTimestamp = gcOriginalTimestamp == null ?
                    (Timestamp) null : new Timestamp(gcOriginalTimestamp
                                                             .getTimeInMillis());

            // create original end timestamp for stored procedure
            gcOriginalTimestamp = DateUtils.parseUTCTimestamp(
                    request.getParameterValues("EndTimestampOrig")[i]);
            // The original end is passed next to the new end, just as the original task id and
            // original start are, so the update receives both old and new values.
            Timestamp tsOriginalEndTimestamp = gcOriginalTimestamp == null ?
                    (Timestamp) null : new Timestamp(gcOriginalTimestamp
                                                             .getTimeInMillis());

            // create end timestamp for stored procedure
            Timestamp tsEndDateTime = null;
            // A null end calendar, as in the empty-end case, stays a null timestamp for the
            // update.
            if (gcEndDateTime != null) {
                tsEndDateTime =
                        new Timestamp(gcEndDateTime.getTimeInMillis());
            }

            // update work entry
            com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
                    db, cn, User.getLoggedOnUserId(request), iUserId,
                    iWorkEntryId,
                    iSelectedTaskId, arrOriginalSelectedWTaskIds[i],
                    tsStartDateTime,
                    tsOriginalStartTimestamp, tsEndDateTime,
                    tsOriginalEndTimestamp,
                    false);
        }

        // commit
        if (!triggeredByNewEntry) {
            // Commit and redirect run only on a direct Apply. When called from
            // handleNewEntryAction, that method commits and sends the only redirect of the
            // request.
            db.commit(cn);
            redirectToWorkJournalOfUser(db, cn, request, response);
        }
    }

    /**
     * Saves the journal owner and the date range selection for the referring page, then redirects
     * there, keeping UserId and TaskId in the query.
     */
    protected void handleShowAction(IDatabase db, Connection cn,
                                    HttpServletRequest request,
                                    HttpServletResponse response)
            throws IOException, SQLException, ApplicationException {

        if (db == null || cn == null)
            throw new NullPointerException("db and/or cn cannot be null.");
        if (request == null || response == null)
            throw new NullPointerException(
                    "request and/or response cannot be null");

        // parameters for the redirect
        Map mapPrmsValues = new HashMap(2);

        // iUserId
        if (!"/User/HomePageF.xml".equals(RequestUtilities
                .getLocalReferrerURI(request, false))) {
            // Outside the home page the UserId parameter names the journal owner. It goes both
            // into the redirect query and into the user property for the referring page.
            Integer iUserId = ValueVerifier
                    .parseParameterValueAsIntegerObjectId(
                            request,
                            REQUEST_PARAMETER_NAME_FOR_USER_ID, true);
            mapPrmsValues
                    .put(REQUEST_PARAMETER_NAME_FOR_USER_ID, iUserId.toString());
            User.setUserProperty(request,
                                 REQUEST_PARAMETER_NAME_FOR_USER_ID,
                                 iUserId.toString(),
                                 RequestUtilities.getReferrerURI(request, false),
                                 false);
        } else {
            // On the home page the stored UserId is always the logged-on user's id, and no UserId
            // is added to the redirect.
            User.setUserProperty(request,
                                 REQUEST_PARAMETER_NAME_FOR_USER_ID,
                                 String.valueOf(User.getLoggedOnUserId(request)),
                                 RequestUtilities
                                         .getReferrerURI(request, false), false);
        }

        // iTaskId
        if (ValueVerifier.doesParameterExist(request, "TaskId")) {
            // TaskId is copied into the redirect exactly as the request gave it. It is not parsed
            // as a number.
            mapPrmsValues.put("TaskId", RequestUtilities
                    .getUnsafeRequestParameterForRedirection(request,
                                                             "TaskId"));
        }

        // set property for the duration
        com.valdalor.webapp.ketura.servlet.ValueVerifier.
                parseParameterDateRangeControlUsingAndUpdatingUserProperties(
                        db, cn, request, getServletContext(),
                        RequestUtilities.getReferrerURI(request, false));

        // redirect
        if ("/User/HomePageF.xml"
                .equals(RequestUtilities.getLocalReferrerURI(request, false))) {
            // The home page gets its canonical location, while any other page is sent back to the
            // exact referrer URI.
            sendRedirectResponseWithSelectedTab(
                    request, response,
                    URIs.getLocation(request, "/User/HomePageF.xml"),
                    "WorkJournal", mapPrmsValues);
        } else {
            sendRedirectResponseWithSelectedTab(
                    request, response,
                    RequestUtilities.getReferrerURI(request, false),
                    "WorkJournal", mapPrmsValues);
        }
    }

    /**
     * Deletes every work entry whose checkbox was selected in the ktSel column, after one
     * permission check for the journal owner. A single commit follows the last delete.
     */
    protected void handleDeleteSelectedAction(IDatabase db, Connection cn,
                                              HttpServletRequest request,
                                              HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        if (db == null || cn == null)
            throw new NullPointerException("db and/or cn cannot be null.");
        if (request == null || response == null)
            throw new NullPointerException(
                    "request and/or response cannot be null");

        // get entries to delete
        Integer[] arrSelectedWorkEntriesToDelete = ValueVerifier
                .parseParameterValuesAsSelectedIntegerObjectIds(
                        request,
                        "ktSel", true);

        // check permissions
        checkUserHasPermissionToModifyWorkJournal(db, cn, request,
                                                  getWorkJournalUserId(db, cn,
                                                                       request));

        // delete entry/entries
        for (int i = 0; i < arrSelectedWorkEntriesToDelete.length; i++) {
            // Each delete runs as the logged-on user. An exception partway through the loop leaves
            // the commit below unreached.
            Integer iWorkEntryId = arrSelectedWorkEntriesToDelete[i];
            com.valdalor.webapp.ketura.api.WorkJournal.deleteWorkEntry(
                    db, cn, User.getLoggedOnUserId(request), iWorkEntryId);
        }
        // Committed before redirecting so the reloaded table no longer lists the deleted rows.
        db.commit(cn);

        // redirect back to user page
        redirectToWorkJournalOfUser(db, cn, request, response);
    }

    /**
     * Sends the browser back to the referrer with a changes-applied notice and the WorkJournal
     * tab. UserId is added only for the user page.
     */
    private void redirectToWorkJournalOfUser(IDatabase db, Connection cn,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
            throws IOException, ApplicationException, SQLException {

        if (request == null)
            throw new NullPointerException("request cannot be null");
        if (response == null)
            throw new NullPointerException("response cannot be null");

        Map mapParameters = new HashMap(1);
        // The home page needs no UserId because it always shows the logged-on user's journal.
        if (RequestUtilities.getReferrerURI(request, false)
                .endsWith("/Users/UserF.xml")) {
            mapParameters.put(REQUEST_PARAMETER_NAME_FOR_USER_ID,
                              getWorkJournalUserId(db, cn, request)
                                      .toString());
        }
        sendRedirectResponseWithChangesAppliedNotice(
                request, response,
                RequestUtilities.getReferrerURI(request, false),
                "WorkJournal", mapParameters);
    }

    /**
     * Editing another user's journal requires the modify-any permission, while one's own journal
     * requires the view-modify-own permission. Other servlets can call it because it is public and
     * static.
     */
    public static void checkUserHasPermissionToModifyWorkJournal(
            IDatabase db, Connection cn, HttpServletRequest request,
            Integer iUserId)
            throws ApplicationException, SQLException {

        if (db == null || cn == null)
            throw new NullPointerException("db and/or cn cannot be null.");

        // The ids are compared as int values, not with ==, since two Integer objects for the same
        // larger id need not be the same instance. A null iUserId would throw here when unboxed.
        if (User.getLoggedOnUserId(request).intValue() != iUserId.intValue()) {
            User.checkUserHasPermission(db, cn, request,
                                        Permission.
                                                PERMISSION_MODIFY_ANY_WORK_JOURNAL.
                                                getPermissionId());
        } else {
            User.checkUserHasPermission(db, cn, request,
                                        Permission.
                                                PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL.
                                                getPermissionId());
        }
    }

    /**
     * Marks the tasks linked to the selected entries as complete. It then sends the user to a page
     * for changing issue states when issues were left with no incomplete tasks, or otherwise back
     * where the request came from.
     */
    protected void handleMarkAsCompleteAction(IDatabase db, Connection cn,
                                              HttpServletRequest request,
                                              HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // get parameters
        Integer iUserId = ValueVerifier
                .parseParameterValueAsInteger(
                        request, REQUEST_PARAMETER_NAME_FOR_USER_ID, false,
                        false,
                        com.valdalor.webapp.ketura.api.Admin
                                .getDigitGroupingSeparator(db, cn));
        // The ktSel values are passed on as journal entry ids, from which the linked task ids are
        // looked up.
        Integer[] arrIssueIds = ValueVerifier
                .parseParameterValuesAsSelectedIntegerObjectIds(
                        request, "ktSel", true);
        // The first element is the location to return to, and the second is the tab to reopen
        // there.
        String[] arrRef = getReferer(request, response, null);
        String sRefer = arrRef[0];
        String sTabNameToReturnTo = arrRef[1];

        // check user has permission to modify tasks, that's all we need to mark
        // work entry as complete
        User.checkUserHasPermission(
                db, cn, request,
                Permission.PERMISSION_MODIFY_TASKS.getPermissionId());

        // collect issue and task ids
        Set<Integer> taskIds = com.valdalor.webapp.ketura.api.WorkJournal
                .getTaskIdsAssociatedWithWorkJournalEntries(
                        db, cn, arrIssueIds);
        // Sets drop duplicates, so two entries of one task mark it only once, and two tasks of one
        // issue add the issue once.
        Set<Integer> issueIdsToNotifyUser = new HashSet<Integer>();
        // Tasks that are already complete are skipped, and their issues are not offered for a
        // state change.
        for (Integer iTaskId : taskIds) {
            // Incomplete tasks only.
            if (!com.valdalor.webapp.ketura.api.Task
                    .isTaskComplete(db, cn, iTaskId)) {
                com.valdalor.webapp.ketura.api.Task
                        .markTaskAsComplete(db, cn,
                                            User.getLoggedOnUserId(request),
                                            iTaskId);
                // The issue of each task just completed is recorded. Only these issues are
                // candidates for the state-change page.
                issueIdsToNotifyUser
                        .add(com.valdalor.webapp.ketura.api.Task
                                     .getIssueIdOfTask(
                                             db, cn, iTaskId));
            }
        }
        // The task changes are committed before hasIncompleteTasks runs, so that check reads the
        // completed tasks.
        db.commit(cn);

        // filter out issues with incomplete tasks.
        Set<Integer> issuesToNotifyUser =
                new HashSet<Integer>(issueIdsToNotifyUser.size());
        // An issue stays a candidate only if none of its tasks is still incomplete. For example,
        // of issues 12 and 40, only 40 remains when 12 still has an open task.
        for (Integer iIssueId : issueIdsToNotifyUser) {
            if (!com.valdalor.webapp.ketura.api.Issue
                    .hasIncompleteTasks(db, cn, iIssueId))
                issuesToNotifyUser.add(iIssueId);
        }

        // UserId is added when the request carried one, so every redirect below can return to the
        // same user's page.
        Map mapParameters = new HashMap(2);
        if (iUserId != null) {
            mapParameters.put(REQUEST_PARAMETER_NAME_FOR_USER_ID,
                              String.valueOf(iUserId));
        }

        // based on number of issues taken into account decide whether to
        // redirect back to the page or redirect to "Change Issue State" or
        // "Change Multiple Issue States" page so that user can confirm (or
        // decline) issue state change
        if (issuesToNotifyUser.size() == 1) {
            // redirect to "Change Issue State" page

            mapParameters.put(REQUEST_PARAMETER_NAME_FOR_REFERER, sRefer);
            mapParameters.put(
                    REQUEST_PARAMETER_NAME_FOR_TAB_NAME_TO_WHICH_TO_RETURN,
                    sTabNameToReturnTo);

            // With exactly one issue, toArray()[0] is that issue, and its id goes to the
            // single-issue page along with the return location and tab.
            mapParameters.put(REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                              String.valueOf(
                                      issuesToNotifyUser.toArray()[0]));

            // The single-issue page opens on its ChangeIssueState tab. The Referer and tab
            // parameters let that page send the user back afterwards.
            sendRedirectResponseWithSelectedTab(
                    request, response,
                    URIs.getLocation(
                            request, "/Issues/ChangeIssueStateF.xml"),
                    "ChangeIssueState",
                    mapParameters);

        } else if (issuesToNotifyUser.isEmpty()) {
            // redirect back to page we refer from and go to user's previously
            // selected tab

            sendRedirectResponseWithSelectedTab(request, response,
                                                URIs.getLocation(
                                                        request,
                                                        sRefer),
                                                sTabNameToReturnTo,
                                                mapParameters);

        } else {
            // For two or more issues the ids are joined with commas, e.g. "12,40". Their order
            // follows HashSet iteration, which is unspecified.
            mapParameters.put(REQUEST_PARAMETER_NAME_FOR_REFERER, sRefer);
            mapParameters.put(
                    REQUEST_PARAMETER_NAME_FOR_TAB_NAME_TO_WHICH_TO_RETURN,
                    sTabNameToReturnTo);
            mapParameters.put(REQUEST_PARAMETER_NAME_FOR_SELECTED_ISSUES,
                              StringUtils.join(
                                      issuesToNotifyUser.toArray(), ","));

            // redirect to "Change Multiple Issue States" page
            sendRedirectResponse(request, response,
                                 URIs.getLocation(
                                         request,
                                         "/Issues/ChangeMultipleIssueStatesF.xml"),
                                 mapParameters);
        }

    }

    /**
     * Stores three home page filters (component, issue state type and milestone) from the request
     * and redirects to the home page WorkJournal tab with a changes-applied notice. No permission
     * check or commit is made.
     */
    protected void handleFilterHomePageWorkJournalAction(IDatabase db,
                                                         Connection cn,
                                                         HttpServletRequest request,
                                                         HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        final String[] arrPropertiesToSet =
                new String[]{
                        "ktFilterComponentId",
                        "ktFilterIssueStateTypeId",
                        "ktFilterMilestoneId"};

        // The property names are the same strings as the request parameters they are copied from,
        // saved for /User/HomePageF.xml only.
        User.setUserPropertiesForPage(request,
                                      "/User/HomePageF.xml",
                                      arrPropertiesToSet);

        sendRedirectResponseWithChangesAppliedNotice(
                request, response,
                URIs.getLocation(request, "/User/HomePageF.xml"),
                "WorkJournal", null);
    }
}
