/*
 * Produces one record of work-effort figures for the milestone named by the MilestoneId request
 * parameter, written as SAX data items. generateSAX sums the work figures of the milestone's
 * issues from cached issue values. prepareItemsArray then adds baseline figures, variances,
 * percentages and issue counts. The values array it returns is paired by position with COLNAMES,
 * so both must keep the same order and length of 19 entries.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class MilestoneWorkEffortData implements IXMLSAXRecordGenerator {
    // sql
    private static final String SQL_SELECT_USER_ISSUE_TOTALS =
		"SELECT\t\t" +
			"COALESCE (qry1.WorkBaseline,0)  AS WorkBaseline , " +
			"\t\tCOALESCE (qry1.WorkPlanned,0)  AS WorkPlanned , " +
			"\t\tCOALESCE (qry1.WorkRemaining,0)   AS WorkRemaining ," +
			"\t\tCOALESCE (qry1.WorkDone,0) AS WorkDone " +
		"FROM  " +

		"(   " +
				"SELECT " +
				"\tSUM(tblCacheIssueValues.WorkPlanned) AS WorkBaseline , " +
				"\tSUM(tblCacheIssueValues.WorkPlanned)  AS WorkPlanned , " +
				"\tSUM(tblCacheIssueValues.WorkRemaining)   AS WorkRemaining ," +
				"\tSUM(tblCacheIssueValues.WorkDone) AS WorkDone" +
				"\tFROM   " +
				"\t\ttblMilestoneIssues" +
				"\t\t\tINNER JOIN tblCacheIssueValues ON" +
				"\t\t\t\ttblMilestoneIssues.IssueId = tblCacheIssueValues.IssueId" +
				" AND tblMilestoneIssues.MilestoneId = ? " +
				") AS qry1";

	// column names for milestone summary details
	private static final String[] COLNAMES = {
		"WorkBaseline",
		"WorkPlanned",
		"WorkDone",
		"WorkRemaining",
		"WorkTotal",

		"WorkTotalToWorkPlannedVariance",
		"WorkTotalToWorkPlannedVariancePercentage",

		"WorkTotalToWorkBaselineVariance",
		"WorkTotalToWorkBaselineVariancePercentage",

		"PlannedWorkRemaining",
		"PlannedWorkTotal",
		"BaselineWorkRemaining",
		"BaselineWorkTotal",
		"WorkPlannedToWorkBaselineVariance",
		"WorkPlannedToWorkBaselineVariancePercentage",
        "TotalUserPercentComplete",
        "TotalIssuesInactive",
        "TotalIssues",
        "BaselineWorkDone"
	};

    public static final String COLNAME_TOTAL_ISSUES_INACTIVE = "TotalIssuesInactive";
    public static final String COLNAME_TOTAL_ISSUES = "TotalIssues";

	// permissions required to access details for this milestone
	private static final PermissionBase[] m_aiRequiredPermissions = {
		Permission.PERMISSION_VIEW_MILESTONES
	};


	public MilestoneWorkEffortData() {
		super();
	}

	public void generateSAX(IDatabase db, Connection con, KtDataItem idNode, ContentHandler content,
							ServletContext servletContext, HttpServletRequest req, HttpServletResponse resp,
							boolean bNoData) throws SQLException, ApplicationException, SAXException {
		// With bNoData set the method returns before the parameter is parsed, so no item is
		// written and no query runs.
		if (bNoData) {
			return;
		}

		// The id is parsed with the digit grouping separator stored for the database. It then
		// serves as the SQL parameter and as the key for the baseline and issue-count lookups.
		Integer iMilestoneId = ValueVerifier.parseParameterValueAsInteger(
			req, "MilestoneId", true, true, Admin.getDigitGroupingSeparator(db, con)
		);

		// addItems pairs COLNAMES with the values array by index, so WorkBaseline takes the first
		// value, WorkPlanned the second, and so on, formatted for the request's preferred
		// supported locale.
		XMLSAXAddData.addItems(
			content, new MilestoneSummaryDataFormatter(
				db, con, Localization.getPreferredSupportedLocaleFromRequest(servletContext, req), new String[0]
			),
			COLNAMES,
			prepareItemsArray(
			    db, con, req, servletContext,
                getUserValuesForMilestone(db, con, new Object[]{ iMilestoneId }),
                iMilestoneId
            )
		);
	}

	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest req, KtDataItem dataItem) {
		return m_aiRequiredPermissions;
	}

    // -------------
    // Private stuff
    // -------------

	private InMemoryResultSet getUserValuesForMilestone(IDatabase db, Connection con, Object[] sqlParams)
		throws SQLException, ApplicationException
	{
		// The single placeholder takes sqlParams[0], the milestone id. The sums sit in a subquery
		// wrapped in COALESCE, so a milestone with no issues yields zeros rather than nulls.
		Procedure procedure = new QueryProcedure(SQL_SELECT_USER_ISSUE_TOTALS, 0);
		InMemoryResultSet imrs;
		try {
			db.execute(con, procedure, sqlParams);
			imrs = procedure.getInMemoryResultSet(db);
		} finally {
			// Closing in finally also runs when execute or reading the results throws; imrs is
			// obtained before the close and is what the method returns.
			procedure.close();
		}
		return imrs;
	}

	/**
	 * Builds the 19 values in COLNAMES order from the work totals row and from the milestone's
	 * baseline, whose date is resolved from the request and the MilestoneF.xml location.
	 */
	private Object[] prepareItemsArray(IDatabase db, Connection con,
							  HttpServletRequest req, ServletContext servletContext,
							  InMemoryResultSet imrsWorkGeneric, Integer iMilestoneId)
		throws ApplicationException, SQLException
	{
	    // baseline values
        InMemoryResultSet baselineDetails =
            com.valdalor.webapp.ketura.api.Milestone.getBaselineDetails(
                db, con,
                iMilestoneId,
                XMLGeneratorUtils.getBaselineDate(
                    db, con, req, servletContext,
                    URIs.getLocation(req, "/Milestones/MilestoneF.xml")
                )
            );

        long lWorkDoneGeneric = 0;
        long lWorkRemainingGeneric = 0;
        long lWorkPlannedGeneric = 0;
        long lWorkPlannedGenericBaseline = 0;

		if (imrsWorkGeneric.getCountRows() > 0) {
			lWorkDoneGeneric = Utils.getNumber(imrsWorkGeneric.getObject(0, "WorkDone")).longValue();
			lWorkPlannedGeneric = Utils.getNumber(imrsWorkGeneric.getObject(0, "WorkPlanned")).longValue();
			lWorkRemainingGeneric = Utils.getNumber(imrsWorkGeneric.getObject(0, "WorkRemaining")).longValue();
		}

        // Baseline figures are used only when exactly one baseline row exists; otherwise baseline
        // planned stays 0, which makes every baseline percentage below null.
        if (baselineDetails.getCountRows() == 1) {
            lWorkPlannedGenericBaseline = Utils.getNumber(baselineDetails.getObject(0, "WorkPlanned")).longValue();
        }

        // Total is work done plus work remaining, e.g. done 40 and remaining 80 give 120.
        long lWorkTotalGeneric =
            lWorkDoneGeneric +
            lWorkRemainingGeneric;

        // Variance against plan: total 120 and planned 100 give 20, and the percentage is
        // roundedPercentage(20, 100). A planned value of 0 gives null instead of a division by
        // zero.
        long lTotalVsPlannedVariance = lWorkTotalGeneric - lWorkPlannedGeneric;
        Integer iTotalVsPlannedVariancePercentage =
            lWorkPlannedGeneric == 0? null :
            Integer.valueOf(
            	XMLGeneratorUtils.roundedPercentage(
                    lTotalVsPlannedVariance, lWorkPlannedGeneric
                )
		    );

        long lTotalVsBaselineVariance = lWorkTotalGeneric - lWorkPlannedGenericBaseline;
        Integer iTotalVsBaselineVariancePercentage =
            lWorkPlannedGenericBaseline == 0? null :
            Integer.valueOf(
            	XMLGeneratorUtils.roundedPercentage(
                    lTotalVsBaselineVariance, lWorkPlannedGenericBaseline
                )
		    );

        // Planned remaining is clamped at 0: planned 100 with done 40 gives 60, but done 120 gives
        // 0 rather than -20.
        long lWorkPlannedRemainingGeneric = Math.max(0L, lWorkPlannedGeneric - lWorkDoneGeneric);
        long lWorkPlannedTotalGeneric = lWorkPlannedGeneric;
        // Boxed so that baseline done and baseline total stay null without a single baseline row,
        // while baseline remaining defaults to 0.
        Long lWorkDoneGenericBaseline = null;
        Long lWorkPlannedRemainingGenericBaseline = 0L;
        Long lWorkPlannedTotalGenericBaseline = null;
        if (baselineDetails.getCountRows() == 1) {
            // These casts require the baseline columns to come back as Long; baseline remaining is
            // clamped like planned remaining.
            lWorkDoneGenericBaseline = (Long) baselineDetails.getObject(0, "WorkDone");
            lWorkPlannedTotalGenericBaseline = (Long) baselineDetails.getObject(0, "WorkPlanned");
            assert lWorkPlannedTotalGenericBaseline != null && lWorkDoneGenericBaseline != null;
            lWorkPlannedRemainingGenericBaseline = Math.max(0L, lWorkPlannedTotalGenericBaseline - lWorkDoneGenericBaseline);
        }

        // Shift of the current plan from the baseline: planned 100 against baseline 80 gives 20,
        // with percentage roundedPercentage(20, 80), or null when the baseline is 0.
        long lWorkPlannedAndBaselineWorkPlannedVariance = lWorkPlannedGeneric - lWorkPlannedGenericBaseline;
        Integer iWorkPlannedAndBaselineWorkPlannedVariancePercentage =
            lWorkPlannedGenericBaseline == 0? null :
            Integer.valueOf(
            	XMLGeneratorUtils.roundedPercentage(
                    lWorkPlannedAndBaselineWorkPlannedVariance, lWorkPlannedGenericBaseline
                )
		    );
        // Share of the total that is done, e.g. roundedPercentage(40, 120) for done 40 of total
        // 120; null when the total is 0.
        Integer iTotalUserPercentComplete =
            lWorkTotalGeneric == 0? null :
            Integer.valueOf(
            	XMLGeneratorUtils.roundedPercentage(
                    lWorkDoneGeneric, lWorkTotalGeneric
                )
            );
        // Row 0 is read with no row-count check, so the totals query must return at least one row.
        // Both counts are read as Number and narrowed to int.
        InMemoryResultSet imrsIssueTotals =
			com.valdalor.webapp.ketura.api.Milestone.getTotalCompletedIssuesAndIssueTotalForMilestone(db, con, iMilestoneId);
        Integer iTotalIssuesClosed =
        	((Number) imrsIssueTotals.getObject(0, COLNAME_TOTAL_ISSUES_INACTIVE)).intValue();
        Integer iTotalIssues =
        	((Number) imrsIssueTotals.getObject(0, COLNAME_TOTAL_ISSUES)).intValue();


		// The order here must match COLNAMES exactly; BaselineWorkDone comes last even though it
		// is computed with the other baseline values.
		return new Object[] {
			lWorkPlannedGenericBaseline,
			lWorkPlannedGeneric,
			lWorkDoneGeneric,
			lWorkRemainingGeneric,
			lWorkTotalGeneric,
			lTotalVsPlannedVariance,
			iTotalVsPlannedVariancePercentage,
			lTotalVsBaselineVariance,
			iTotalVsBaselineVariancePercentage,
			lWorkPlannedRemainingGeneric,
			lWorkPlannedTotalGeneric,
			lWorkPlannedRemainingGenericBaseline,
			lWorkPlannedTotalGenericBaseline,
			lWorkPlannedAndBaselineWorkPlannedVariance,
			iWorkPlannedAndBaselineWorkPlannedVariancePercentage,
			iTotalUserPercentComplete,
			iTotalIssuesClosed,
			iTotalIssues,
            lWorkDoneGenericBaseline
		};
	}
}
