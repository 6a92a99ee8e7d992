/*
 * Streams the project plans, with their schedule information, as SAX records, optionally filtered
 * by a project state taken from the ktFilterProjectState parameter or user property. A schema-only
 * request produces no output at all. The state is bound into three query parameters: the
 * alternative-projects option goes into the third slot only, and any other value goes into the
 * first two, with null in the rest. Rows are formatted by ProjectPlanListFormatter, and access
 * requires the view-projects permission.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ProjectPlanOptionsForWorkJournal implements IXMLSAXRecordsetGenerator {
	/**
	 * The same array is returned by every call to getRequiredPermissions.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
	    Permission.PERMISSION_VIEW_PROJECTS
	};

	/**
	 * Writes straight to the ContentHandler and declares no schema, so there is nothing to emit in
	 * schema-only mode.
	 */
	public void generateSAX(IDatabase oDatabase, Connection oConnection, KtDataItem source, ContentHandler sax, ServletContext context, HttpServletRequest request, HttpServletResponse response, int maxRows, int dataSetSize, boolean bSchemaOnly) throws SQLException, ApplicationException, SAXException {
		if (bSchemaOnly) return;

		// We filter by project status.
		final Integer iProjectPlanState = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterProjectState", false/*Not required*/);
		// Assigned exactly once in either branch, then passed unchanged to the query.
		final Object[] aoParameters;
		// The constant is on the left, so a missing filter (null) safely takes the else branch and
		// binds null into all three slots.
		if (Constants.SHOW_ALTERNATIVE_PROJECTS.equals(iProjectPlanState)) {
			aoParameters = new Object[] {
					null,
					null,
					iProjectPlanState
			};
		} else {
			aoParameters = new Object[] {
					iProjectPlanState,
					iProjectPlanState,
					null
			};
		}

		// The IsFiltered meta item is added for any state given, including the
		// alternative-projects option.
		if (iProjectPlanState != null) {
			// if we are filter on project state, return the IsFiltered switch
			XMLSAXAddData.addFilteredMetaItem(sax, true);
		}

		// Add the data items
		XMLSAXAddData.addRecordsFromProcedure(sax,
				new ProjectPlanListFormatter(oDatabase, oConnection, Localization.getPreferredSupportedLocaleFromRequest(context, request)),
				oDatabase,
				oConnection,
				com.valdalor.webapp.ketura.api.ProjectPlan.getQueryProcedureForProjectPlanListScheduleInfo(oDatabase, oConnection),
				aoParameters,
				maxRows,
				XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST
		);
	}

	/**
	 * Same permission as the milestone generator: viewing projects.
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext context,
	        HttpServletRequest request, KtDataItem source) {
		return m_aiRequiredPermissions;
	}
}
