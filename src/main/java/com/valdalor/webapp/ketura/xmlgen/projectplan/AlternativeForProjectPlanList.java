/*
 * Lists the active project plans other than the one the request names, as a recordset of id and
 * name under a DOM element. generate first writes the two-column schema and stops there when only
 * the schema is asked for. Otherwise it runs one query with the given id bound to its single
 * placeholder and appends the rows that fall in the requested record window.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class AlternativeForProjectPlanList implements IXMLRecordsetGenerator 
{	
	/**
	 * One array instance handed out by every call to getRequiredPermissions, holding the project
	 * viewing permission alone.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {Permission.PERMISSION_VIEW_PROJECTS};
	
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, Element xmlRecordsetElement)
	{
		return m_aiRequiredPermissions;
	}

	/**
	 * The only sort key the sortable procedure is given as permitted; it matches a column the
	 * query returns.
	 */
	private static final String[] PERMITTED_SORT_BY_VALUES = new String[] {"Name"};
	
	private static final String SQL_GET_PROJECT_PLANS = "SELECT " +
					"ProjectPlanId, " +
					"Name " +
				"FROM " +
					"tblProjectPlans " +
				"WHERE " +
					"ProjectPlanId <> ? AND " +
					"Active=1 ORDER BY Name Asc";
	
	public void generate(IDatabase database, Connection connection, Element xmlRecordsetElement, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, int iFirstRecord, int iNumberOfRecords, boolean bSchemaOnly) throws SQLException, ApplicationException	
	{
		Element xmlSchemaElement = XMLAddData.addSchemaElement(xmlRecordsetElement);	
		XMLAddData.addSchemaItem(xmlSchemaElement,"ProjectPlanId",FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(xmlSchemaElement, "Name", 100);
		if (bSchemaOnly)
			return;
		
		// The placeholder takes the plan to leave out, so asking for plan 5 yields every active
		// plan but 5, ordered by name. The SQL has no row limit, so iFirstRecord and
		// iNumberOfRecords are left to the shared record helper.
		XMLAddData.addRecordsFromProcedure(xmlRecordsetElement,new KeturaFormatterImpl(database, connection, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)),database, connection, new SortableQueryProcedure(SQL_GET_PROJECT_PLANS,request,xmlRecordsetElement,PERMITTED_SORT_BY_VALUES), new Object[] {XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, xmlRecordsetElement)}, iFirstRecord, iNumberOfRecords);	
	}
	
}
