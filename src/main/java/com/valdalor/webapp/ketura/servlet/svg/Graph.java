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
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.UsersInfo;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanUserActivity;
import com.valdalor.xml.DOMDocumentFactory;
import com.belrivex.util.JulianDay;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.servlet.ServletContext;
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
 * Servlet that generates graphical charts. It takes the data from the business layer and brings it into an
 * appropriate format for the requested graph. Once the data is in that format this class uses the
 * "GraphSVGRenderer" class to actually do the work of rendering it as SVG (optionally transcoded to PNG).
 */

public class Graph extends AuthenticatedArticleServlet {
	//===================================================================================================================
	// Constants
	//-------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns a table with at most one record and one column that contains the value of the earliest DayDateTime in
	 * tblProjectSnapshots for the specified ProjectId. Parameters are supplied as follows: ProjectId
	 */
	private static final String SQL_GET_EARLIEST_SNAPSHOT_DATA_FOR_PROJECT =
		"SELECT" +
		"\t\tMIN(DayDateTime) AS EarliestDayDateTime" +
		"\tFROM" +
		"\t\ttblProjectSnapshots" +
		"\tWHERE" +
		"\t\tProjectId = ?";

	/**
	 * Returns a table with at most one record and one column that contains the value of the earliest DayDateTime in
	 * tblMilestoneSnapshots for the specified MilestoneId. Parameters are supplied as follows: MilestoneId
	 */
	private static final String SQL_GET_EARLIEST_SNAPSHOT_DATA_FOR_MILESTONE =
		"SELECT" +
		"\t\tMIN(DayDateTime) AS EarliestDayDateTime" +
		"\tFROM" +
		"\t\ttblMilestoneSnapshots" +
		"\tWHERE" +
		"\t\tMilestoneId = ?";

	/**
	 * Returns a table containing the work remaining, work done and work planned in seconds and as a cost for
	 * the entirety of daily snapshot information for a project from the earliest record up to the specified
	 * date (but not including the snapshot data for that day). Parameters are supplied as follows: ProjectId,
	 * DayDateTime
	 */
	private static final String SQL_GET_SNAPSHOT_DATA_FOR_PROJECT =
		"SELECT" +
		"\t\tDayDateTime," +
		"\t\tWorkPlanned," +
		"\t\tWorkRemaining," +
		"\t\tWorkDone," +
		"\t\tWorkPlannedCost," +
		"\t\tWorkRemainingCost," +
		"\t\tWorkDoneCost" +
		"\tFROM" +
		"\t\ttblProjectSnapshots" +
		"\tWHERE" +
		"\t\tProjectId = ? AND DayDateTime < ?" +
		"\tGROUP BY" +
		"\t\tDayDateTime," +
		"\t\tWorkPlanned," +
		"\t\tWorkRemaining," +
		"\t\tWorkDone," +
		"\t\tWorkPlannedCost," +
		"\t\tWorkRemainingCost," +
		"\t\tWorkDoneCost" +
		"\tORDER BY " +
		"\t\tDayDateTime ASC";

	/**
	 * Returns a table containing the work remaining, work done and work planned in seconds and as a cost for
	 * the entirety of daily snapshot information for a milestone from the earliest record up to the specified
	 * date (including the snapshot data for that day). Parameters are supplied as follows: MilestoneId,
	 * DayDateTime
	 */
	private static final String SQL_GET_SNAPSHOT_DATA_FOR_MILESTONE =
		"SELECT" +
		"\t\tDayDateTime," +
		"\t\tWorkPlanned," +
		"\t\tWorkRemaining," +
		"\t\tWorkDone," +
		"\t\tWorkPlannedCost," +
		"\t\tWorkRemainingCost," +
		"\t\tWorkDoneCost" +
		"\tFROM" +
		"\t\ttblMilestoneSnapshots" +
		"\tWHERE" +
		"\t\tMilestoneId = ? AND DayDateTime <= ?" +
		"\tGROUP BY" +
		"\t\tDayDateTime," +
		"\t\tWorkPlanned," +
		"\t\tWorkRemaining," +
		"\t\tWorkDone," +
		"\t\tWorkPlannedCost," +
		"\t\tWorkRemainingCost," +
		"\t\tWorkDoneCost" +
		"\tORDER BY " +
		"\t\tDayDateTime ASC";

	/**
	 * Request parameter name that is used to pass the baseline date filter to the server.
	 */
	public static final String REQUEST_PARAMETER_NAME_FILTER_BASELINE = "ktFilterBaselineDate";

	/**
	 * Used to indicate that the trend graph being generated is a project trend
	 */
	public static final int TREND_TYPE_PROJECT = 1;

	/**
	 * Used to indicate that the trend graph being generated is a milestone trend
	 */
	public static final int TREND_TYPE_MILESTONE = 2;

	/**
	 * Used to indicate that the work style of the trend is TREND_STYLE_WORK (i.e. in terms of work)
	 */
	public static final int TREND_STYLE_WORK = 1;

	/**
	 * Used to indicate that the work style of the trend is TREND_STYLE_COST (i.e. in terms of cost)
	 */
	public static final int TREND_STYLE_COST = 2;

	/**
	 * Passed to getActualWorkDone to have the work done returned in seconds.
	 */
	public static final boolean WORK_DONE_IN_SECONDS = true;

	/**
	 * Passed to getActualWorkDone to have the work done returned in hours.
	 */
	public static final boolean WORK_DONE_IN_HOURS = false;

	/**
	 * Content-Disposition header value for an inline SVG graph.
	 */
	public static final String RESPONSE_HEADER_CONTENT_DISPOSITION_VALUE = "inline;filename=\"Graph.svg;\"";

	/**
	 * The number of seconds in an hour
	 */
	public static final double SECONDS_IN_AN_HOUR = 3600d;

	/**
	 * Returns the total number of seconds of work done by a user on a project plan for each application day
	 * between two dates. Parameters are supplied as follows: application to UTC MJD offset, ProjectPlanId,
	 * from date, to date, UserId
	 */
	private static final String SQL_GET_WORK_DONE_FOR_ALLOCATION_CHART =
		"SELECT " +
		"       ApplicationStartDateTimeMJD, " +
		"       SUM(qry.Duration) AS WorkDone " +
		"   FROM " +
		"   ( " +
		"       SELECT " +
		"           CAST(StartDateTimeMJD + ? AS INT) AS ApplicationStartDateTimeMJD, " +
		"           Duration " +
		"         FROM " +
		"           tblWorkEntries " +
		"               INNER JOIN tblTasks ON tblTasks.TaskId = tblWorkEntries.TaskId " +
		"               INNER JOIN tblMilestoneIssues ON tblMilestoneIssues.IssueId = tblTasks.IssueId " +
		"               INNER JOIN tblMilestones ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId " +
		"               INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = ? AND tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId AND tblProjectPlans.AlternativeForProjectPlanId IS NULL " +
		"               INNER JOIN tblUsers ON tblUsers.UserId = tblWorkEntries.UserId " +
		"         WHERE " +
		"           tblWorkEntries.StartDateTime >= ? AND " +
		"           tblWorkEntries.StartDateTime <= ? AND " +
		"           tblWorkEntries.UserId = ? AND " +
		"           tblWorkEntries.Duration IS NOT NULL " +
		"    ) AS qry " +
		"   GROUP BY " +
		"       qry.ApplicationStartDateTimeMJD";

	/**
	 * Returns the baseline for work or cost for a particular project on a particular day.
	 */
	private static final String SQL_GET_WORK_BASELINE_FOR_PROJECT =
		"SELECT WorkPlanned,WorkPlannedCost FROM tblProjectSnapshots WHERE ProjectId = ? AND DayDateTime = ?";

	/**
	 * Returns the baseline for work or cost for a particular milestone on a particular day.
	 */
	private static final String SQL_GET_WORK_BASELINE_FOR_MILESTONE =
		"SELECT WorkPlanned,WorkPlannedCost FROM tblMilestoneSnapshots WHERE MilestoneId = ? AND DayDateTime = ?";

	/**
	 * Trend record set ids are this package name followed by "." and a chart name, and are
	 * compared as whole strings in doRequest.
	 */
	private static final String RECORD_SET_PACKAGE_NAME_FOR_TRENDS_CHARTS = "com.valdalor.webapp.ketura.xmlgen.projectplan";

	//===================================================================================================================
	// Code
	//-------------------------------------------------------------------------------------------------------------------

	@Override
	protected void doRequest(
		final IDatabase			db,
		final Connection		cn,
		final HttpServletRequest	request,
		final HttpServletResponse	response
	) throws
		ApplicationException,
		IOException,
		java.sql.SQLException,
		ServletException
	{
		// First of all we determine the size of the graph and the record-set about which we are generating it.
		final int iHeight = ValueVerifier.parseParameterValueAsInteger(request, "height", true, true, '&');
		final int iWidth  = ValueVerifier.parseParameterValueAsInteger(request, "width" , true, true, '&');
		final String sRecordSetId = ValueVerifier.parseParameterValueAsString(request, "recordsetId", 1024, true, true);
		// PNG output is chosen only when the "png" parameter is exactly "true"; any other value or
		// none gives SVG.
		final boolean blnPng = "true".equals( RequestUtilities.getUnsafeRequestParameter(request, "png") );
		// These asserts run only with assertions enabled. The parameter parsing above is what
		// rejects bad values otherwise.
		assert(sRecordSetId != null); // We don't allow it to be null
		assert(!sRecordSetId.equals(""));
		// The height must be at least the fixed height used by GanttChartSVGRenderer, and the
		// width at least 100 pixels.
		assert(iHeight >= GanttChartSVGRenderer.getChartFixedCy());
		assert(iWidth >= 100);

		// Sets up the response headers for an SVG or PNG graph
		GanttChart.setResponseHeaders(response, blnPng, "Graph");

		// The users' prefered locale
		final Locale 			locale  		= Localization.getPreferredSupportedLocaleFromRequest(super.getServletContext(), request);

		/** This is the standard format in which dates and times should be represented */
		final SimpleDateFormat	sdfLong 		= Admin.getSystemLongDateFormat (db, cn, locale);

		/** This is a short version of the format which will be used for the x-axis labels */
		final SimpleDateFormat 	sdfShort		= Admin.getSystemShortDateFormat(db, cn, locale);

		// Open up the web page to publish the XML file, or if we're doing a PNG we write the XML to a string buffer
		final StringWriter 		swTee	= (blnPng) ? (new StringWriter(64 * 1024)) : (null);
		// The PNG path must not call response.getWriter(), because the transcoder later writes to
		// response.getOutputStream() and a servlet response cannot use both. The SVG is therefore
		// collected in a string buffer (64K initial capacity) and parsed only once it is complete.
		final PrintWriter  		pwTee	= (blnPng) ? (new PrintWriter(swTee)) : (response.getWriter());

		// =========================================================================================================
		// Now we check the record set ID to decide what content is used in the graph that we will serve back to
		// the requester.
		// =========================================================================================================

		if ( sRecordSetId.equals(ProjectPlanUserActivity.class.getName()) ) {
			// This recordsetId is the fully qualified class name of ProjectPlanUserActivity; the
			// others are the package prefix plus a simple name. An id that matches none of these
			// writes no graph.
			serveActualVsPlannedAllocationForProjectPlan(db, cn, request, response, sdfLong, sdfShort, iHeight, iWidth, pwTee);
		}
		else if (sRecordSetId.equals(RECORD_SET_PACKAGE_NAME_FOR_TRENDS_CHARTS + ".ProjectPlanWorkOverTime")) {
			serveProjectPlanWorkOverTime(db, cn, request, response, sdfLong, sdfShort, iHeight, iWidth, pwTee);
		}
		else if (sRecordSetId.equals(RECORD_SET_PACKAGE_NAME_FOR_TRENDS_CHARTS + ".ProjectPlanCostOverTime")) {
			serveProjectPlanCostOverTime(db, cn, request, response, sdfLong, sdfShort, iHeight, iWidth, pwTee);
		}
		else if (sRecordSetId.equals(RECORD_SET_PACKAGE_NAME_FOR_TRENDS_CHARTS + ".MilestoneCostOverTime")) {
			serveMilestoneCostOverTime(db, cn, request, response, sdfLong, sdfShort, iHeight, iWidth, pwTee);
		}
		else if (sRecordSetId.equals(RECORD_SET_PACKAGE_NAME_FOR_TRENDS_CHARTS + ".MilestoneWorkOverTime")) {
			serveMilestoneWorkOverTime(db, cn, request, response, sdfLong, sdfShort, iHeight, iWidth, pwTee);
		}

		// If the generate PNG format was specified above then we convert the svg representation that was generated
		// for us into PNG.
		if (blnPng) {
			final PNGTranscoder	t	= new PNGTranscoder();

			try {
				// The buffered SVG is parsed into a DOM with the thread's document builder and
				// transcoded straight into the response's output stream.
				t.transcode(
					new TranscoderInput( DOMDocumentFactory.getThreadLocalDocumentBuilder().parse(new InputSource(new StringReader(swTee.toString()))) ),
					new TranscoderOutput( response.getOutputStream() )
				);
			}
			catch (final TranscoderException e) {
				// An exception that only wraps a client abort is swallowed, so a closed browser
				// connection does not surface as an application error. Any other transcoder
				// failure is rethrown.
				if (!GanttChart.isTranscoderExceptionThatWrapsBenignClientAbortException(e)) {
					throw new ApplicationException(-1, e);
				}
			}
			catch (final SAXException e) {
				// A parse failure of the buffered SVG is rethrown as an ApplicationException.
				throw new ApplicationException(-1, e);
			}
		}
	}

	/**
	 * Generates a Milestone cost-over-time SVG graph given the data structures
	 */
	private final void serveMilestoneCostOverTime(
		final IDatabase					db,
		final Connection 				cn,
		final HttpServletRequest 		request,
		final HttpServletResponse 		response,
		final SimpleDateFormat 			sdfLong,
		final SimpleDateFormat			sdfShort,
		final int 						iHeight,
		final int 						iWidth,
		final PrintWriter	 			pw
	) throws
		IOException,
		java.sql.SQLException,
		ApplicationException
	{
		// This only checks the arguments for null. The milestone id itself is parsed and checked
		// on the next line.
		verifyParametersForMilestoneTrendsGraph(db, cn, request, response, sdfLong, sdfShort);

		final Integer 					iMilestoneId				= ValueVerifier.parseParameterValueAsIntegerObjectId(request, "MilestoneId", true);
		final Timestamp 				tsEarliestDate				= getEarliestDateOfSnapshotData(db, cn, TREND_TYPE_MILESTONE, iMilestoneId);
		final Timestamp 				tsLatestDate				= getLatestDateOfSnapshotData();
		final GraphSeries				lstTrendsData[]				= getDataForTrendsGraph(db, cn, request, this.getServletContext(), Graph.TREND_TYPE_MILESTONE, Graph.TREND_STYLE_COST, iMilestoneId, tsEarliestDate, tsLatestDate);
		// All five series have the same length, so the first one stands for them all.
		final int 						iLength 					= lstTrendsData[0].getData().length;

		// With no snapshot data there is nothing to plot. Returning here also keeps the code below
		// from reading dateXAxisValues[0] of an empty array.
		if (iLength == 0) return;

		// The date sequence has the same length as the series, because both are the whole-day MJD
		// difference plus one. The first date is one day before the earliest snapshot, so
		// dateXAxisValues[iLength-1] is the day before tsLatestDate. For example, MJD 60000 to
		// 60009 gives 10 dates from 59999 to 60008.
		final Date          dateXAxisValues[] =	getDateSequenceForTrendsGraph(tsEarliestDate, tsLatestDate);

		final Locale locale = Localization.getPreferredSupportedLocaleFromRequest(this.getServletContext(), request);
		// The title fills the plan or milestone name into resource "901". The subtitle fills "902"
		// with the currency symbol and the first and last x-axis dates.
		final GraphSVGRenderer	r	= new GraphSVGRenderer(
			pw,
			I18nUtils.replace(
				L10n.getResourceString(locale, "901"),
				Milestone.getMilestoneInfo(db, cn, iMilestoneId).getObject(0, "Name")
			),
			I18nUtils.replace(
				L10n.getResourceString(locale, "902"),
				String.valueOf(Admin.getCurrencySymbol(db, cn)),
				sdfLong.format(dateXAxisValues[0]),
				sdfLong.format(dateXAxisValues[iLength-1])
			),
			dateXAxisValues,
			lstTrendsData,
			new LegendItem[]{
				new LegendItem(L10n.getResourceString(locale, "804"), 0                                                       , 101, 23),
				new LegendItem(L10n.getResourceString(locale, "805"), L10n.getResourceInteger(locale, "809").intValue(), 101,  3),
				new LegendItem(L10n.getResourceString(locale, "806"), L10n.getResourceInteger(locale, "810").intValue(), 101,  4),
				new LegendItem(L10n.getResourceString(locale, "807"), L10n.getResourceInteger(locale, "811").intValue(), 101,  2),
				new LegendItem(L10n.getResourceString(locale, "903"), L10n.getResourceInteger(locale, "812").intValue(), 101,  1),
			},
			iWidth,
			iHeight,
			dateXAxisValues[0],
			dateXAxisValues[iLength - 1],
			locale,
			sdfLong,
			sdfShort
		);

		// The renderer writes to pw, which is either the response writer or the PNG buffer.
		r.render();
	}

	/**
	 * Serves up a SVG file relating work over time for a particular milestone.
	 */
	private final void serveMilestoneWorkOverTime(
		final IDatabase					db,
		final Connection 				cn,
		final HttpServletRequest 		request,
		final HttpServletResponse 		response,
		final SimpleDateFormat 			sdfLong,
		final SimpleDateFormat 			sdfShort,
		final int 						iHeight,
		final int 						iWidth,
		final PrintWriter	 			pw
	) throws
		IOException,
		java.sql.SQLException,
		ApplicationException
	{
		verifyParametersForMilestoneTrendsGraph(db, cn, request, response, sdfLong, sdfShort);

		final Integer 					iMilestoneId				= ValueVerifier.parseParameterValueAsIntegerObjectId(request, "MilestoneId", true);
		final Timestamp 				tsEarliestDate				= getEarliestDateOfSnapshotData(db, cn, TREND_TYPE_MILESTONE, iMilestoneId);
		final Timestamp 				tsLatestDate				= getLatestDateOfSnapshotData();
		final GraphSeries				lstTrendsData[]	 			= getDataForTrendsGraph(db, cn, request, this.getServletContext(), Graph.TREND_TYPE_MILESTONE, Graph.TREND_STYLE_WORK, iMilestoneId, tsEarliestDate, tsLatestDate);
		final int 						iLength 					= lstTrendsData[0].getData().length;

		if (iLength == 0) return;

		final Date dateXAxisValues[] = getDateSequenceForTrendsGraph(tsEarliestDate, tsLatestDate);

		final Locale	locale	= Localization.getPreferredSupportedLocaleFromRequest(this.getServletContext(), request);
		// The work variant passes "" in the slot where the cost variants pass the currency symbol.
		final GraphSVGRenderer r = new GraphSVGRenderer(
			pw,
			I18nUtils.replace(
				L10n.getResourceString(locale, "801"),
				Milestone.getMilestoneInfo(db, cn, iMilestoneId).getObject(0, "Name")
			),
			I18nUtils.replace(
				L10n.getResourceString(locale, "803"),
				"",
				sdfLong.format(dateXAxisValues[0]),
				sdfLong.format(dateXAxisValues[iLength-1])
			),
			dateXAxisValues,
			lstTrendsData ,
			new LegendItem[]{
				new LegendItem(L10n.getResourceString(locale, "804"), 0                                                       , 101, 23),
				new LegendItem(L10n.getResourceString(locale, "805"), L10n.getResourceInteger(locale, "809").intValue(), 101,  3),
				new LegendItem(L10n.getResourceString(locale, "806"), L10n.getResourceInteger(locale, "810").intValue(), 101,  4),
				new LegendItem(L10n.getResourceString(locale, "807"), L10n.getResourceInteger(locale, "811").intValue(), 101,  2),
				new LegendItem(L10n.getResourceString(locale, "808"), L10n.getResourceInteger(locale, "812").intValue(), 101,  1),
			},
			iWidth,
			iHeight,
			dateXAxisValues[0],
			dateXAxisValues[iLength - 1],
			locale,
			sdfLong,
			sdfShort
       );

		r.render();
	}

	/**
	 * Serves up an SVG file relating the cost over time for a particular project plan.
	 */
	private final void serveProjectPlanCostOverTime(
		final IDatabase					db,
		final Connection 				cn,
		final HttpServletRequest 		request,
		final HttpServletResponse 		response,
		final SimpleDateFormat 			sdfLong,
		final SimpleDateFormat 			sdfShort,
		final int 						iHeight,
		final int 						iWidth,
		final PrintWriter	 			pw
	) throws
		IOException,
		java.sql.SQLException,
		ApplicationException
	{
		// This only checks the arguments for null. The project plan id is parsed on the next line.
		verifyParametersForProjectPlanTrendsGraph(db, cn, request, response, sdfLong, sdfShort);

		final Integer  iProjectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
		final Timestamp tsEarliestDate = getEarliestDateOfSnapshotData(db, cn, TREND_TYPE_PROJECT, iProjectPlanId);
		final Timestamp tsLatestDate = getLatestDateOfSnapshotData();
		final GraphSeries[] lstTrendsData = getDataForTrendsGraph(db, cn, request, this.getServletContext(), Graph.TREND_TYPE_PROJECT, Graph.TREND_STYLE_COST, iProjectPlanId, tsEarliestDate, tsLatestDate);
		final int iLength = lstTrendsData[0].getData().length;

		if (iLength == 0) return;

		final Date dateXAxisValues[] = getDateSequenceForTrendsGraph(tsEarliestDate, tsLatestDate);
		final Locale locale = Localization.getPreferredSupportedLocaleFromRequest(this.getServletContext(), request);

		final GraphSVGRenderer r = new GraphSVGRenderer(
			pw,
			I18nUtils.replace(
				L10n.getResourceString(locale, "900"),
				ProjectPlan.getProjectPlanInfo(db, cn, iProjectPlanId).getObject(0, "Name")
			),
			I18nUtils.replace(
				L10n.getResourceString(locale, "902"),
				String.valueOf(Admin.getCurrencySymbol(db, cn)),
				sdfLong.format(dateXAxisValues[0]),
				sdfLong.format(dateXAxisValues[iLength-1])
			),
			dateXAxisValues,
			lstTrendsData,
			new LegendItem[]{
				new LegendItem(L10n.getResourceString(locale, "804"), 0                                                       , 101, 23),
				new LegendItem(L10n.getResourceString(locale, "805"), L10n.getResourceInteger(locale, "809").intValue(), 101,  3),
				new LegendItem(L10n.getResourceString(locale, "806"), L10n.getResourceInteger(locale, "810").intValue(), 101,  4),
				new LegendItem(L10n.getResourceString(locale, "807"), L10n.getResourceInteger(locale, "811").intValue(), 101,  2),
				new LegendItem(L10n.getResourceString(locale, "903"), L10n.getResourceInteger(locale, "812").intValue(), 101,  1),
			},
			iWidth,
			iHeight,
			dateXAxisValues[0],
			dateXAxisValues[iLength - 1],
			locale,
			sdfLong,
			sdfShort
		);

		r.render();
	}

	/**
	 * Serves up a SVG file relating the work over time for a particular project plan.
	 */
	private final void serveProjectPlanWorkOverTime(
		final IDatabase				db,
		final Connection 			cn,
		final HttpServletRequest 	request,
		final HttpServletResponse 	response,
		final SimpleDateFormat 		sdfLong,
		final SimpleDateFormat		sdfShort,
		final int 					iHeight,
		final int 					iWidth,
		final PrintWriter	 		pw
	) throws
		IOException,
		java.sql.SQLException,
		ApplicationException
	{
		verifyParametersForProjectPlanTrendsGraph(db, cn, request, response, sdfLong, sdfShort);

		final Integer 			iProjectPlanId	= ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
		final Timestamp 		tsEarliestDate	= getEarliestDateOfSnapshotData(db, cn, TREND_TYPE_PROJECT, iProjectPlanId);
		final Timestamp 		tsLatestDate	= getLatestDateOfSnapshotData();
		final GraphSeries[] 	lstTrendsData	= getDataForTrendsGraph(db, cn, request, this.getServletContext(), Graph.TREND_TYPE_PROJECT, Graph.TREND_STYLE_WORK, iProjectPlanId, tsEarliestDate, tsLatestDate);
		final int 				iLength			= lstTrendsData[0].getData().length;

		if (iLength == 0) return;

		final Date[]			dateXAxisValues	= getDateSequenceForTrendsGraph(tsEarliestDate, tsLatestDate);
		final Locale locale = Localization.getPreferredSupportedLocaleFromRequest(this.getServletContext(), request);

		final GraphSVGRenderer r = new GraphSVGRenderer(
			pw,
			I18nUtils.replace(
				L10n.getResourceString(locale, "800"),
				ProjectPlan.getProjectPlanInfo(db, cn, iProjectPlanId).getObject(0, "Name")
			),
			I18nUtils.replace(
				L10n.getResourceString(locale, "803"),
				"",
				sdfLong.format(dateXAxisValues[0]),
				sdfLong.format(dateXAxisValues[iLength-1])
			),
			dateXAxisValues,
			lstTrendsData,
			new LegendItem[]{
				new LegendItem(L10n.getResourceString(locale, "804"), 0                                                       , 101, 23),
				new LegendItem(L10n.getResourceString(locale, "805"), L10n.getResourceInteger(locale, "809").intValue(), 101,  3),
				new LegendItem(L10n.getResourceString(locale, "806"), L10n.getResourceInteger(locale, "810").intValue(), 101,  4),
				new LegendItem(L10n.getResourceString(locale, "807"), L10n.getResourceInteger(locale, "811").intValue(), 101,  2),
				new LegendItem(L10n.getResourceString(locale, "808"), L10n.getResourceInteger(locale, "812").intValue(), 101,  1),
			},
			iWidth,
			iHeight,
			dateXAxisValues[0],
			dateXAxisValues[iLength - 1],
			locale,
			sdfLong,
			sdfShort
       );

		r.render();
	}

	/**
	 * Returns a sequence of 'Date's for the x-axis of a trends graph. This value can be an empty array and so this
	 * must be checked for.
	 *
	 * @param  tsEarliestDateOfTrendsGraph	the earliest date of snapshot data for a particular milestone or project plan.
	 *                                      If there is no such data, then the value of this parameter should be null.
	 * @param  tsLatestDateOfTrendsGraph	the latest date of the trends graph. This must not be null.
	 * @return                          	a sequence of consecutive days (at midnight UTC), one per day between the
	 *                                      earliest and the latest date, starting one day before the earliest date.
	 *                                      An empty array if tsEarliestDateOfTrendsGraph is null.
	 */
	public static Date[] getDateSequenceForTrendsGraph(
		final Timestamp	tsEarliestDateOfTrendsGraph,
		final Timestamp	tsLatestDateOfTrendsGraph
	) {
		// The latest date is required even when there is no earliest date, so a null here throws
		// before the empty-array case.
		if (tsLatestDateOfTrendsGraph == null) {
			throw new java.lang.NullPointerException("tsLatestDateOfTrendsGraph must not be null");
		}

		// No snapshot data gives an empty axis. Callers must check the length before indexing it.
		if (tsEarliestDateOfTrendsGraph == null) {
			return new Date[0];
		}

		// Both MJDs are taken at midnight UTC of their day, so they are whole numbers.
		final double dMjdFirstDayOfSnapshotData = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsEarliestDateOfTrendsGraph);
		final double dMjdLastDayOfSnapshotData  = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsLatestDateOfTrendsGraph  );
		assert(dMjdLastDayOfSnapshotData >= dMjdFirstDayOfSnapshotData);

		// We return dates created with the time set to midnight UTC and we also pad out the start date of the graph
		// by one day so that things don't touch the edge.
		final int iLength = ((int) dMjdLastDayOfSnapshotData - (int) dMjdFirstDayOfSnapshotData) + 1;
		final Date dateXAxisValues[] = new Date[iLength];

		// The calendar keeps the time of day of tsEarliestDateOfTrendsGraph and is stepped back
		// one day before the loop. Each DATE step then moves it forward by one calendar day in
		// UTC.
		final GregorianCalendar NewUTCGregorianCalendarTemp = DateUtils.getNewUTCGregorianCalendar(tsEarliestDateOfTrendsGraph);
		NewUTCGregorianCalendarTemp.add(GregorianCalendar.DATE, -1);
		for (int i = 0; i < iLength; i++) {
			// getTime() returns a new Date each time, so later add() calls do not alter entries
			// already stored.
			dateXAxisValues[i] = NewUTCGregorianCalendarTemp.getTime();
			NewUTCGregorianCalendarTemp.add(GregorianCalendar.DATE, 1);
		}

		return dateXAxisValues;
	}

	/**
	 * Gets the earliest date of snapshot data. This value can be null for a new project plan or milestone for which
	 * no snapshot data has been collected.
	 *
	 * @param  db		 			the Trax IDatabase object to use for data access
	 * @param  cn		 			the JDBC Connection object to use for data access (this should be taken from db)
	 * @param  iTrendType			determines the type of trend being calculated. This must be either
	 *                               TREND_TYPE_PROJECT or TREND_TYPE_MILESTONE.
	 * @param  iItemId   			depending on the value of iTrendType this can be either a project plan id or a milestone id.
	 * @return          			the date that should be used as the start of the trends graph, if this is null then no
	 *                               date is being used for the graph.
	 * @exception java.sql.SQLException if there is an error executing an SQL statement
	 * @exception ApplicationException if there is an error executing an SQL statement
	 */
	public static Timestamp getEarliestDateOfSnapshotData(
		final IDatabase db,
		final Connection cn,
		final int iTrendType,
		final Integer iItemId
	) throws java.sql.SQLException, ApplicationException {
		if ((db == null) || (cn == null)) throw new java.lang.NullPointerException("db and/or cn must not be null");
		if ((iTrendType != TREND_TYPE_PROJECT) && (iTrendType != TREND_TYPE_MILESTONE)) {	throw new IllegalArgumentException("iTrendType must be either TREND_TYPE_PROJECT or TREND_TYPE_MILESTONE"); }
		if (iItemId == null) throw new java.lang.NullPointerException("iItemId must not be null");

		// MIN over no matching rows yields SQL NULL, so this returns null for an item without
		// snapshots. That null makes the callers draw nothing.
		return (Timestamp) Utils.getRecordItem(
			db,
			cn,
			((iTrendType == TREND_TYPE_PROJECT) ? (SQL_GET_EARLIEST_SNAPSHOT_DATA_FOR_PROJECT) : (SQL_GET_EARLIEST_SNAPSHOT_DATA_FOR_MILESTONE)),
			new Object[] {iItemId},
			"EarliestDayDateTime"
		);
	}

	/**
	 * Gets the latest date that we are going to use to bound the graph's right hand edge on the x-axis. We use
	 * the start of the current day.
	 *
	 * @return      				the date that we're going to use for the right hand bound of the graph. The time on this
	 * will be set to midnight UTC so that the graph is rendered until the most recent midnight.
	 */
	public static Timestamp getLatestDateOfSnapshotData() {
		// This is the start of the current UTC day, so the graph always ends at the most recent
		// midnight.
		return DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendarWithClearedTime());
	}

	/**
	 * Returns the data series that make up a specified trend graph.
	 *
	 * @param  db          			the Trax IDatabase object to use for data access
	 * @param  cn          			the JDBC Connection object to use for data access (this should be taken from db)
	 * @param  request     			the servlet request that specifies some of the data to render
	 * @param  context     			the current servlet context
	 * @param  iTrendType  			one of TREND_TYPE_PROJECT or TREND_TYPE_MILESTONE which determines the type of
	 *                                data being rendered (i.e. project or milestone data).
	 * @param  iTrendStyle 			one of TREND_STYLE_WORK or TREND_STYLE_COST which indicates the style of the
	 *								data being rendered (i.e. work data or cost data).
	 * @param  iItemId     			the project plan or milestone id of the item for which we're rendering a graph.
	 *                                Whether it is project or milestone is indicated by the value of iTrendType
	 * @param	tsEarliestDate		the earliest date of snapshot data on which the graph is based.
	 * @param	tsLatestDate		the latest date of snapshot data on which the graph is based.
	 * @return              	 	a set of 'GraphSeries' objects which represent the different curves, bars etc. that
	 *                               make up the final graph.
	 * @exception  java.sql.SQLException if there is an error executing an SQL statement
	 * @exception  ApplicationException if there is an error executing an SQL statement
	 */
	public static GraphSeries[] getDataForTrendsGraph(
		final IDatabase db,
		final Connection cn,
		final HttpServletRequest request,
		final ServletContext context,
		final int iTrendType,
		final int iTrendStyle,
		final Integer iItemId,
		final Timestamp tsEarliestDate,
		final Timestamp tsLatestDate
	)	throws
		java.sql.SQLException,
		ApplicationException
	{
		verifyParameterValuesForGetDataForTrendsGraph(db, cn, request, iTrendType, iTrendStyle, iItemId);
		// Validation runs before the null check, so bad arguments fail even when no snapshot data
		// exists. With no data, five zero-length series are returned.
		if (tsEarliestDate == null) return getEmptyGraphSeriesForTrendsGraph();

		// Currency values are decoded at two decimal places only when the "CurrencyAccuracy"
		// global property is exactly "2".
		boolean blnCurrencyAccuracyAt2dp = GlobalProperty.getGlobalPropertyCached(db, cn, "CurrencyAccuracy").equals("2");
		// The baseline is looked up once for the chosen baseline date. The same value is then
		// copied into every slot that has a snapshot row.
		final double dWorkBaseline = getWorkBaselineForTrendsGraph(db, cn, iTrendType, iTrendStyle, iItemId, getBaselineDateForTrendsGraph(db,cn,request,context,iTrendType),blnCurrencyAccuracyAt2dp);

		final QueryProcedure	qrySnapshotData		= getApproriateQueryProcedureForTrendsGraph(iTrendType);
		final double 			dMjdFirstDayOfSnapshotData 	= Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsEarliestDate);
		final double 			dMjdLastDayOfSnapshotData  	= Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsLatestDate  );
		assert(dMjdLastDayOfSnapshotData >= dMjdFirstDayOfSnapshotData);

		// We add 1 so that both the earliest and the latest day are included.
 		final int iLength = ((int) (dMjdLastDayOfSnapshotData - dMjdFirstDayOfSnapshotData)) + 1;
		// Java zero-fills these arrays, so any day without a snapshot row plots as 0 in every
		// series, including the baseline.
		final double dataBaseline					[] = new double[iLength];
		final double dataTotalSeries				[] = new double[iLength];
		final double dataWorkDone					[] = new double[iLength];
		final double dataWorkRemaining				[] = new double[iLength];
		final double dataWorkPlanned				[] = new double[iLength];

		// First we need to query the table containing snapshot data for the supplied project or milestone
		final double dHoursPerDay = Double.parseDouble(GlobalProperty.getGlobalPropertyCached(db, cn, "HoursPerDay"));
		// Example: HoursPerDay "7.5" gives 27000 seconds per working day.
		final double dSecondsPerDay = dHoursPerDay * 60.0 * 60.0;
		// The finally block closes the query even when reading a row throws.
		try {
			// Project snapshots are filtered with "DayDateTime < ?", so today's row is excluded.
			// Milestone snapshots use "<=", so today's row is included. In both cases the bound is
			// the start of the current UTC day.
			db.execute(cn, qrySnapshotData, new Object[] {iItemId, DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendarWithClearedTime())});
			final ResultSetRowWalker sc = qrySnapshotData.getResultSetRowWalker(db);
			while(sc.next()) {
				// The slot is the snapshot's day minus the first snapshot day. For example, a
				// first day of MJD 60000 and a row on MJD 60003 give slot 3. Rows come back in
				// ascending DayDateTime order, but the slot does not depend on that order.
				final int iIndex = (int) (Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC( (Timestamp) sc.getObject("DayDateTime")) - dMjdFirstDayOfSnapshotData);

				assert(iTrendStyle == TREND_STYLE_WORK || iTrendStyle == TREND_STYLE_COST);
				if (iTrendStyle == TREND_STYLE_WORK) {
					// The work columns must come back as Long. Any other type throws
					// ClassCastException here.
					final double dWorkPlanned				= ((Long) sc.getObject("WorkPlanned"  )).doubleValue();
					final double dWorkRemaining				= ((Long) sc.getObject("WorkRemaining")).doubleValue();
					final double dWorkDone					= ((Long) sc.getObject("WorkDone"     )).doubleValue();
					// The total series is the work done plus the work remaining on that day, not
					// the planned value.
					final double dTotalSeries				= dWorkDone + dWorkRemaining;

					// Work values are stored in seconds and shown in working days. For example,
					// with HoursPerDay = 8 a day holds 28800 seconds, so 57600 seconds plot as
					// 2.0.
					dataWorkPlanned		[iIndex] = dWorkPlanned	/ dSecondsPerDay;
					dataTotalSeries		[iIndex] = dTotalSeries	/ dSecondsPerDay;
					dataWorkDone		[iIndex] = dWorkDone		/ dSecondsPerDay;
					dataWorkRemaining	[iIndex] = dWorkRemaining / dSecondsPerDay;
					dataBaseline		[iIndex] = dWorkBaseline	/ dSecondsPerDay;
				}
				else {
					// The cost columns are long-encoded currency values, decoded with the system's
					// currency accuracy. Unlike work values, they are not divided by hours per
					// day.
					final double dWorkPlanned				= XMLGeneratorUtils.getCurrencyFromLongRepresentation(((Long) sc.getObject("WorkPlannedCost"  )), blnCurrencyAccuracyAt2dp);
					final double dWorkDone					= XMLGeneratorUtils.getCurrencyFromLongRepresentation(((Long) sc.getObject("WorkDoneCost"     )), blnCurrencyAccuracyAt2dp);
					final double dWorkRemaining				= XMLGeneratorUtils.getCurrencyFromLongRepresentation(((Long) sc.getObject("WorkRemainingCost")), blnCurrencyAccuracyAt2dp);
					final double dTotalSeries				= dWorkDone + dWorkRemaining;

					dataWorkPlanned		[iIndex] = dWorkPlanned;
					dataTotalSeries		[iIndex] = dTotalSeries;
					dataWorkDone		[iIndex] = dWorkDone;
					dataWorkRemaining	[iIndex] = dWorkRemaining;
					dataBaseline		[iIndex] = dWorkBaseline;
				}
			}
		}
		finally {
			// This close runs on both normal and exceptional exit.
			qrySnapshotData.close();
		}

		// The series order (baseline, planned, total, remaining, done) and their trailing numbers
		// 23, 3, 4, 2, 1 must stay in step with the LegendItem arrays built by the serve methods.
		return
			new GraphSeries[] {
					new GraphSeries(dataBaseline    , 103, 23),
					new GraphSeries(dataWorkPlanned , 103,  3),
					new GraphSeries(dataTotalSeries , 103,  4),
					new GraphSeries(dataWorkRemaining, 103,  2),
					new GraphSeries(dataWorkDone    , 103,  1),
			};
	}

	/**
	 * Gets the baseline date for a trends graph based on the supplied request parameters and user properties.
	 * @param  db		 					the Trax IDatabase object to use for data access
	 * @param  cn		 					the JDBC Connection object to use for data access (this should be taken from db)
	 * @param  request     				the servlet request that holds the set of parameters that determine the baseline data to display
	 * @param  context     				the current servlet context
	 * @param  iTrendType  				one of TREND_TYPE_PROJECT or TREND_TYPE_MILESTONE which determines the type of trend graph.
	 * @return              			returns the baseline date that for the graph. This means what baseline data to graph.
	 * @exception java.sql.SQLException if there is an error executing an SQL statement
	 * @exception ApplicationException if there is an error executing an SQL statement
	 */
	private static Timestamp getBaselineDateForTrendsGraph(final IDatabase db, final Connection cn, final HttpServletRequest request, final ServletContext context, final int iTrendType) throws java.sql.SQLException, ApplicationException {
		if ((db == null) || (cn == null)) throw new java.lang.NullPointerException("db and/or cn must not be null");
		if (request      == null) { throw new java.lang.NullPointerException("request must not be null"); }
		if ((iTrendType != TREND_TYPE_PROJECT) && (iTrendType != TREND_TYPE_MILESTONE)) { throw new IllegalArgumentException("iTrendType must be either TREND_TYPE_PROJECT or TREND_TYPE_MILESTONE"); }

		// The baseline date depends on the trend type: project graphs use the ProjectF.xml
		// location and milestone graphs use the MilestoneF.xml location.
		final Timestamp tsBaselineDate = (iTrendType == TREND_TYPE_PROJECT) ?
			(XMLGeneratorUtils.getBaselineDate(db, cn, request, context, URIs.getLocation(request, "/Projects/ProjectF.xml")))  :
			(XMLGeneratorUtils.getBaselineDate(db, cn, request, context, URIs.getLocation(request, "/Milestones/MilestoneF.xml")));

		// A null baseline date is caught only when assertions are enabled. Otherwise
		// getWorkBaselineForTrendsGraph rejects it with a NullPointerException.
		assert(tsBaselineDate != null);
		return tsBaselineDate;
	}

	/**
	 * Returns the appropriate query procedure for obtaining the trends graphs data points
	 * @param iTrendType						 determines the type of trend graph to get the query for
	 * @return returns the query that should be used for the graph
	 */
	private static QueryProcedure getApproriateQueryProcedureForTrendsGraph(final int iTrendType) {
		final QueryProcedure qrySnapshotData;
		// Any trend type other than project or milestone throws, so a null query is never
		// returned.
		switch (iTrendType) {
			case TREND_TYPE_PROJECT:
				qrySnapshotData = new QueryProcedure(SQL_GET_SNAPSHOT_DATA_FOR_PROJECT, 0);
				break;
			case TREND_TYPE_MILESTONE:
				qrySnapshotData = new QueryProcedure(SQL_GET_SNAPSHOT_DATA_FOR_MILESTONE, 0);
				break;
			default: throw new IllegalArgumentException("iTrendType must be either TREND_TYPE_PROJECT or TREND_TYPE_MILESTONE");
		}
		return qrySnapshotData;
	}

	/**
	 * Gets the work baseline data that is to be used on a trends graph. If such data doesn't exist then a work baseline of 0
	 * should be returned and displayed on the graph.
	 * @param  db		 							the Trax IDatabase object to use for data access
	 * @param  cn		 							the JDBC Connection object to use for data access (this should be taken from db)
	 * @param  iTrendType 						one of TREND_TYPE_PROJECT or TREND_TYPE_MILESTONE which determines the type of trend graph.
	 * @param  iTrendStyle 						one of TREND_STYLE_WORK or TREND_STYLE_COST which indicates the style of the trend
	 *                                          to determine the value of the baseline.
	 * @param  iItemId      					the project plan or milestone id of the item for which we're rendering a graph.
	 *                                      Whether it is project or milestone is indicated by the value of iTrendType
	 * @param  tsBaselineDate 					the date of the baseline to use for computing the baseline value
	 * @param  blnCurrencyAccuracyAt2dp			whether currency values are held to two decimal places
	 * @return              					the baseline work in seconds (or the baseline cost), or 0 if there is no baseline data.
	 * @exception java.sql.SQLException 		if there is an error executing an SQL statement
	 * @exception ApplicationException 		if there is an error executing an SQL statement
	 */
	private static double getWorkBaselineForTrendsGraph(
		final IDatabase db,
		final Connection cn,
		final int iTrendType,
		final int iTrendStyle,
		final Integer iItemId,
		final Timestamp tsBaselineDate,
		final boolean blnCurrencyAccuracyAt2dp
	) throws ApplicationException, java.sql.SQLException {
		if ((db == null) || (cn == null)) throw new java.lang.NullPointerException("db and/or cn must not be null.");
		if (iTrendType  != TREND_TYPE_MILESTONE && iTrendType != TREND_TYPE_PROJECT) { throw new IllegalArgumentException("iTrendType must be either Graph.TREND_TYPE_MILESTONE or Graph.TREND_TYPE_PROJECT"); }
		if (iTrendStyle != TREND_STYLE_WORK && iTrendStyle != TREND_STYLE_COST) { throw new IllegalArgumentException("iTrendStyle must be either Graph.TREND_STYLE_WORK or Graph.TREND_STYLE_COST"); }
		if (iItemId == null) throw new java.lang.NullPointerException("iItemId must not be null");
		if (tsBaselineDate == null) throw new java.lang.NullPointerException("tsBaselineDate must not be null");

		final InMemoryResultSet tblResult = Utils.getInMemoryResultSet(
			db,
			cn,
			iTrendType == TREND_TYPE_PROJECT ? SQL_GET_WORK_BASELINE_FOR_PROJECT : SQL_GET_WORK_BASELINE_FOR_MILESTONE,
			new Object[]{iItemId,tsBaselineDate},
			false
		);

		if (iTrendStyle == TREND_STYLE_WORK) {
			// A baseline is used only when exactly one snapshot row exists for that item and date.
			// No row, several rows, or a null column all give 0.0.
			final Long lWorkBaseline = (tblResult.getCountRows() == 1)?((Long) tblResult.getObject(0,"WorkPlanned")):(null);
			return lWorkBaseline==(null)?(0.0):((double) lWorkBaseline);
		}
		else {
			final Long lWorkBaselineCost = (tblResult.getCountRows() == 1)?((Long) tblResult.getObject(0,"WorkPlannedCost")):(null);
			// Cost baselines go through the same long-to-currency conversion as the cost series,
			// so both use the same scale.
			return lWorkBaselineCost==(null)?0.0:XMLGeneratorUtils.getCurrencyFromLongRepresentation(lWorkBaselineCost, blnCurrencyAccuracyAt2dp);
		}
	}

	/**
	 * Returns a set of empty 'GraphSeries' objects which represent the different curves, bars etc. that
	 * make up the final graph.
	 * @return              a set of empty 'GraphSeries' objects (i.e. no values)
	 */
	private static GraphSeries[] getEmptyGraphSeriesForTrendsGraph() {
		// Every series has zero length. Callers test the length of element 0 and return before
		// rendering, so nothing is written to the page.
		return new GraphSeries[] {
					new GraphSeries(new double[0], 103, 23),
					new GraphSeries(new double[0], 103,  3),
					new GraphSeries(new double[0], 103,  4),
					new GraphSeries(new double[0], 103,  2),
					new GraphSeries(new double[0], 103,  1),
			};
	}

	/**
	 * Serves up a graph showing the actual allocation vs the allocation for a particular project plan on a day-by-day
	 * basis over the date range selected in the request.
	 *
	 * @param  db          			the Trax IDatabase object to use for data access
	 * @param  cn          			the JDBC Connection object to use for data access (this should be taken from db)
	 * @param  request     			the servlet request that specifies some of the data to render
	 * @param  response    			the servlet response that we're writing out to
	 * @param  sdfLong     			the format for viewing the date in the long style
	 * @param  sdfShort    			the format for viewing the date in the short style
	 * @param  iHeight     			the height of the graph in pixels
	 * @param  iWidth      			the width of the graph in pixels
	 * @param  pw          			a print writer where we write the XML
	 * @exception  java.io.IOException, ApplicationException, java.sql.SQLException if there is an error
	 */
	private final void serveActualVsPlannedAllocationForProjectPlan(
		final IDatabase db,
		final Connection cn,
		final HttpServletRequest request,
		final HttpServletResponse response,
		final SimpleDateFormat sdfLong,
		final SimpleDateFormat sdfShort,
		final int iHeight,
		final int iWidth,
		final PrintWriter pw
	) throws java.io.IOException, ApplicationException, java.sql.SQLException {
		if ((db == null) || (cn == null)) throw new java.lang.NullPointerException("db and/or cn must not be null.");
		if ((request == null) || (response == null)) throw new java.lang.NullPointerException("request and/or response must not be null.");
		if (sdfLong == null) throw new java.lang.NullPointerException("sdfLong  must not be null.");
		if (sdfShort == null) throw new java.lang.NullPointerException("sdfShort  must not be null.");

		// First we find out which project plan we're going to render allocations for.
		final Integer iProjectPlanId                   = verifyAndReturnProjectIdFromRequestParameter(request);
		// The date range is read from the request and tied to user properties under the
		// ProjectF.xml location.
		final com.valdalor.webapp.ketura.servlet.ValueVerifier.DateRange dateRangeFilter = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, cn, request, getServletContext(), URIs.getLocation(request, "/Projects/ProjectF.xml"));
		final Locale locale							   = Localization.getPreferredSupportedLocaleFromRequest(this.getServletContext(), request);

		// Correctly determine from dates and to dates from the information relayed back to the server. Note that the graph is in UTC.
		final Integer iUserId = getNonNullUserIdFromSelectorFilter(request);
		// Both range ends are turned into midnight-UTC MJDs so that the day count is a whole
		// number.
		final double dMjdFrom = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(dateRangeFilter.getUTCFromAsTimestamp());
		final double dMjdTo   = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(dateRangeFilter.getUTCToAsTimestamp  ());
		// Both dates are at midnight UTC, so the difference is whole days. The +1 includes both
		// ends; for example, 60000 to 60006 gives 7 days.
		final int    iLength  = (int) (dMjdTo - dMjdFrom) + 1;

		final double dAllocated               [] = new double[iLength];
		final double dAllocatedOnOtherProjects[] = new double[iLength];
		final double dFree                    [] = new double[iLength];
		final Date   dateXAxisValues          [] = new Date  [iLength];
		// Work done is looked up with the application-time bounds of the range, while allocations
		// and x-axis dates use the UTC bounds. It is returned in hours, to match the allocation
		// bars.
		final double dActualWorkDone          [] = getActualWorkDone(db, cn, iProjectPlanId, iUserId, dateRangeFilter.getApplicationFromAsTimestamp(), dateRangeFilter.getApplicationToAsTimestamp(), iLength, WORK_DONE_IN_HOURS);

		// The allocation and availability information of the user over the whole date range.
 		final UsersInfo structUsersInfo = UsersInfo.getNewInstanceOfUsersInfoUsingDateRange(db, cn, iUserId, dateRangeFilter.getUTCFromAsTimestamp(), dateRangeFilter.getUTCToAsTimestamp());

		// The loop steps one MJD day at a time from dMjdFrom to dMjdTo inclusive. That fills
		// exactly iLength slots.
		for (double dMjd = dMjdFrom; dMjd <= dMjdTo; dMjd ++) {
			// Here we get some data about the actual allocation and the allocation for other projects on a particular day.
			final double dActualAllocation             = structUsersInfo.getAllocation             (iUserId.intValue(), dMjd, iProjectPlanId);
			// Allocation on other projects is used to split the user's day between this plan,
			// other plans and free time.
			final double dActualAllocationOtherProjects= structUsersInfo.getAllocationForOtherProjects(iUserId, dMjd, iProjectPlanId);
			final double dAvailabilityHours            = structUsersInfo.getAvailability(iUserId, dMjd).getAvailability().doubleValue();
			// Each x-axis date is midnight of the MJD day being filled.
			final Timestamp tsMidnight                 = Scheduler.getTimestampFromModifiedJulianDate(dMjd);

			// The slot is the day offset from the first day of the range, matching the indexing in
			// getActualWorkDone.
			final int iIndex        = ((int) dMjd) - ((int) dMjdFrom);
			// Allocations are divided by 3600, so they are treated as seconds and plotted as
			// hours.
			dAllocated              [iIndex] = dActualAllocation              / 3600d;
			dAllocatedOnOtherProjects[iIndex] = dActualAllocationOtherProjects / 3600d;
			// Free time is the availability minus the allocation on this and other projects, with
			// all three converted from seconds to hours.
			dFree                   [iIndex] = ((dAvailabilityHours - (dActualAllocation + dActualAllocationOtherProjects)) / 3600d);
			// Free time is expected never to go negative. This is checked only when assertions are
			// enabled.
			assert(dFree[iIndex] >= 0);
			dateXAxisValues         [iIndex] = tsMidnight;
		}

		// The allocation series use 100, the work done series uses 102, and the trailing numbers
		// match the LegendItem entries below in the same order.
		final GraphSeries lstFutureData[] = {
				new GraphSeries(dAllocated               , 100,  3),
				new GraphSeries(dAllocatedOnOtherProjects, 100, 22),
				new GraphSeries(dFree                    , 100, 25),
				new GraphSeries(dActualWorkDone          , 102,  1),
		};

		// The plan name is cast to String. The subtitle carries the user's name and the UTC bounds
		// of the range.
		final GraphSVGRenderer r = new GraphSVGRenderer(
			pw,
			I18nUtils.replace(
				L10n.getResourceString(locale, "700"),
				(String) ProjectPlan.getProjectPlanInfo(db, cn, iProjectPlanId).getObject(0, "Name")
			),
			I18nUtils.replace(
				L10n.getResourceString(locale, "701"),
				User.getUserName(db, cn, iUserId),
				sdfLong.format(dateRangeFilter.getUTCFromAsTimestamp()),
				sdfLong.format(dateRangeFilter.getUTCToAsTimestamp  ())
			),
			dateXAxisValues,
			lstFutureData,
			new LegendItem[]{
				new LegendItem(L10n.getResourceString(locale, "702"), 0                                                       , 100, 03),
				new LegendItem(L10n.getResourceString(locale, "703"), L10n.getResourceInteger(locale, "706").intValue(), 100, 22),
				new LegendItem(L10n.getResourceString(locale, "704"), L10n.getResourceInteger(locale, "707").intValue(), 100, 25),
				new LegendItem(L10n.getResourceString(locale, "705"), L10n.getResourceInteger(locale, "708").intValue(), 102, 01),
			},
			iWidth,
			iHeight,
			dateXAxisValues[0],
			dateXAxisValues[iLength - 1],
			locale,
			sdfLong,
			sdfShort
		);

		// Render output goes to pw, which doRequest chose as either the response writer or the PNG
		// buffer.
		r.render();
	}

	/**
	 * Just a convenience function to verify a user id parameter.
	 * @param  request                  a request parameter with a key of "ktFilterUserId" and value
	 *                                      containing a user id
	 * @return                          the user id corresponding to the supplied request parameter or user property
	 * @exception java.sql.SQLException if a JDBC error occurs
	 * @exception ApplicationException if a database or other error occurs while processing the request
	 */
	public static Integer getNonNullUserIdFromSelectorFilter(final HttpServletRequest request) throws ApplicationException, java.sql.SQLException {
		if (request == null) throw new java.lang.NullPointerException("request must not be null.");
		// The user id comes from the "ktFilterUserId" parameter or, failing that, the user
		// property stored under the ProjectF.xml location.
		return ValueVerifier.parseParameterOrUserPropertyValueAsIntegerObjectId(request, "ktFilterUserId", true, URIs.getLocation(request, "/Projects/ProjectF.xml"));
	}

	/**
	 * Verifies and returns the non null project plan id from the "ProjectPlanId" request parameter of a servlet request.
	 * @param  request a request parameter with a key of "ProjectPlanId" and value containing a number
	 * @return         the project plan id parsed from the request object
	 * @exception java.sql.SQLException if a JDBC error occurs
	 * @exception ApplicationException if a database or other error occurs while processing the request
	 */
	public static Integer verifyAndReturnProjectIdFromRequestParameter(final HttpServletRequest request) throws ApplicationException, java.sql.SQLException {
		return ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
	}

	/**
	 * Gets the actual work done on a day-by-day basis for a particular project plan.
	 * @param  db                   the Trax IDatabase object to use for data access
	 * @param  cn                   the JDBC Connection object to use for data access (this should be taken from db)
	 * @param  iProjectPlanId       the project plan in question
	 * @param  iUserId              the user in question
	 * @param  tsFromDate           the date from which to start calculating work done
	 * @param  tsToDate             the inclusive to date up to which we calculate work done
	 * @param  iLength              The length of the returned array, one element per application day.
	 * @param  blnWorkDoneInSeconds A boolean flag which indicates whether the work will be held in hours or seconds.
	 * @return                      and array of length iLength containing the work done for a particular project plan
	 *                                  on a day-by-day basis starting with the first application day in tsFromDate.
	 * @exception  java.sql.SQLException if a JDBC error occurs
	 * @exception  ApplicationException if a database or other error occurs
	 */
	public static double[] getActualWorkDone(
		final IDatabase        db,
		final Connection       cn,
		final Integer          iProjectPlanId,
		final Integer          iUserId,
		final Timestamp        tsFromDate,
		final Timestamp        tsToDate,
		final int              iLength,
		final boolean          blnWorkDoneInSeconds
	)	throws java.sql.SQLException, ApplicationException {
		if ((db == null) || (cn == null)) throw new java.lang.NullPointerException("db and/or cn must not be null.");
		if (iProjectPlanId   == null) throw new java.lang.NullPointerException("iProjectPlanId  must not be null.");
		if (iUserId          == null) throw new java.lang.NullPointerException("iUserId  must not be null.");
		if (tsFromDate       == null) throw new java.lang.NullPointerException("tsFromDate  must not be null.");
		if (tsToDate         == null) throw new java.lang.NullPointerException("tsToDate  must not be null.");

		// The offset shifts each UTC start MJD into application time before the SQL truncates it
		// to a whole day number.
		final Double dApplicationToUTCMJDOffset = Utils.getApplicationToUTCMJDOffset();
		// The from MJD is the whole application day number of tsFromDate, the day number the SQL
		// derives for rows of that day. tsFromDate is an application midnight, so the sum is a
		// whole number give or take rounding error or an hour of daylight saving; it is rounded.
		final double dMjdFromAsInt = Math.round(new JulianDay(tsFromDate.getTime()).getMJD() + dApplicationToUTCMJDOffset.doubleValue());
		final double dWorkDone[] = new double[iLength];
		final QueryProcedure qry = new QueryProcedure(SQL_GET_WORK_DONE_FOR_ALLOCATION_CHART, 0);

		try {
			// The parameter order must match the placeholders in
			// SQL_GET_WORK_DONE_FOR_ALLOCATION_CHART: the MJD offset (inside the CAST), the
			// project plan id (in the join), from date, to date, then user id. Alternative project
			// plans are excluded by the join itself.
			db.execute(cn, qry, new Object[]{dApplicationToUTCMJDOffset, iProjectPlanId, tsFromDate, tsToDate, iUserId});
			final ResultSetRowWalker sc = qry.getResultSetRowWalker(db);
			while (sc.next()) {
				final Number numApplicationStartDateTimeMJD = (Number) sc.getObject("ApplicationStartDateTimeMJD");
				// A null day number is read as 0.
				final double dApplicationStartDateTimeMJD   = numApplicationStartDateTimeMJD == null ? 0d : numApplicationStartDateTimeMJD.doubleValue();
				final Number numWorkDone = (Number) sc.getObject("WorkDone");
				// WorkDone is a SUM over rows with a non-null Duration inside a GROUP BY, so each
				// group is expected to have a value.
				assert(numWorkDone != null) : "The SQL should guarantee that WorkDone will never be null";
				final double dWorkDoneSinceLastRecord = numWorkDone.doubleValue();

				// Each row's application day number is turned into an array slot relative to the
				// from date. For example, a from MJD of 60000.0 and a row day of 60002 give slot
				// 2. Days without work entries stay 0.
				final int iIndex = (int) (dApplicationStartDateTimeMJD - dMjdFromAsInt);
				// These asserts hold the slot inside 0..iLength-1. They only run when assertions
				// are enabled; otherwise an out-of-range day throws ArrayIndexOutOfBoundsException
				// on the next line.
				assert ((int) (dApplicationStartDateTimeMJD - dMjdFromAsInt) >= 0);
				assert ((int) (dApplicationStartDateTimeMJD - dMjdFromAsInt) < iLength);
				assert ((int) (dApplicationStartDateTimeMJD - dMjdFromAsInt) == iIndex);

 				// The work done is stored in seconds; it is converted to hours unless seconds were requested.
 				if (blnWorkDoneInSeconds) dWorkDone[iIndex] = dWorkDoneSinceLastRecord;
 				else                      dWorkDone[iIndex] = (dWorkDoneSinceLastRecord)/3600d;
			}
		}
		finally {
			qry.close();
		}

		// The array always has iLength slots, and days without work stay 0.
		return dWorkDone;
	}

	/**
	 * Verifies that all servlet request parameters and other values are valid
	 *
	 * @param  db			the Trax IDatabase object to use for data access
	 * @param  cn			the JDBC Connection object to use for data access (this should be taken from db)
	 * @param  request		the servlet request that contains the required parameters for filtering
	 * @param  response		for returning the generated response
	 * @param  sdfLong		the long date format
	 * @param  sdfShort		the short date format
	 */
	private void verifyParametersForMilestoneTrendsGraph(
		final IDatabase db,
		final Connection cn,
		final HttpServletRequest request,
		final HttpServletResponse response,
		final SimpleDateFormat sdfLong,
		final SimpleDateFormat sdfShort
	) {
		// This method and verifyParametersForProjectPlanTrendsGraph only check for null and do not
		// look at request parameter values.
		if ((db == null) || (cn == null)) throw new java.lang.NullPointerException("db and/or cn must not be null");
		if ((request == null) || (response == null)) throw new java.lang.NullPointerException("request  and/or response must not be null");
		if (sdfLong == null) throw new java.lang.NullPointerException("sdfLong  must not be null");
		if (sdfShort == null) throw new java.lang.NullPointerException("sdfShort  must not be null");
	}

	/**
	 * Verifies that all servlet request parameters and other values are valid
	 *
	 * @param  db			the Trax IDatabase object to use for data access
	 * @param  cn			the JDBC Connection object to use for data access (this should be taken from db)
	 * @param  request		the servlet request that contains the required parameters for filtering
	 * @param  response		for returning the generated response
	 * @param  sdfLong		the long date format
	 * @param  sdfShort		the short date format
	 */
	private void verifyParametersForProjectPlanTrendsGraph(
		final IDatabase db,
		final Connection cn,
		final HttpServletRequest request,
		final HttpServletResponse response,
		final SimpleDateFormat sdfLong,
		final SimpleDateFormat sdfShort
	) {
		if ((db == null) || (cn == null)) throw new java.lang.NullPointerException("db and/or cn must not be null");
		if ((request == null) || (response == null)) throw new java.lang.NullPointerException("request  and/or response must not be null");
		if (sdfLong == null) throw new java.lang.NullPointerException("sdfLong  must not be null");
		if (sdfShort == null) throw new java.lang.NullPointerException("sdfShort  must not be null");
	}

	/**
	 * Verifies that the parameters that have been passed to getDataForTrendsGraph have valid values.
	 * @param db					the Trax IDatabase object to use for data access
	 * @param cn					the JDBC Connection object to use for data access (this should be taken from db)
	 * @param request     			the servlet request that specifies some of the data to render
	 * @param iTrendType  			one of TREND_TYPE_PROJECT or TREND_TYPE_MILESTONE which determines the type of
	 *                                data being rendered (i.e. project or milestone data).
	 * @param iTrendStyle 			one of TREND_STYLE_WORK or TREND_STYLE_COST which indicates the style of the
	 *									data being rendered (i.e. work data or cost data).
	 * @param iItemId     			the project plan or milestone id of the item for which we're rendering a graph.
	 *                                Whether it is project or milestone is indicated by the value of iTrendType
	 */
	private static void verifyParameterValuesForGetDataForTrendsGraph(
		final IDatabase db,
		final Connection cn,
		final HttpServletRequest request,
		final int iTrendType,
		final int iTrendStyle,
		final Integer iItemId
	){
		if ((db == null) || (cn == null)) throw new java.lang.NullPointerException("db and/or cn must not be null");
		if (request      == null) { throw new java.lang.NullPointerException("request must not be null"); }
		if ((iTrendType  != TREND_TYPE_PROJECT) && (iTrendType  != TREND_TYPE_MILESTONE)) { throw new IllegalArgumentException("iTrendType must be either TREND_TYPE_PROJECT or TREND_TYPE_MILESTONE"); }
		// The work and cost styles are the only accepted values. This check runs before any
		// database access.
		if ((iTrendStyle != TREND_STYLE_WORK) && (iTrendStyle != TREND_STYLE_COST)) { throw new IllegalArgumentException("iTrendStyle must be either TREND_STYLE_PROJECT or TREND_STYLE_MILESTONE"); }
		if (iItemId      == null) throw new java.lang.NullPointerException("iItemId must not be null");
	}
}
