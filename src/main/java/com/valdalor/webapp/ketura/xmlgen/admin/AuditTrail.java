/*
 * Produces a paged, sortable audit-trail recordset from tblEvents for a page's data element.
 * generate wraps the statement from getQueryString in a SortableQueryProcedure and binds the
 * filter values built by getSQLParameters. It hands each row to an AuditTrailFormatter set to the
 * request's locale and to prefixed comments. The formatter reads the result columns by position,
 * so the select list and its COLUMN_* indexes must stay in the same order.
 */
package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class AuditTrail implements IXMLRecordsetGenerator
{
	/**
	 * DateTimestamp is the only sort key handed to SortableQueryProcedure for this list.
	 */
	protected static final String []	PERMITTED_SORT_BY_VALUES	= 
	{
		"DateTimestamp"
	};

	
	/**
	 * getRequiredPermissions returns this array as-is for every request, so viewing the list needs
	 * PERMISSION_VIEW_EVENTS alone.
	 */
	static PermissionBase []			m_aRequiredPermissions	= { Permission.PERMISSION_VIEW_EVENTS };
 

	public void generate( IDatabase db, Connection dbc, Element elData, ServletContext sc, HttpServletRequest request, HttpServletResponse response, int iParameter, int iPageSize, 
		boolean bMetaDataOnly ) throws SQLException, ApplicationException
	{
		// A metadata-only request gets nothing added at all, not even a schema, unlike the other
		// list generators here.
		if( bMetaDataOnly )
			return;
	
		XMLAddData.addRecordsFromProcedure( elData, new AuditTrailFormatter( db, dbc, sc, Localization.getPreferredSupportedLocaleFromRequest(sc, request), AuditTrailFormatter.PREFIXED_COMMENTS ), db, dbc,
			new SortableQueryProcedure( getQueryString(), request, elData, PERMITTED_SORT_BY_VALUES ), getSQLParameters( db, dbc, sc, request ), iParameter, iPageSize );
	}


	/**
	 * This method and getQueryString are both protected, so a subclass can swap the statement
	 * together with its bindings. The array's length and order must match that statement's
	 * placeholders.
	 */
	protected Object [] getSQLParameters( IDatabase db, Connection dbc, ServletContext sc, HttpServletRequest request ) throws SQLException, ApplicationException
	{
		// Together with the next filter, this value fills the first four placeholders: event type
		// first, then user.
		Integer				filterEventType						= ValueVerifier.parseParameterOrUserPropertyValueAsInteger( request, "ktFilterEventType", false, false, Admin.getDigitGroupingSeparator(db, dbc) );
		Integer				filterCreatedBy						= ValueVerifier.parseParameterOrUserPropertyValueAsInteger( request, "ktFilterCreatedBy", false, false, Admin.getDigitGroupingSeparator(db, dbc) );
		com.valdalor.webapp.ketura.servlet.ValueVerifier.DateRange			dateRange;
		
 
		
		// The from and to bounds of this range fill the last four placeholders as timestamps.
		dateRange = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties( db, dbc, request, sc );

		// Each value is passed twice, once for the null-check and once for the comparison of IFNOTNULL(?, ~... ?~)
		return new Object []
		{
			filterEventType
				, filterEventType
				, filterCreatedBy
				, filterCreatedBy
				, dateRange.getApplicationFromAsTimestamp()
				, dateRange.getApplicationFromAsTimestamp()
				, dateRange.getApplicationToAsTimestamp()
				, dateRange.getApplicationToAsTimestamp()
		};
	}


	public PermissionBase [] getRequiredPermissions( ServletContext sc, HttpServletRequest request, Element elData )
	{
		return m_aRequiredPermissions;
	}


	protected String getQueryString()
	{
		return	SQL_AUDIT_LIST;
	}
 
	
	/**
	 * The select-list order is the contract with AuditTrailFormatter: EventId is index 0, UserId
	 * is index 7, ForUserId is index 10 and Info2 is index 15, so inserting a column shifts every
	 * later index. The four WHERE clauses take two placeholders each, bound in the order event
	 * type, user, from, to.
	 */
	private static final String			SQL_AUDIT_LIST						=
		"SELECT "
		+ "    EventId, "
		+ "    DateTimestamp, "
		+ "    EventTypeId, "
		+ "    ObjectId, "
		+ "    FieldName, "
		+ "    NewFieldValue, "
		+ "    OldFieldValue, "
		+ "    UserId, "
		+ "    UserName, "
		+ "    ObjectName, "
		+ "    ForUserId, "
		+ "    Parameter1, "
		+ "    Parameter2, "
		+ "    ObjectId2, "
		+ "    Info1, "
		+ "    Info2 "
		+ "FROM tblEvents "
		+ "WHERE IFNOTNULL(?, ~EventTypeId = ?~) "
		+ "AND IFNOTNULL(?, ~UserId = ?~) "
		+ "AND IFNOTNULL(?, ~DateTimestamp >= ?~) "
		+ "AND IFNOTNULL(?, ~DateTimestamp <= ?~)";
		
	
}
