package com.valdalor.webapp.ketura.servlet.svg;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.DefaultServletContextListener;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.utility.TimeTrace;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.milestone.IssueList;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanListForGanttChart;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanMilestones;
import com.valdalor.xml.DOMDocumentFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Gannt Chart is a Servlet which delivers Gantt Chart images. The type of Gantt Chart depends on the request
 * parameter "recordsetId". Results are returned either as SVG images for use embedded in HTML or as PNG images.
 * If a PNG image is requested, the PNG rendering is done by transcoding the SVG.
 */
public class GanttChart extends AuthenticatedArticleServlet {

    /**
     * These are resource ids for the project chart title, indexed by the ktFilterProjectState
     * option value: 0 gives "409", 1 gives "400", 2 gives "411". The order must match the option
     * values.
     */
    private static final String[] PROJECT_PLAN_TITLES_FOR_GANTT_CHART = new String[] {
                    "409", "400", "411" };

    /**
     * This is the initial capacity of the StringWriter in characters: 64 * 1024 = 65536. Larger
     * charts simply grow the buffer.
     */
    final static int EXPECTED_SVG_SIZE_IN_BYTES = 64 * 1024;

    /**
     * There are fourteen ? markers, filled by the array built in serveIssuesGanttChart. The last
     * IFNOTNULL has only one marker because its condition compares against a fixed value. The LEFT
     * JOIN keeps issues that have no matching task rows; for those, CountOfTasksInComplete is
     * NULL. Priority is in the GROUP BY so it can be used in the ORDER BY. Bars come out by
     * milestone priority, with ties broken by IssueId.
     */
    private static final String SQL_GET_ISSUE_INFO_FOR_GANTT = "SELECT"
            + "\t\ttblIssues.IssueId,"
            + "\t\ttblIssues.Summary,     "
            + "\tWorkDone AS TotalWorkDone,     "
            + "\tWorkRemaining AS TotalWorkRemaining,"
            + "\t\ttblIssues.MustEndByDate"
            + "\tFROM"
            + "\t\ttblMilestoneIssues"
            + "\t\t\tINNER JOIN tblIssues ON tblMilestoneIssues.MilestoneId = ? AND tblIssues.IssueId = tblMilestoneIssues.IssueId"
            + "\t\t\tINNER JOIN tblIssueStateTypes ON tblIssues.State = tblIssueStateTypes.State"
            + "\t\t\tLEFT JOIN"
            + "\t\t\t\t("
            + "\t\t\t\t  SELECT"
            + "\t\t\t\t    IssueId,\t   "
            + "\t\t\t    SUM(IF(Complete = 0,1,0)) AS CountOfTasksInComplete"
            + "\t\t\t\t  FROM"
            + "\t\t\t\t    tblTasks"
            + "\t\t\t\t  WHERE"
            + "\t\t\t\t     IFNOTNULL(?, ~AssignedUserId = ?~)"
            + "\t\t\t\t  GROUP BY"
            + "\t\t\t\t    IssueId     "
            + "\t\t\t) AS qryIssuesWithTasksRemainingForUser "
            + "\t\t\t\tON tblIssues.IssueId = qryIssuesWithTasksRemainingForUser.IssueId           "
            + "LEFT JOIN tblCacheIssueValues ON tblIssues.IssueId = tblCacheIssueValues.IssueId"
            + "\tWHERE"
            + "\t\ttblIssues.IssueType <> -1"
            + "\t\tAND IFNOTNULL(?, ~tblIssues.Severity  = ?~)"
            + "\t\tAND IFNOTNULL(?, ~tblIssues.IssueType = ?~) "
            + "\t\tAND IFNOTNULL(?, ~tblIssues.ComponentId = ?~) "
            + "\t\tAND IFNOTNULL(?, ~tblIssues.State = ?~) "
            + "\t\tAND IFNOTNULL(?, ~tblIssueStateTypes.IsActive = ?~)"
            + "\t\tAND IFNOTNULL(?, ~qryIssuesWithTasksRemainingForUser.CountOfTasksInComplete > 0~)"
            + "   GROUP BY"
            + "           tblIssues.IssueId,"
            + "           tblIssues.Summary,"
            + "           WorkDone,"
            + "           WorkRemaining, "
            + "           tblMilestoneIssues.Priority,"
            + "\t\t\t tblIssues.MustEndByDate"
            + "   ORDER BY"
            + "           tblMilestoneIssues.Priority ASC,"
            + "           tblIssues.IssueId ASC";

    @Override
    protected void doRequest(IDatabase db, Connection conn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
            IOException, SQLException, ServletException {

        // ------ get params and ensure theyre sensible
        int height = ValueVerifier.parseParameterValueAsInteger(request, "height", true, true, '&');
        int width = ValueVerifier.parseParameterValueAsInteger(request, "width", true, true, '&');
        // The recordset id is limited to 1024 characters.
        String recordsetId = ValueVerifier.parseParameterValueAsString(request, "recordsetId", 1024, true, true);
        // Only the exact, case-sensitive value "true" selects PNG. Any other value, or a missing
        // parameter, gives SVG.
        boolean isPng = "true".equals(RequestUtilities.getUnsafeRequestParameter(request, "png"));

        // These assertions run only when the JVM is started with -ea. They check nothing in
        // production; the parameter checking itself is done by ValueVerifier above.
        assert recordsetId != null;
        assert !recordsetId.equals("");
        assert height >= GanttChartSVGRenderer.getChartFixedCy();
        assert width >= 100;

        //------ setup output stream
        setResponseHeaders(response, isPng, "GanttChart");

        // Get a suitable date formatters for the title in the SVG.
        Locale locale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request);
        SimpleDateFormat longDateFormatter = Admin.getSystemLongDateFormat(db, conn, locale);
        SimpleDateFormat shortDateFormatter = Admin.getSystemShortDateFormat(db, conn, locale);

        // pngBuffer stays null in SVG mode and is only dereferenced under isPng.
        StringWriter pngBuffer = null;
        if (isPng) {
            // If this is a png request, creat a large buffer as we store the SVG output here to get transcoded later.

            pngBuffer = new StringWriter(EXPECTED_SVG_SIZE_IN_BYTES);
        }

        // In PNG mode the SVG is collected in pngBuffer and the response writer is never obtained,
        // because the transcoder later writes to getOutputStream(). The Servlet API throws
        // IllegalStateException when one response uses both. In SVG mode the renderer writes
        // straight to the client.
        PrintWriter out = isPng ? new PrintWriter(pngBuffer) : response.getWriter();

        // ------ Now do one of the serve* functions depending on which recordset they are asking for.
        if (recordsetId.equals(ProjectPlanMilestones.class.getName())) {
            // recordsetId is compared against fully qualified class names of the XML generators,
            // so the client must send the complete name.
            serveMilestonesGanttChart(db, conn, request, response, longDateFormatter, shortDateFormatter, height, width, out /* printWriter */);
        } else if (recordsetId.equals(IssueList.class.getName())) {
            serveIssuesGanttChart(db, conn, request, response, longDateFormatter, shortDateFormatter, height, width, out /* printWriter */);
        } else if (recordsetId.equals(ProjectPlanListForGanttChart.class.getName())) {
            serveProjectsGanttChart(db, conn, request, response, longDateFormatter, shortDateFormatter, height, width, out /* printWriter */);
        }

        // If recordsetId matches none of the three class names, nothing is rendered. An SVG
        // request then gets an empty body. A PNG request parses the empty buffer, which fails with
        // a SAXException and surfaces as an ApplicationException.
        if (isPng) {

            // -- transcode the SVG to png.
            PNGTranscoder PNG_CONVERTER = new PNGTranscoder();

            try {
                final long startTime = TimeTrace.getStartTime();
                {
                    final String svgContent = pngBuffer.toString();
                    final TranscoderInput transcoderInput = new TranscoderInput(DOMDocumentFactory.getThreadLocalDocumentBuilder().parse(
                        new InputSource(new StringReader(svgContent))));
                    final TranscoderOutput transcoderOutput = new TranscoderOutput(response.getOutputStream());

                    PNG_CONVERTER.transcode(transcoderInput, transcoderOutput);
                }
                // The timing covers both parsing and transcoding, and is traced only when debug
                // information is enabled.
                if (DefaultServletContextListener.shouldShowDebugInformation()) {
                    TimeTrace.trace(startTime, "SVG Render");
                }
            } catch (SAXException e) {
                throw new ApplicationException(-1, e);
            } catch (TranscoderException e) {
                // There are legitimate deeply nested TranscoderExceptions that we can ignore!
                // In particular if the client aborts the connection, Batik will
                // barf on it. We ignore this specific case, but otherwise rethrow.
                if (!isTranscoderExceptionThatWrapsBenignClientAbortException(e)) {
                    // Only a client abort is swallowed. The PNG may then be partly sent, and the
                    // request ends without an error.
                    throw new ApplicationException(-1, e);
                }
            }
        }


    }

    /**
     * Detects Batik's deeply nested <br>
     * org.apache.batik.transcoder.TranscoderException: <br>
     * org.apache.batik.transcoder.TranscoderException: java.net.SocketException: Broken pipe<br>
     * ...<br>
     * which is thrown if the client aborts the connection before Batik is finished.
     *
     * <br>
     *
     * If you bump into a different root cause which also should be ignored, add it here.
     *
     * @param transcoderException The exception to unpack.
     *
     * @return true, if the innermost wrapped exception is caused by a SocketException.
     */
    static boolean isTranscoderExceptionThatWrapsBenignClientAbortException(TranscoderException transcoderException) {

        // If we have any nested TranscoderExceptions, unpack them
        while ((transcoderException.getException() instanceof TranscoderException)
                && (transcoderException.getException() != transcoderException)) {
            // The loop stops at the first wrapped exception that is not a TranscoderException, or
            // when an exception wraps itself directly. The check below then looks at the cause of
            // that innermost exception, not at the exception itself. It returns true only when
            // that cause is a SocketException, and false when nothing is wrapped.
            transcoderException = ((TranscoderException) transcoderException.getException());
        }

        // Get the innermost wrapped exception.
        Exception cause = transcoderException.getException();

        // Is it caused by the SocketException we can ignore?
        return (cause != null) && (cause.getCause() instanceof SocketException);

    }

    /**
     * Serve a gantt chart for issues beloning to a milestone.
     *
     * @param db Database to run the queries against.
     * @param conn Connection to run the queries against.
     * @param request The Http request from client.
     * @param response The current response object to the client.
     * @param longDateFormatter Date formatter to use
     * @param shortDateFormatter Date formatter to use
     * @param height The desired height of the chart.
     * @param width The desired width of the chart.
     * @param out Where the generated chart goes.
     * @throws SQLException
     * @throws IOException
     */
    private final void serveIssuesGanttChart(IDatabase db, Connection conn, HttpServletRequest request, HttpServletResponse response, SimpleDateFormat longDateFormatter, SimpleDateFormat shortDateFormatter, int height, int width, PrintWriter out) throws IOException, SQLException, ApplicationException {
        // ------ get the milestone and the users preferred locale

        Integer milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "MilestoneId", true);

        Locale locale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request);

        InMemoryResultSet rsMilestone = Milestone.getMilestoneInfo(db, conn, milestoneId);
        String milestoneName = (String) rsMilestone.getObject(0, "Name");
        String projectName = (String) rsMilestone.getObject(0, "ProjectPlanName");

        // Get the schedule for the milestone
        Scheduler projectScheduler = XMLGeneratorUtils.ensureSchedulerForAMilestoneExistsInRequest(db, conn, request, milestoneId);

        QueryProcedure qpIssues = new QueryProcedure(SQL_GET_ISSUE_INFO_FOR_GANTT, 0);

        // ------ Filter options -------------------------------------------
        // Now do any filtering for the user. This can either come from the request or user property bag.

        final String filterReferencingArticle = "/Milestones/MilestoneF.xml";

        // The filter options will be set to null, if the user did not specify specific filters in the UI
        final Integer filterUserId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                        "ktFilterUserId", false, URIs.getLocation(request, filterReferencingArticle));
        // All filters are keyed to the milestone page location, so the chart applies the same
        // stored filters as that page when the request carries none.
        final Integer filterSeverity = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                        "ktFilterSeverity", false, URIs.getLocation(request, filterReferencingArticle));
        final Integer filterType = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                        "ktFilterType", false, URIs.getLocation(request, filterReferencingArticle));
        final Integer filterComponentId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                        "ktFilterComponentId", false, URIs.getLocation(request, filterReferencingArticle));
        final Integer filterState = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                        "ktFilterState", false, URIs.getLocation(request, filterReferencingArticle));

        // A state option either maps to an active/inactive flag, or (if it does not) it is used as one specific state.
        final Boolean filterStateValue = XMLGeneratorUtils.getIssueActiveStateFromSubmittedOptionValue(filterState);
        // filterStateValue and filterByIssueIsActive come from the same call with the same
        // argument, so they always agree. When the option maps to an active flag, actualIssueState
        // is null and only the flag reaches the query. Otherwise the flag is null and the option
        // itself is passed as the state.
        final boolean filterIsSpecificState = (filterStateValue == null);
        final Integer actualIssueState = filterIsSpecificState ? filterState : null;
        final Boolean filterByIssueIsActive = XMLGeneratorUtils.getIssueActiveStateFromSubmittedOptionValue(filterState);

        ArrayList<GanttChartBar> ganttChartBarLst = new ArrayList<GanttChartBar>();

        // ----- Populate Bars
        try {
            // The values must follow the order of the ? markers in SQL_GET_ISSUE_INFO_FOR_GANTT.
            // First comes the milestone id, then the user id pair for the task subquery, then the
            // severity, type, component, state and active pairs of the outer WHERE, and last the
            // single user id for the incomplete-task condition. Each filter appears twice because
            // its IFNOTNULL clause holds two markers. Adding, removing or moving a clause means
            // changing this array in step.
            db.execute(conn, qpIssues, new Object[] {
                    milestoneId,
                    filterUserId, filterUserId,
                    filterSeverity, filterSeverity,
                    filterType, filterType,
                    filterComponentId, filterComponentId,
                    actualIssueState, actualIssueState,
                    filterByIssueIsActive, filterByIssueIsActive,
                    filterUserId
            });

            ResultSetRowWalker rowWalkerIssuesForMilestone = qpIssues.getResultSetRowWalker(db);
            while (rowWalkerIssuesForMilestone.next()) {
                Integer issueId = (Integer) rowWalkerIssuesForMilestone.getObject("IssueId");
                Timestamp desiredCompletionDate = (Timestamp) rowWalkerIssuesForMilestone.getObject("MustEndByDate");

                // Generate date boundaries.
                Timestamp capsuleBarExpectedStartDate = initStartDate(projectScheduler.getActualOrScheduledStartDateForIssue(issueId, false));
                Timestamp capsuleBarExpectedEndDate = initEndDate(projectScheduler.getActualOrScheduledEndDateForIssue(issueId, false));

                Timestamp capsuleBarPlannedStartDate = initStartDate(projectScheduler.getActualOrScheduledStartDateForIssue(issueId, true));
                Timestamp capsuleBarPlannedEndDate = initEndDate(projectScheduler.getActualOrScheduledEndDateForIssue(issueId, true));

                // TotalWorkDone and TotalWorkRemaining are cast to Long, so the query must deliver
                // them as Long. The percentage is done over done plus remaining: 30 done and 10
                // remaining gives 30 / 40, a ratio of 0.75.
                String percentageDone = XMLGeneratorUtils.safeRoundedPercentageAsString(locale,
                                ((Long) rowWalkerIssuesForMilestone.getObject("TotalWorkDone")).doubleValue(),
                                ((Long) rowWalkerIssuesForMilestone.getObject("TotalWorkRemaining")).doubleValue()
                                                + ((Long) rowWalkerIssuesForMilestone.getObject("TotalWorkDone")).doubleValue());
                // I18nUtils.replace fills the numbered placeholders of resource "501" in argument
                // order: issue id, summary, percentage.
                String summary = I18nUtils.replace(L10n.getResourceString(locale, "501"), issueId, rowWalkerIssuesForMilestone.getObject("Summary"),
                                percentageDone);

                // FIXME Make this a function of the bar antity and response. i.e. return barLinkURL = bar.getLink();
                String urlIssue = URIs.getLocation(request, I18nUtils.replace("/Issues/IssueF.xml?IssueId={0}", issueId));
                // Issue bars are always marked current. Only the milestone chart reads currency
                // from the query.
                ganttChartBarLst.add(new GanttChartBar(capsuleBarExpectedStartDate, capsuleBarExpectedEndDate, // Expected
                                capsuleBarPlannedStartDate, capsuleBarPlannedEndDate, // Plan
                                desiredCompletionDate, summary, urlIssue, true /* isCurrent */));

            }
        } finally {
            // required by jdbc driver
            qpIssues.close();
        }

        // ------ Generate chart
        GanttChartBar[] bars = ganttChartBarLst.toArray(new GanttChartBar[ganttChartBarLst.size()]);

        /*
         * TODO: It would be very handy if the renderer could tell us how big the output was so we could show the
         * machine readable dates as well as makign the chart/link map machine readable text. just click on the bar
         * to see its data, follow it to the actual text, Persobably could be very useull for tests. Just throw
         * away the svg
         */
        final String chartTitle = I18nUtils.replace(L10n.getResourceString(locale, "500"), milestoneName, projectName);
        final String dateString = I18nUtils.replace(L10n.getResourceString(locale, "302"), longDateFormatter.format(new GregorianCalendar().getTime()));

        // The issue chart uses rendering hints 1, 3, 4 and 5. The milestone chart uses one more
        // legend item, with hint 2.
        final LegendItem[] legendItems = new LegendItem[4];
        legendItems[0] = new LegendItem(L10n.getResourceString(locale, "503"), /* label */
                        0 /* buttStyle */,
                        1 /* renderingHint */);

        legendItems[1] = new LegendItem(L10n.getResourceString(locale, "504"), /* label */
                        L10n.getResourceInteger(locale, "506").intValue() /* buttStyle */,
                        3 /* renderingHint */);

        legendItems[2] = new LegendItem(L10n.getResourceString(locale, "505"), /* label */
                        L10n.getResourceInteger(locale, "507").intValue() /* buttStyle */,
                        4 /* renderingHint */);

        legendItems[3] = new LegendItem(L10n.getResourceString(locale, "509"), /* label */
                        L10n.getResourceInteger(locale, "508").intValue() /* buttStyle */,
                        5 /* renderingHint */);

        final GanttChartSVGRenderer ganttChartRenderer = new GanttChartSVGRenderer(out /* printWriter */,
                        chartTitle, dateString, legendItems, width, height, bars, locale, longDateFormatter,
                        shortDateFormatter);

        // Now spit out the image
        ganttChartRenderer.render();

    }

    /**
     * Serve a gantt chart for multiple projects.
     *
     * @param db Database to run the queries against.
     * @param conn Connection to run the queries against.
     * @param request The Http request from client.
     * @param response The current response object to the client.
     * @param longDateFormatter Date formatter to use
     * @param shortDateFormatter Date formatter to use
     * @param height The desired height of the chart.
     * @param width The desired width of the chart.
     * @param out Where the generated chart goes.
     * @throws SQLException
     * @throws IOException
     */
    private final void serveProjectsGanttChart(IDatabase db, Connection conn, HttpServletRequest request, HttpServletResponse response, SimpleDateFormat longDateFormatter, SimpleDateFormat shortDateFormatter, int height, int width, PrintWriter out) throws IOException, SQLException, ApplicationException {
        // ------ get the project state filter and the users preferred locale

        final Integer filterProjectPlanState = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterProjectState", false,
                        URIs.getLocation(request, "/Projects/ProjectsF.xml"));

        // Determine the project plan state to filter for
        final Object[] projectPlanStateFilters = Constants.SHOW_ALTERNATIVE_PROJECTS.equals(filterProjectPlanState) //
                        // SHOW_ALTERNATIVE_PROJECTS: only the last query parameter is set
                        ? new Object[] { null, null, filterProjectPlanState }
                        // any other selection or no selection: only the first two query parameters are set
                        : new Object[] { filterProjectPlanState, filterProjectPlanState, null };

        Locale locale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request);

        // ------ Query for project info

        // Get the row walker with the queryProcedure.
        QueryProcedure qpProjects = ProjectPlan.getQueryProcedureForProjectPlanListScheduleInfo(db, conn);
        Vector<GanttChartBar> ganttChartBarLst = new Vector<GanttChartBar>();
        try {
            // ------ Execute to project info to get this chart data.
            db.execute(conn, qpProjects, projectPlanStateFilters);

            // ----- Populate Bars
            ResultSetRowWalker rowWalkerProjectPlans = qpProjects.getResultSetRowWalker(db);
            while (rowWalkerProjectPlans.next()) {

                Timestamp expectedStartDate = initStartDate((Timestamp) rowWalkerProjectPlans.getObject("ActualOrExpectedStartDateTime"));
                Timestamp expectedEndDate = initEndDate((Timestamp) rowWalkerProjectPlans.getObject("ActualOrExpectedEndDateTime"));

                Timestamp plannedStartDate = initStartDate((Timestamp) rowWalkerProjectPlans.getObject("ActualOrPlannedStartDateTime"));
                Timestamp plannedEndDate = initEndDate((Timestamp) rowWalkerProjectPlans.getObject("ActualOrPlannedEndDateTime"));

                // Suppress the planned start if there is no expected start.
                if (expectedStartDate == null) {
                    // Only the planned start is dropped. The planned end stays, so a project
                    // without an expected start can still show its planned end.
                    plannedStartDate = null;
                }

                Integer projectPlanId = (Integer) rowWalkerProjectPlans.getObject("ProjectPlanId");
                // This runs one extra query per project row, while qpProjects is still open on the
                // same connection.
                Timestamp desiredEndDate = ProjectPlan.getProjectPlanDesiredEndDate(db, conn, projectPlanId);

                // Here the work columns are read as Number rather than Long, so any numeric column
                // type is accepted.
                String summary = I18nUtils.replace(L10n.getResourceString(locale, "300"), rowWalkerProjectPlans.getObject("Name")/* projectPlanTitle */,
                                XMLGeneratorUtils.safeRoundedPercentageAsString(locale, ((Number) rowWalkerProjectPlans.getObject("WorkDone")).doubleValue(),
                                                ((Number) rowWalkerProjectPlans.getObject("WorkRemaining")).doubleValue()
                                                                + ((Number) rowWalkerProjectPlans.getObject("WorkDone")).doubleValue()));

                String urlProject = URIs.getLocation(request,
                                I18nUtils.replace("/Projects/ProjectF.xml?ProjectPlanId={0}", projectPlanId));

                ganttChartBarLst.add(new GanttChartBar(expectedStartDate, expectedEndDate, plannedStartDate, plannedEndDate, desiredEndDate, summary, urlProject, true /* isCurrent */));

            }
        } finally {
            // required by jdbc driver
            qpProjects.close();
        }

        // ------ Generate chart
        GanttChartBar[] bars = ganttChartBarLst.toArray(new GanttChartBar[ganttChartBarLst.size()]);
        final GanttChartSVGRenderer ganttChartRenderer = new GanttChartSVGRenderer(out /* printWriter */,
                        L10n.getResourceString(locale, getProjectTitleForSelectedOption(filterProjectPlanState)) /* chartTitle */,
                        I18nUtils.replace(L10n.getResourceString(locale, "302"), longDateFormatter.format(new GregorianCalendar().getTime())) /* dateString */,
                        new LegendItem[] {
                                        new LegendItem(L10n.getResourceString(locale, "402"), /* label */
                                                        0 /* buttStyle */,
                                                        1 /* renderingHint */),
                                        new LegendItem(L10n.getResourceString(locale, "403"), /* label */
                                                        L10n.getResourceInteger(locale, "406").intValue() /* buttStyle */,
                                                        3 /* renderingHint */),
                                        new LegendItem(L10n.getResourceString(locale, "404"), /* label */
                                                        L10n.getResourceInteger(locale, "407").intValue() /* buttStyle */,
                                                        4 /* renderingHint */),
                                        new LegendItem(L10n.getResourceString(locale, "405"), /* label */
                                                        L10n.getResourceInteger(locale, "408").intValue() /* buttStyle */,
                                                        5 /* renderingHint */) },
                        width, height, bars,
                        locale, longDateFormatter, shortDateFormatter);

        // Now spit out the image
        ganttChartRenderer.render();
    }

    /**
     * Serve a gantt chart for the milestones of a project plan.
     *
     * @param db Database to run the queries against.
     * @param conn Connection to run the queries against.
     * @param request The Http request from client.
     * @param response The current response object to the client.
     * @param longDateFormatter Date formatter to use
     * @param shortDateFormatter Date formatter to use
     * @param height The desired height of the chart.
     * @param width The desired width of the chart.
     * @param out Where the generated chart goes.
     * @throws SQLException
     * @throws IOException
     * @throws NumberFormatException
     */
    private final void serveMilestonesGanttChart(IDatabase db, Connection conn, HttpServletRequest request, HttpServletResponse response, SimpleDateFormat longDateFormatter, SimpleDateFormat shortDateFormatter, int height, int width, PrintWriter out) throws IOException, NumberFormatException, SQLException, ApplicationException {
        // ------ get the users preferred locale, project plan and the schedule

        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);

        Locale locale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request);
        InMemoryResultSet rsProjectPlan = ProjectPlan.getProjectPlanInfo(db, conn, projectPlanId);
        String projectTitle = (String) rsProjectPlan.getObject(0, "Name");

        Scheduler projectScheduler = XMLGeneratorUtils.ensureSchedulerForAProjectPlanExistsInRequest(db, conn, request, projectPlanId);

        // ------ Query for milestone info

        // Get the row walker with the queryProcedure.
        QueryProcedure qpMilestones = ProjectPlan.getQueryProcedureForProjectPlanMilestonesScheduleInfo(db, conn);
        Vector<GanttChartBar> ganttChartBarLst = new Vector<GanttChartBar>();
        try {
            // ------ Execute to milestone info to get this chart data.
            db.execute(conn, qpMilestones, new Object[] {
                            projectPlanId, projectPlanId,
                            projectPlanId
            });

            // ----- Populate Bars

            ResultSetRowWalker rowWalkerMilestones = qpMilestones.getResultSetRowWalker(db);
            while (rowWalkerMilestones.next()) {

                // Generate date boundaries.
                Integer milestoneId = (Integer) rowWalkerMilestones.getObject("MilestoneId");
                Timestamp expectedStartDate = initStartDate(projectScheduler.getActualOrScheduledStartDateForMilestone(milestoneId, false));
                Timestamp plannedStartDate = initStartDate(projectScheduler.getActualOrScheduledStartDateForMilestone(milestoneId, true));

                Timestamp expectedEndDate = initEndDate(projectScheduler.getActualOrScheduledEndDateForMilestone(milestoneId, false));
                Timestamp plannedEndDate = initEndDate(projectScheduler.getActualOrScheduledEndDateForMilestone(milestoneId, true));

                String percentageDone = XMLGeneratorUtils.safeRoundedPercentageAsString(locale, ((Long) rowWalkerMilestones.getObject("WorkDone")).doubleValue(),
                                ((Long) rowWalkerMilestones.getObject("WorkRemaining")).doubleValue()
                                                + ((Long) rowWalkerMilestones.getObject("WorkDone")).doubleValue());
                String summary = I18nUtils.replace(L10n.getResourceString(locale, "300"), rowWalkerMilestones.getObject("MilestoneName"),
                                percentageDone);

                String urlMilestone = URIs.getLocation(request,
                                I18nUtils.replace("/Milestones/MilestoneF.xml?MilestoneId={0}", rowWalkerMilestones.getObject("MilestoneId")));
                // Currency comes from the IsCurrent column, which must not be null: unboxing a
                // null Boolean throws NullPointerException.
                ganttChartBarLst.add(new GanttChartBar(expectedStartDate, // expected
                                                       expectedEndDate, // expected
                                                       plannedStartDate, // planned
                                                       plannedEndDate, // planned
                                (Timestamp) rowWalkerMilestones.getObject("CompletionDateDesired"), summary, urlMilestone,
                                ((Boolean) rowWalkerMilestones.getObject("IsCurrent")).booleanValue()));

            }
        } finally {
            // required by jdbc driver
            qpMilestones.close();
        }

        // ------ Generate chart
        GanttChartBar[] bars = ganttChartBarLst.toArray(new GanttChartBar[ganttChartBarLst.size()]);

        /*
         * TODO: It would be very handy if the renderer could tell us how big the output was so we could show the
         * machine readable dates as well as makign the chart/link map machine readable text. just click on the bar to
         * see its data, follow it to the actual text, Persobably could be very useull for tests. Just throw away the
         * svg
         */
        final GanttChartSVGRenderer ganttChartRenderer = new GanttChartSVGRenderer(out /* printWriter */,
                        I18nUtils.replace(L10n.getResourceString(locale, "301"), projectTitle) /* projectTitle */,
                        I18nUtils.replace(L10n.getResourceString(locale, "302"), longDateFormatter.format(new GregorianCalendar().getTime())) /* dateString */,
                        new LegendItem[] {
                                        new LegendItem(L10n.getResourceString(locale, "304"), /* label */
                                                        0 /* buttStyle */,
                                                        1 /* renderingHint */),
                                        new LegendItem(L10n.getResourceString(locale, "305"), /* label */
                                                        L10n.getResourceInteger(locale, "309").intValue() /* buttStyle */,
                                                        3 /* renderingHint */),
                                        new LegendItem(L10n.getResourceString(locale, "306"), /* label */
                                                        L10n.getResourceInteger(locale, "310").intValue() /* buttStyle */,
                                                        2 /* renderingHint */),
                                        new LegendItem(L10n.getResourceString(locale, "307"), /* label */
                                                        L10n.getResourceInteger(locale, "311").intValue() /* buttStyle */,
                                                        4 /* renderingHint */),
                                        new LegendItem(L10n.getResourceString(locale, "308"), /* label */
                                                        L10n.getResourceInteger(locale, "312").intValue() /* buttStyle */,
                                                        5 /* renderingHint */) },
                        width, height, bars,
                        locale, longDateFormatter, shortDateFormatter);

        // Now spit out the image
        ganttChartRenderer.render();
    }

    /**
     * Converts the incoming date of a bar to a slightly different date such that the bar is rendered with the end
     * being at the end of a day.
     *
     * @param date The incoming date which may be `null`
     *
     * @return The resulting "end"-date of the bar; `null` if the specified `date` is not a scheduled date.
     */
    private Timestamp initEndDate(Timestamp date) {
        // We dont show placeholders!!!
        if (!Scheduler.isScheduledDate(date)) {
            // Anything Scheduler.isScheduledDate rejects becomes null. Callers hand that null to
            // GanttChartBar unchanged.
            return null;
        }

        // A UTC calendar makes the day boundary the UTC day, whatever the server's time zone. A
        // scheduled time of 14:30 UTC becomes 23:59:59.999 UTC of the same day, so the bar covers
        // the whole last day.
        GregorianCalendar cal = DateUtils.getNewUTCGregorianCalendar(date);
        cal.setTime(date);
        cal.set(GregorianCalendar.HOUR_OF_DAY, 23);
        cal.set(GregorianCalendar.MINUTE, 59);
        cal.set(GregorianCalendar.SECOND, 59);
        cal.set(GregorianCalendar.MILLISECOND, 999);
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Converts the incoming date of a bar to a slightly different date such that the bar is rendered with the start
     * being at the beginning of a day.
     *
     * @param date The incoming date which may be `null`
     *
     * @return The resulting "start"-date of the bar; `null` if the specified `date` is not a scheduled date.
     */
    private Timestamp initStartDate(Timestamp date) {
        // We dont show placeholders!!!
        if (!Scheduler.isScheduledDate(date)) {
            return null;
        }

        // A scheduled time of 14:30 UTC becomes 00:00:00.000 UTC of the same day. Combined with
        // initEndDate, a one-day item spans 00:00:00.000 to 23:59:59.999.
        GregorianCalendar cal = DateUtils.getNewUTCGregorianCalendar(date);
        cal.setTime(date);
        cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
        cal.set(GregorianCalendar.MINUTE, 0);
        cal.set(GregorianCalendar.SECOND, 0);
        cal.set(GregorianCalendar.MILLISECOND, 0);

        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Sets the PNG or SVG headers for display in the browser as a response.
     *
     * @param response Response into which the headers shall be set.
     * @param isPng `true`, to output a PNG.
     * @param filename Filenam base to use.
     */
    final static void setResponseHeaders(HttpServletResponse response, boolean isPng, String filename) {
        // Only the SVG gets a charset because it is text; the PNG is binary.
        response.setContentType(isPng ? "image/png" : "image/svg+xml; charset=UTF-8");
        // "inline" asks the browser to display the image instead of downloading it. The filename
        // supplies the matching extension if the user saves it.
        response.setHeader("Content-Disposition", isPng ? "inline;filename=\"" + filename + ".png\";" : "inline;filename=\"" + filename + ".svg\";");
    }

    /**
     * Based on the currently chosen project state, selects an appropriate heading with the wording.
     *
     * @param ktFilterProjectState The state currently set on the UI elements (or cookie)
     *
     * @return The resource ID of the resource string.
     */
    private static String getProjectTitleForSelectedOption(Integer ktFilterProjectState) {
        if (ktFilterProjectState == null) {
            // With no project state selected, the title falls back to resource "410".
            return "410";
        } // else
        assert (ktFilterProjectState.intValue() >= 0)
                        && (ktFilterProjectState.intValue() < PROJECT_PLAN_TITLES_FOR_GANTT_CHART.length);
        // The filter option value is used directly as an array index, and this includes the
        // SHOW_ALTERNATIVE_PROJECTS value. A value outside 0..2 fails the assertion when
        // assertions are enabled. With assertions disabled it throws
        // ArrayIndexOutOfBoundsException.
        return PROJECT_PLAN_TITLES_FOR_GANTT_CHART[ktFilterProjectState.intValue()];
    }

}
