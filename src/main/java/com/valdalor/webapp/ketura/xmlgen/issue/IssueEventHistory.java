/*
 * Lists the audit-trail events of one issue as paged XML records, reusing AuditTrail and
 * overriding its query and parameter hooks. generate first stores the issue id from the request in
 * a field, which getSQLParameters then reads, so that order of calls must hold. The
 * ktFilterDetails value picks the event-type range. "more" covers every issue-category event and
 * also adds task-category events whose ObjectId2 is the issue. "less" keeps only core issue
 * events, and any other value keeps only comment-added events. Both narrower choices mark the
 * output as filtered.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.admin.AuditTrail;
import com.valdalor.webapp.ketura.xmlgen.admin.AuditTrailFormatter;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class IssueEventHistory extends AuditTrail
{
	/**
	 * The user needs both permissions: viewing issues and viewing events.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] 
		{ 
			Permission.PERMISSION_VIEW_ISSUES,
			Permission.PERMISSION_VIEW_EVENTS
		};
	    
    /**
     * The first half matches events whose ObjectId is the issue and the second half those whose
     * ObjectId2 is. Each half bounds EventTypeId inclusively, taking the upper bound before the
     * lower. That gives six parameters in the order issue id, upper, lower, repeated for each
     * half.
     */
    private static final String SQL_ISSUE_EVENT_HISTORY =
    "SELECT * FROM" +
    " (" +
    "    SELECT" +
    "    EventId," +
    "    DateTimestamp," +
    "    EventTypeId," +
    "    ObjectId," +
    "    FieldName," +
    "    NewFieldValue," +
    "    OldFieldValue," +
    "    UserId," +
    "    UserName," +
    "    ObjectName," +
    "    ForUserId," +
    "    Parameter1," +
    "    Parameter2," +
    "    ObjectId2," +
    "    Info1," +
    "    Info2" +
    "    FROM tblEvents" +
    "    WHERE ObjectId = ? AND EventTypeId <= ? AND EventTypeId >= ?" +
    " ) AS Q1" +
    " UNION ALL" +
    " SELECT * FROM" +
    " (" +
    "    SELECT" +
    "    EventId," +
    "    DateTimestamp," +
    "    EventTypeId," +
    "    ObjectId," +
    "    FieldName," +
    "    NewFieldValue," +
    "    OldFieldValue," +
    "    UserId," +
    "    UserName," +
    "    ObjectName," +
    "    ForUserId," +
    "    Parameter1," +
    "    Parameter2," +
    "    ObjectId2," +
    "    Info1," +
    "    Info2" +
    "    FROM tblEvents" +
    "    WHERE ObjectId2 = ? AND EventTypeId <= ? AND EventTypeId >= ?" +
    " ) AS Q2";
    
    /**
     * Set on every non-meta call to generate and kept on the instance until the next one.
     */
    private Integer m_iIssueId;

   	@Override
	public PermissionBase[] getRequiredPermissions(ServletContext caller, HttpServletRequest request,
			Element descriptor)
   	{
		return m_aiRequiredPermissions;
	}

	@Override
    public void generate(
    	IDatabase database,
		Connection connection,
		Element descriptor,
		ServletContext caller,
		HttpServletRequest request,
		HttpServletResponse response,
		int iStart, int iCount, boolean bMetaMode)
		throws SQLException, ApplicationException
   	{
		// Meta mode adds nothing at all, including the filtered marker that getSQLParameters would
		// add.
		if(bMetaMode) return;
		m_iIssueId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, descriptor);

        // Java evaluates getSQLParameters as an argument before addRecordsFromProcedure runs, so
        // any filtered marker is already on the descriptor by then. The sort order comes from the
        // request, limited to the inherited PERMITTED_SORT_BY_VALUES.
        XMLAddData.addRecordsFromProcedure(
                descriptor,
                new AuditTrailFormatter(
                        database,
                        connection,
                        caller,
                        Localization.getPreferredSupportedLocaleFromRequest(caller,request),
                        1),
				database,
				connection,
				new SortableQueryProcedure(getQueryString(),request,descriptor,PERMITTED_SORT_BY_VALUES),
                getSQLParameters(database,connection,caller,request,descriptor),
                iStart,iCount);
    }

    /**
     * Returns parameters for query.
     */
    protected Object[] getSQLParameters(
		IDatabase database,
		Connection connection,
		ServletContext caller,
		HttpServletRequest request,
        Element descriptor)
    throws ApplicationException
    {
        final String strExtraDetails = ValueVerifier.parseParameterOrUserPropertyValueAsString(
			request, "ktFilterDetails", 64, false, false);
        // The comparison is exact and case-sensitive, so a value such as "More" or a null falls
        // through to the comment-only default.
        final boolean bMoreDetails = strExtraDetails != null && strExtraDetails.equals("more");
        final boolean bLessDetails = strExtraDetails != null && strExtraDetails.equals("less");
        // With more details, events that refer to the issue as their second
        // object (ObjectId2) are also included by the second part of the query;
        // otherwise its parameters are null and it selects nothing.

        Integer iLowerEventTypeId, iHigherEventTypeId;
        // Spans the whole issue category, from its lowest to its highest event type id.
        if(bMoreDetails)
            { iHigherEventTypeId = EventType.EVENT_ID_HIGHEST_ISSUE_CATEGORY_EVENT_TYPE_ID; iLowerEventTypeId = EventType.EVENT_ID_LOWEST_ISSUE_CATEGORY_EVENT_TYPE_ID; }
        else if(bLessDetails)
            {
            // Keeps the same upper bound but raises the lower one to the first core issue event
            // type, dropping the non-core types below it.
            iHigherEventTypeId = EventType.EVENT_ID_HIGHEST_ISSUE_CATEGORY_EVENT_TYPE_ID; iLowerEventTypeId = EventType.EVENT_ID_LOWEST_ISSUE_CATEGORY_CORE_EVENT_TYPE_ID;
            // The "more" branch adds no such marker, because it applies no narrowing.
            XMLAddData.addFilteredMetaItem(descriptor, true);
            }
        else
            {
            // With both bounds equal, the range holds one type: if the comment-added id were 7,
            // the query would test EventTypeId <= 7 AND EventTypeId >= 7.
            iHigherEventTypeId = EventType.EVENT_ISSUE_COMMENT_ADDED.getEventTypeId();
            iLowerEventTypeId = EventType.EVENT_ISSUE_COMMENT_ADDED.getEventTypeId();
            XMLAddData.addFilteredMetaItem(descriptor, true);
            }
        // The array order must match the query's placeholders: id, upper bound and lower bound for
        // the first half, then the same three for the second half.
        return new Object[]
            {
            m_iIssueId,
            iHigherEventTypeId,
            iLowerEventTypeId,
            // 2nd part
            bMoreDetails ? m_iIssueId : null,
            bMoreDetails ? Integer.valueOf(EventType.EVENT_ID_HIGHEST_TASK_CATEGORY_EVENT_TYPE_ID) : null,
            bMoreDetails ? Integer.valueOf(EventType.EVENT_ID_LOWEST_TASK_CATEGORY_EVENT_TYPE_ID) : null
            };
        }

    /**
     * Returns query string
     */
    @Override
    protected String getQueryString()
        { return SQL_ISSUE_EVENT_HISTORY; }
}
