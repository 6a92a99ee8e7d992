package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Task;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Routine to generate the XML for the issues for printing report in the xmlgen package.
 */
public class IssuesForPrinting implements IXMLRecordsetGenerator
{

	private static final PermissionBase[] m_aiRequiredPermissions  =  new PermissionBase[]{Permission.PERMISSION_VIEW_ISSUES};
	
	 /**
	  * Open-ended: the generated placeholder list and SQL_ISSUE_FOR_PRINTING_END are appended in
	  * generate. The inner joins drop issues without a matching type, component, severity or
	  * state. The outer joins keep issues without a reported-in or fixed-in version, leaving those
	  * columns null.
	  */
	 private static final String SQL_ISSUE_FOR_PRINTING_START ="SELECT "
		 + "tblIssues.Description, " 
		 + "FixedInComponentVersionId"
		 + ", aliasFixedInComponentVersions.Version AS FixedInComponentVersionName, "
		 + "aliasFixedInComponentVersions.Description AS FixedInComponentVersionDescription, "
		 + "FixedInBuild, " 
		 + "IssueId, " 
		 + "tblIssues.IssueType" 
		 + ", " 
		 + "tblComponents.ComponentId, "
		 + "tblComponents.Name AS ComponentName"
		 + ", " 
		 + "tblComponents.Description AS ComponentDescription, " 
		 + "tblIssues.ComponentVersionId, "
		 + "aliasReportedInComponentVersions.Version AS ComponentVersionName, "
		 + "aliasReportedInComponentVersions.Description AS ComponentVersionDescription, "		 
		 + "ComponentBuild, "
		 + "tblIssueTypes.Name AS IssueTypeName, "
		 + "tblIssues.Severity, "
		 + "tblIssueSeverityTypes.Name AS SeverityName, "
		 + "tblIssueSeverityTypes.Description AS SeverityDescription, "
		 + "tblIssues.State, "
		 + "tblIssueStateTypes.Name AS StateName, "
		 + "tblIssueStateTypes.Description AS StateDescription, "
		 + "Summary "
		 + "FROM tblIssues "
		 + "INNER JOIN tblIssueTypes ON tblIssueTypes.IssueType=tblIssues.IssueType "
		 + "INNER JOIN tblComponents ON tblComponents.ComponentId = tblIssues.ComponentId  "
		 + "INNER JOIN tblIssueSeverityTypes ON tblIssueSeverityTypes.Severity=tblIssues.Severity "
		 + "INNER JOIN tblIssueStateTypes ON tblIssueStateTypes.State=tblIssues.State "
		 + "LEFT OUTER JOIN tblComponentVersions aliasReportedInComponentVersions ON aliasReportedInComponentVersions.ComponentVersionId = tblIssues.ComponentVersionId "
		 + "LEFT OUTER JOIN tblComponentVersions aliasFixedInComponentVersions ON aliasFixedInComponentVersions.ComponentVersionId = tblIssues.FixedInComponentVersionId "
		 + "WHERE IssueId IN ( ";
	
		
	 /**
	  * Output is ordered by issue id, whatever order the ids were selected in.
	  */
	 private static final String SQL_ISSUE_FOR_PRINTING_END = ") " +
		"ORDER BY IssueId ASC";
		
	/**
	 * Selected issue ids take precedence; the task id parameter is read only when this one is
	 * absent.
	 */
	private static final String REQUEST_PARAMETER_NAME_FOR_SELECTION_OF_ISSUE_IDS = "ktSel";
	private static final String REQUEST_PARAMETER_NAME_FOR_SELECTION_OF_TASK_IDS = "ktSelTasks";
		
	/**
	 * Creates the XMLGenerator Generator to execute the issues for printing query and Generates the XML.
	 */
	public void generate(IDatabase p_db, Connection p_dbConn, Element p_elCommand, ServletContext p_servletContext, 
		HttpServletRequest p_req, HttpServletResponse p_res, int p_iStartRecord, int p_iStopRecord, boolean p_bGenerateSchema)
			throws SQLException, ApplicationException {

		// If the schema is only to be generated then return now...
		if (p_bGenerateSchema == true)
			return;
		
		
		// Establish the list of issues that have been selected to be printed out, from either the id of the issue directly, or
		// implicitly via the id of the tasks to be printed out, in which case the id of the issue for each task needs to be determined.
		Object[] issueIds = null;
		// Either branch can yield no ids. An empty array is then replaced by a single null, so the
		// statement still has IN ( ? ). A comparison with NULL matches no row, so the report comes
		// back empty rather than failing on IN ( ).
		if (ValueVerifier.doesParameterExist(p_req, REQUEST_PARAMETER_NAME_FOR_SELECTION_OF_ISSUE_IDS))
		{
			issueIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(p_req, REQUEST_PARAMETER_NAME_FOR_SELECTION_OF_ISSUE_IDS, true /* array can't be empty */);
		}
		else if (ValueVerifier.doesParameterExist(p_req, REQUEST_PARAMETER_NAME_FOR_SELECTION_OF_TASK_IDS))
		{
			// Passing true rejects an empty selection at parse time. The issue lookup that follows
			// can still return nothing.
			Integer[] taskIdsSelected = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(p_req, REQUEST_PARAMETER_NAME_FOR_SELECTION_OF_TASK_IDS, true /* array can't be empty */);
			issueIds = Task.getIssueIdsOfTasks(p_db, p_dbConn, taskIdsSelected);
		}
		else
		{
			// With neither parameter present, nothing identifies what to print.
			throw new ApplicationException(-1, "Expected either " + REQUEST_PARAMETER_NAME_FOR_SELECTION_OF_ISSUE_IDS + " or " + REQUEST_PARAMETER_NAME_FOR_SELECTION_OF_TASK_IDS + " request parameter names.");
		}
		
		// If no issues were selected then retrieve the empty set of issues instead.
		if (issueIds == null || issueIds.length == 0)
			issueIds = new Integer[] { null }; 
		
		// Create the extension of the KeturaFormatterImpl class that will format the data from the executed procedure into XML.
		XMLAddData.addRecordsFromProcedure(p_elCommand, new IssueForPrintingFormatterImpl(p_db, p_dbConn, Localization.getPreferredSupportedLocaleFromRequest(p_servletContext, p_req)), 
			p_db, p_dbConn, new QueryProcedure(SQL_ISSUE_FOR_PRINTING_START + DbUtils.getSQLPreparedStatementParameterPlaceholders(issueIds.length) + SQL_ISSUE_FOR_PRINTING_END, 0), issueIds, p_iStartRecord,
        p_iStopRecord);
	}
 
	/**
	 * Determines the permission required to view the issue for printing report.
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext p_servletContext, HttpServletRequest p_req, Element p_elCommand) {
		return m_aiRequiredPermissions;
	}


	/**
	 * Formats the printed issues and handles Description separately from all other columns.
	 */
	private static class IssueForPrintingFormatterImpl extends KeturaFormatterImpl {

		private static final String DESCRIPTION = "Description";
		
		IssueForPrintingFormatterImpl(IDatabase p_db, Connection p_dbConn, Locale locale) throws SQLException, ApplicationException {
			super(p_db, p_dbConn, locale);
		}
		
		/**
		 * Formats the item into XML.
		 */
		public void formatItem(Element p_elParent, int p_iIndex, String p_sItemName, Object p_oItemValue) throws SQLException, ApplicationException {
			// The Description element is created empty and then filled from the value with its
			// line breaks handled. The value must be non-null, since toString is called on it.
			if (p_sItemName.equalsIgnoreCase(DESCRIPTION)) {
				Element elDescription = XMLAddData.addDataItem(p_elParent, DESCRIPTION, (String) null);
				XMLGeneratorUtils.appendWithLineBreaks(p_elParent.getOwnerDocument(), elDescription, p_oItemValue.toString());
			}
			else {
				// All other columns use the standard formatting.
				super.formatItem(p_elParent, p_iIndex, p_sItemName, p_oItemValue);
			}
		}
		
	}
	
}
