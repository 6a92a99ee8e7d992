package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.milestone.CompareMilestonesFR;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Generates the recordset of milestones that have been chosen for comparison.
 */
public class MilestonesForComparison implements IXMLSAXRecordsetGenerator {
	private static final PermissionBase[] m_aiRequiredPermissions = {
		Permission.PERMISSION_VIEW_MILESTONES
	};

    /**
     * These aliases are package-visible because the formatter looks up row values by these names.
     * Renaming one changes both the SQL and the lookup.
     */
    static final String COLNAME_MILESTONE_ID = "MilestoneId";
    static final String COLNAME_MILESTONE_NAME = "MilestoneName";
    static final String COLNAME_DESIRED_COMPLETION_DATE_TIME = "DesiredCompletion";

    /**
     * The IN list is finished at run time with one placeholder per requested milestone id,
     * followed by part 2.
     */
    private static final String SQL_GET_MILESTONES_DETAILS_PART_1_OF_2 =
        "SELECT" +
        "\ttblMilestones.MilestoneId AS " + COLNAME_MILESTONE_ID + "," +
        "\ttblMilestones.Name AS " + COLNAME_MILESTONE_NAME + "," +
        "\ttblMilestones.DesiredCompletionDateTime AS " + COLNAME_DESIRED_COMPLETION_DATE_TIME +
        " FROM tblMilestones" +
        " WHERE tblMilestones.MilestoneId IN (";
    private static final String SQL_GET_MILESTONES_DETAILS_PART_2_OF_2 =
        ") ORDER BY MilestoneOrder ASC";


	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#getRequiredPermissions(javax.servlet.ServletContext,javax.servlet.http.HttpServletRequest,com.valdalor.xml.KtDataItem)
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest req, KtDataItem dataItem) {
		return m_aiRequiredPermissions;
	}


	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#generateSAX(com.valdalor.application.db.IDatabase, java.sql.Connection, com.valdalor.xml.KtDataItem, org.xml.sax.ContentHandler, javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int, int, boolean)
	 */
	public void generateSAX(
		IDatabase db, Connection con, KtDataItem dataItem, ContentHandler content,
		ServletContext servletContext, HttpServletRequest req, HttpServletResponse resp,
		int iStartRow, int iMaxRows, boolean bNoData
	) throws SQLException, ApplicationException, SAXException {
		if (bNoData) {
			return;
		}

		// The plan id selects which project plan the scheduler works on.
		Integer iProjectPlanId = ValueVerifier.parseParameterValueAsInteger(
			req, "ProjectPlanId", true, true, Admin.getDigitGroupingSeparator(db, con)
		);

		// prepare issue moves - i.e. what issues are planned to move to other milestones!
		HashMap mapOfIssueMoves = getMapOfIssueMoves(req);

		// When the request contains no moves, the plain schedule is used. Otherwise the schedule
		// is recalculated with issues placed in their new milestones.
		Scheduler scheduler;
		if (mapOfIssueMoves.size() > 0) {
			scheduler = SchedulerFactory.getScheduleForProjectPlan(db, con, iProjectPlanId, mapOfIssueMoves);
		} else {
			scheduler = SchedulerFactory.getScheduleForProjectPlan(db, con, iProjectPlanId);
		}
		assert scheduler != null;

		// Ids come from the Milestones parameter, each prefixed with 'M'. Because they are held in
		// a Set, duplicates collapse, so the placeholder count and the toArray() parameters always
		// agree in number and order.
		Set setMilestoneIdsToCompare = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(
			req, "Milestones", false, true, 'M'
		);

	    // iStartRow is passed through, but iMaxRows is not; the fixed -2 is used in its place.
	    XMLSAXAddData.addRecordsFromProcedure(
	        content,
	        new MilestonesForComparisonFormatter(
	            db, con, Localization.getPreferredSupportedLocaleFromRequest(servletContext, req),
	            scheduler
            ),
	        db, con,
	        new QueryProcedure(
	        	SQL_GET_MILESTONES_DETAILS_PART_1_OF_2 +
	        	DbUtils.getSQLPreparedStatementParameterPlaceholders(setMilestoneIdsToCompare.size()) +
	        	SQL_GET_MILESTONES_DETAILS_PART_2_OF_2,
	        	0
	        ),
	        setMilestoneIdsToCompare.toArray(),
	        iStartRow, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST
	    );
	}

	/**
	 * Prepares the hashmap of issue moves from the request for the purpose of calculating scheduler data for this comparison.
	 * @param req a reference to the request object.
	 * @return the hashmap of issue moves. The map keys are the issue ids, and values are the associated destination milestone. The 
	 * calling method is guaranteed that all objects are non-null.
	 */
	private HashMap<Integer, Integer> getMapOfIssueMoves(HttpServletRequest req) {
		// We have to incorporate the issue moves into the chosen Scheduler method which will calculate
		// where in the new timescale the issue will be scheduled and therefore in which milestone.
		
		// first get the moves in the shape of a hashmap whose keyvalue is the issue id, and value is an
		// array of milestone ids (where array[0] is the ORIGINAL destination and array[1] the destination after the move)
		HashMap hashmapIssueMoves = CompareMilestonesFR.getHashMapOfIssueMoves(req, "Issue_", ":");

		// transform the hashmap of issue moves to the shape expected by the scheduler: a hashmap
		// of issue ids to integer ids of milestones that the issues are to end up in after the move
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>(hashmapIssueMoves.size());
		// Each entry maps an Integer issue id to an Integer[2] of {original milestone, milestone
		// after the move}.
		for (Iterator i = hashmapIssueMoves.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();
			Integer iIssueId = (Integer) entry.getKey();

			// test that IssueId is not null
		    assert iIssueId != null;

		    // get the two milestones ids contained in the map
		    Integer iOriginalMilestone = ((Integer[]) entry.getValue())[0];
		    // Only the destination after the move is kept. The original milestone is asserted
		    // non-null but otherwise unused.
		    Integer iNewMilestone = ((Integer[]) entry.getValue())[1];
		    assert iOriginalMilestone != null && iNewMilestone != null;

		    // add this data to the new map which the method will return
		    map.put(iIssueId, iNewMilestone);
		}

		// The map is empty when the request has no Issue_ move parameters, which makes generateSAX
		// use the plain schedule.
		return map;
	}
}
