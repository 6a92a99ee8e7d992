/*
 * Lists the work done on each project plan by one user over a date range, as a SAX recordset with
 * a schema, and can also return the same rows as an in-memory result set to callers in this
 * package. generateSAX writes the schema and reads the date range from the request. It then loads
 * the user's project allocations into a request attribute and chooses which cost columns to hide
 * from users who may not view cost. Finally it streams the paged query rows through
 * UserActivityByProjectPlanFormatter. getRequiredPermissions chooses between the own and any work
 * journal permissions by comparing the requested user with the logged-on user.
 */
package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.scheduler.UsersInfo;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;

public class UserActivityByProjectPlan implements IXMLSAXRecordsetGenerator {
	
	
    //Constants:

	public static final PermissionBase[] PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL = new PermissionBase[] { Permission.PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL };
	/**
	 * Returned by getRequiredPermissions when the requested user differs from the logged-on user;
	 * the array above is returned when they match.
	 */
	public static final PermissionBase[] PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL = new PermissionBase[] { Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL };
	
	/**
	 * These column names are shared by the SQL text and the schema, so renaming one changes both
	 * the query's column and the schema item.
	 */
	static final String COLNAME_PROJECT_PLAN_ID = "ProjectPlanId";
	private static final String COLNAME_PROJECT_NAME = "Name";
	static final String COLNAME_WORK_DONE = "WorkDone";
    static final String COLNAME_HOURLY_COST = "HourlyCost";
    
    /**
     * Not a column of the query: it is declared in the schema and, together with HourlyCost,
     * hidden from users who may not view cost.
     */
    public static final String ITEMNAME_WORD_DONE_COST = "WorkDoneCost";
	
    private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = new String[] {COLNAME_HOURLY_COST,ITEMNAME_WORD_DONE_COST};
    
	/**
	 * The innermost query sums the user's work entry durations per task in the range (parameters 1
	 * to 3). It joins them through tasks, milestone issues and milestones to project plans that
	 * are not an alternative of another plan, and sums them per plan. UNION ALL adds a zero-work
	 * row for each plan the user is allocated to in the range (parameters 4 to 6), so allocated
	 * plans with no logged work still appear. The outer query sums both branches per plan, e.g.
	 * 3600 seconds plus the allocation row's 0 gives 3600. It joins tblUsers for user parameter 7
	 * to add HourlyCost, and orders by name then id.
	 */
	public static final String SQL_USER_ACTIVITY_BY_PROJECT_PLAN =
		"SELECT " +
		"    qryProjectPlanWork." + COLNAME_PROJECT_PLAN_ID + ", " +
		"    qryProjectPlanWork." + COLNAME_PROJECT_NAME + ", " +
		"    tblUsers." + COLNAME_HOURLY_COST + ", " +
		"    SUM(qryProjectPlanWork." + COLNAME_WORK_DONE + ") AS " + COLNAME_WORK_DONE + " " +
		"FROM ( " +
		"    SELECT " +
		"        tblProjectPlans." + COLNAME_PROJECT_PLAN_ID + ", " +
		"        tblProjectPlans." + COLNAME_PROJECT_NAME + ", " +
		"        COALESCE(SUM(qryWorkEntries.Duration),0) AS " + COLNAME_WORK_DONE + " " +
		"    FROM " +
		"    ( " +
		"        SELECT tblWorkEntries.TaskId, COALESCE(SUM(tblWorkEntries.Duration),0) AS Duration " +
		"        FROM tblWorkEntries " +
		"        WHERE tblWorkEntries.StartDateTime >= ? " +
		"        AND tblWorkEntries.StartDateTime <= ? " +
		"        AND tblWorkEntries.UserId = ? " +
		"        GROUP BY tblWorkEntries.TaskId " +
		"    ) AS qryWorkEntries " +
		"    INNER JOIN tblTasks ON tblTasks.TaskId = qryWorkEntries.TaskId " +
		"    INNER JOIN tblMilestoneIssues ON tblMilestoneIssues.IssueId = tblTasks.IssueId " +
		"    INNER JOIN tblMilestones ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId " +
		"    INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId " +
		"    AND tblProjectPlans.AlternativeForProjectPlanId IS NULL " +
		"    GROUP BY tblProjectPlans." + COLNAME_PROJECT_PLAN_ID +
		",\ttblProjectPlans." + COLNAME_PROJECT_NAME +" " +
		"    UNION ALL " +
		"    SELECT tblUserAllocations." + COLNAME_PROJECT_PLAN_ID + ", tblProjectPlans." + COLNAME_PROJECT_NAME + ", 0 AS " + COLNAME_WORK_DONE + " " +
		"    FROM tblUserAllocations " +
		"    INNER JOIN tblProjectPlans ON " +
		"    tblUserAllocations.Day >= ? " +
		"    AND tblUserAllocations.Day <= ? " +
		"    AND tblUserAllocations.UserId = ? " +
		"    AND tblProjectPlans." + COLNAME_PROJECT_PLAN_ID + " = tblUserAllocations." + COLNAME_PROJECT_PLAN_ID + " " +
		"    GROUP BY tblUserAllocations." + COLNAME_PROJECT_PLAN_ID + ", tblProjectPlans." + COLNAME_PROJECT_NAME + " " +
		") AS qryProjectPlanWork, tblUsers " +
		"WHERE tblUsers.UserId = ? " +
		"GROUP BY qryProjectPlanWork.ProjectPlanId, qryProjectPlanWork.Name, tblUsers.HourlyCost " +
		"ORDER BY qryProjectPlanWork.Name, qryProjectPlanWork.ProjectPlanId " ;
    
    /**
     * Request attribute key for the cached allocation map; prefixing the class name keeps it apart
     * from attributes set under other names.
     */
    private static final String REQUEST_ATTRIBUTE_NAME_FOR_HASHMAP_OF_PROJECT_IDS_TO_ALLOCATION_FOR_A_USER = UserActivityByProjectPlan.class.getName() + "HashMapOfProjectsToAllocationForAUser"; 	
    
    /**
     * Used as the date control suffix only when the request location is the home page.
     */
    private static final String DATE_CONTROLS_PARAMETER_SUFFIX = "UserActivityByProjectSectionOnHomePage";
    
	/** @see IXMLSAXRecordsetGenerator#getRequiredPermissions(ServletContext, HttpServletRequest, KtDataItem) */
	public PermissionBase[] getRequiredPermissions(ServletContext aobjServletContext, HttpServletRequest aobjRequest, KtDataItem aobjDataItem) throws com.valdalor.application.ApplicationException {
		// The logged-on id and the requested id are compared with equals, so two Integer objects
		// both holding 42 count as the same user.
		PermissionBase[] aobjPermissions = null;
		
		//if the user is viewing their own work journal
		if ( com.valdalor.webapp.ketura.api.User.getLoggedOnUserId(aobjRequest).equals(XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(aobjRequest, aobjDataItem)) ) {
			aobjPermissions = PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL;
		} else {
			aobjPermissions = PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL;
		}
		
		return aobjPermissions;
	}
	
	/** @see IXMLSAXRecordsetGenerator#generateSAX(IDatabase, Connection, KtDataItem, ContentHandler, ServletContext, HttpServletRequest, HttpServletResponse, int, int, boolean) */
	public void generateSAX(IDatabase aobjDatabase, Connection aobjConnection, KtDataItem aobjDataItem, ContentHandler hndSAX, ServletContext aobjServletContext, HttpServletRequest aobjRequest, HttpServletResponse aobjResponse, int aiStartRow, int aiRowCount, boolean abSkipOutput) throws SQLException, com.valdalor.application.ApplicationException, org.xml.sax.SAXException {
		
		// The schema is written before the skip check, so a skipped call still emits it.
		// HourlyCost is not in the schema, although the query returns it.
		XMLSAXAddData.startSchemaElement(hndSAX);
		XMLSAXAddData.addSchemaItem(hndSAX,COLNAME_PROJECT_PLAN_ID,FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(hndSAX,COLNAME_PROJECT_NAME,100);
		XMLSAXAddData.addSchemaItem(hndSAX,COLNAME_WORK_DONE,FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(hndSAX,ITEMNAME_WORD_DONE_COST,FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.endSchemaElement(hndSAX);
		
		 if (abSkipOutput) {
		     return;
		 }
		
	    
	    ValueVerifier.DateRange objDateRangeSearchValues = null;

	    // On the home page the date range is parsed with that page's location and suffix;
	    // everywhere else the default controls are used.
	    if (RequestUtilities.getLocation(aobjRequest).equals(URIs.getLocation(aobjRequest,"/User/HomePageF.xml"))) {
	        objDateRangeSearchValues = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(aobjDatabase,aobjConnection,aobjRequest,aobjServletContext,RequestUtilities.getLocation(aobjRequest),DATE_CONTROLS_PARAMETER_SUFFIX);
	    } else {
	        objDateRangeSearchValues = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(aobjDatabase,aobjConnection,aobjRequest,aobjServletContext);
	    }
	    
	    // This id fills all three user placeholders of the query and is the user whose allocations
	    // are looked up.
	    Integer iUserId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(aobjRequest, aobjDataItem);
	    
	    // The allocation map is loaded with the range's UTC timestamps, while the query below uses
	    // the range's application timestamps.
	    HashMap hmUserAllocationsForAUser = ensureMapOfProjectsToAllocatedTimeInSecondsForAUserExistsInRequest(aobjRequest, aobjDatabase, aobjConnection,iUserId,objDateRangeSearchValues.getUTCFromAsTimestamp(),objDateRangeSearchValues.getUTCToAsTimestamp());
	    
	    String[] asColumnsNotToBeOutput =null;
	    
	    // Users allowed to see cost hide nothing; for all others, HourlyCost and WorkDoneCost are
	    // passed to the formatter as columns not to be output.
	    if (XMLGeneratorUtils.doesUserHasPermissionToViewCost(aobjDatabase,aobjConnection,aobjRequest)) {
	        asColumnsNotToBeOutput = KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE;
	    } else {
	        asColumnsNotToBeOutput = COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;
	    }
	    
		// Parameters follow the placeholder order: from, to and user for the work branch, from, to
		// and user for the allocation branch, then user for tblUsers. aiStartRow and aiRowCount
		// select the page of rows written.
		XMLSAXAddData.addRecordsFromProcedure(hndSAX,new UserActivityByProjectPlanFormatter(aobjDatabase,aobjConnection,Localization.getPreferredSupportedLocaleFromRequest(aobjServletContext, aobjRequest),hmUserAllocationsForAUser,asColumnsNotToBeOutput),aobjDatabase,aobjConnection,new QueryProcedure(SQL_USER_ACTIVITY_BY_PROJECT_PLAN, 0), new Object[] 
                                            { 	objDateRangeSearchValues.getApplicationFromAsTimestamp(),
                                                objDateRangeSearchValues.getApplicationToAsTimestamp(),
												iUserId,
												objDateRangeSearchValues.getApplicationFromAsTimestamp(),
												objDateRangeSearchValues.getApplicationToAsTimestamp(),
												iUserId,
												iUserId,
                                            },
                                            aiStartRow,
                                            aiRowCount);
	}
	
    /**
     * Runs the same query with the given timestamps and returns every row in memory, without
     * paging, formatting or cost hiding.
     */
    static InMemoryResultSet getResultSetOfUserActivityByProjectPlan(IDatabase database, Connection connection, Integer userId, Timestamp fromTimestamp, Timestamp toTimestamp) throws SQLException, ApplicationException {
        Object[] asSQLStatementParameters = new Object[]
                                                { 	fromTimestamp,
                                                    toTimestamp,
													userId,
													fromTimestamp,
													toTimestamp,
													userId,
													userId,
                                                };
        
        Procedure proc = new QueryProcedure(SQL_USER_ACTIVITY_BY_PROJECT_PLAN, 0);
        
        try {
            database.execute(connection,proc,asSQLStatementParameters);
            // The in-memory result set is obtained before the finally block closes the procedure.
            return proc.getInMemoryResultSet(database);
        } finally {
            proc.close();
        }
    }
    
    /** check the request context for the HashMap of projects to allocated time for a user; if it does not exist in the request context,
     * then get the HashMap of projects to allocation from the database, store it in the request context and return it.
     * The returned HashMap is expected not to be null.
     * @param auserId The user id to get an allocation for.
     */
    public static HashMap<Integer, Double> ensureMapOfProjectsToAllocatedTimeInSecondsForAUserExistsInRequest(HttpServletRequest aobjRequest, IDatabase aobjDatabase, Connection aobjConnection, Integer auserId, Timestamp atsFrom, Timestamp atsTo) throws SQLException, ApplicationException {
        // The cache is found by attribute name only, so once a map is stored, later calls in the
        // same request get that map whatever user or dates they pass.
        HashMap aobjResult = getMapOfProjectsToAllocatedTimeInSecondsForAUserFromRequest(aobjRequest);
        if (aobjResult == null) {
            // Only a cache miss reaches the database, and the loaded map is stored so that later
            // calls in this request reuse it.
            aobjResult = UsersInfo.getHashMapOfProjectsToAllocatedTimeInSecondsForAUser(aobjDatabase, aobjConnection, auserId, atsFrom, atsTo);    
            putMapOfProjectsToAllocatedTimeInSecondsForAUserIntoRequest(aobjRequest,aobjResult);

        }  
        // Checked only when assertions are enabled; otherwise a null map is returned and, being
        // null, is loaded again on the next call.
        assert aobjResult != null;
        return aobjResult;
    }
    
    private static HashMap<Integer, Double> getMapOfProjectsToAllocatedTimeInSecondsForAUserFromRequest(HttpServletRequest aobjRequest) {
        // Returns null when the attribute has not been set in this request, which the caller
        // treats as a cache miss.
        return (HashMap) aobjRequest.getAttribute(REQUEST_ATTRIBUTE_NAME_FOR_HASHMAP_OF_PROJECT_IDS_TO_ALLOCATION_FOR_A_USER);
    }
    
    private static void putMapOfProjectsToAllocatedTimeInSecondsForAUserIntoRequest(HttpServletRequest aobjRequest,HashMap<Integer, Double> ahmProjectsToUserAllocation) {
        aobjRequest.setAttribute(REQUEST_ATTRIBUTE_NAME_FOR_HASHMAP_OF_PROJECT_IDS_TO_ALLOCATION_FOR_A_USER,ahmProjectsToUserAllocation);
    }
    
}
