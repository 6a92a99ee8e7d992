package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Uses the same query and state filter as ProjectPlanList, but with the standard formatter instead
 * of ProjectPlanListFormatter. The filter value is read against the projects filter page location.
 */
public class ProjectPlanListForGanttChart implements IXMLSAXRecordsetGenerator
{
	private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_PROJECTS };
	
	/**
	 * @see IXMLSAXRecordsetGenerator#generateSAX(IDatabase, Connection, KtDataItem, ContentHandler, ServletContext, HttpServletRequest, HttpServletResponse, int, int, boolean)
	 */
	@Override
	public void generateSAX(final IDatabase db, final Connection cn, final KtDataItem dataItem, final ContentHandler contentHandler, final ServletContext servletContext, final HttpServletRequest request, final HttpServletResponse response, final int iRecordStart, final int iRecordCount, final boolean bNoRecordsGenerated)
		throws SQLException, ApplicationException, SAXException
	{
		// Return immediately if instructed not to generate any records.
		if (bNoRecordsGenerated) {
			// Nothing is written, including the filtered meta item.
			return;
		}
		
		// Default to no filter if one is not supplied.
		final Integer projectState = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterProjectState", false, URIs.getLocation(request, "/Projects/ProjectsF.xml"));

		// Alternative projects are filtered by the third query parameter, other states by the first two.
		final Object[] oQueryParameters = Constants.SHOW_ALTERNATIVE_PROJECTS.equals(projectState) ? new Object[] { null, null, projectState } : new Object[] { projectState, projectState, null };

		// Return an attribute stating that there are filter records
		if (projectState != null) {
			// Any selected state, including SHOW_ALTERNATIVE_PROJECTS, marks the output as
			// filtered. With no state selected, all three query parameters are null, so the
			// parameter order must match the query from
			// getQueryProcedureForProjectPlanListScheduleInfo.
			com.valdalor.appserver.xmlgen.XMLSAXAddData.addFilteredMetaItem(contentHandler, true);
		}
		
		// The actual record set is generated			
		XMLSAXAddData.addRecordsFromProcedure(
			contentHandler,
			new KeturaSAXFormatterImpl(db, cn, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)),
			db,
			cn,
			com.valdalor.webapp.ketura.api.ProjectPlan.getQueryProcedureForProjectPlanListScheduleInfo(db, cn),
			oQueryParameters,
			iRecordStart,
			iRecordCount);
	}
	
	/**
	 * @see IXMLSAXRecordsetGenerator#getRequiredPermissions(ServletContext, HttpServletRequest, KtDataItem)
	 */
	@Override
	public PermissionBase[] getRequiredPermissions(final ServletContext servletContext, final HttpServletRequest request, final KtDataItem dataItem)
	{
		// The shared array is returned as is, so its contents must not be changed at run time.
		return m_aiRequiredPermissions;
	}
}
