/*
 * Streams, as SAX records, the issues of one component with their type, state, severity and cached
 * work totals, optionally narrowed by severity, state, type, active state and milestone
 * allocation. generateSAX always writes the column schema first, stops there for meta-only
 * requests, and otherwise reads the filters from the request and hands them to generateIssueList.
 * prepareParameterArray, helped by setFilterValue and addFilterByMilestoneQueryParameters, builds
 * the positional values in exactly the order of the placeholders in SQL_ISSUE_LIST. Filters taken
 * from the request, the active-state filter and any non-default milestone option also emit a
 * filtered meta item into the same stream. The query then runs through a SortableQueryProcedure,
 * and an IssueFormatter formats its rows.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueFormatter;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Generator that provides the issue list data of a component.
 */
public class IssueListForComponent implements IXMLSAXRecordsetGenerator
{
	/**
	 * Permitted values for sort by parameter
	 */
	private static final String[] PERMITTED_SORT_BY_VALUES = { "SeverityName", "qryMilestoneIssues.IssueId", "qryMilestoneIssues.Summary" };

	/**
	 * Takes thirteen positional values in this order: the component id; two each for severity,
	 * state, issue type, the issue-state IsActive flag and the project-plan Active flag; then the
	 * two milestone allocation values compared against -2 and -3. An issue linked to several
	 * milestones joins to several rows, and the GROUP BY on every selected column folds them back
	 * to one row per issue. The plan check sits in the outer WHERE after LEFT JOINs, so when it is
	 * applied, issues with no project plan compare against NULL and are dropped.
	 */
	protected static final String SQL_ISSUE_LIST =
		"SELECT " +
		"  qryMilestoneIssues.Summary, " +
		" qryMilestoneIssues.State, " +
		" qryMilestoneIssues.Severity," +
		"qryMilestoneIssues.IsActive," +
		"qryMilestoneIssues.MustStartByDate," +
		"qryMilestoneIssues.MustEndByDate, " +
		" qryMilestoneIssues.ComponentId, " +
		" qryMilestoneIssues.IssueTypeName," +
		"qryMilestoneIssues.StateName, " +
		"  qryMilestoneIssues.SeverityName, " +
		" qryMilestoneIssues.IssueWorkDone, " +
		"   qryMilestoneIssues.IssueWorkPlanned, " +
		"qryMilestoneIssues.IssueWorkRemaining, " +
		"qryMilestoneIssues.UnPlannedTask AS IssueHasTasksWithNoWorkPlanned, " +
		" qryMilestoneIssues.UnAssignedTask AS IssueHasUnassignedTasks, " +
		" qryMilestoneIssues.IssueId, " +
		"  qryMilestoneIssues.IssueHasTasks AS IssueHasTasks " +
		"      FROM " +
		" ( " +
		"       SELECT  " +
		"          qryComponentIssues.IssueId, qryComponentIssues.Summary, " +
		" qryComponentIssues.State, " +
		"        qryComponentIssues.Severity, " +
		" qryComponentIssues.IssueType, qryComponentIssues.IsActive, " +
		"qryComponentIssues.ComponentId,qryComponentIssues.MustStartByDate,qryComponentIssues.MustEndByDate, " +
		"        tblIssueTypes.Name AS IssueTypeName, tblIssueStateTypes.Name AS StateName, tblIssueSeverityTypes.Weight,tblIssueSeverityTypes.Name AS SeverityName, " +
		"        tblCacheIssueValues.WorkDone AS IssueWorkDone, tblCacheIssueValues.WorkPlanned AS IssueWorkPlanned, tblCacheIssueValues.WorkRemaining AS IssueWorkRemaining, " +
		"        tblCacheIssueValues.IssueHasTasksWithNoWorkPlanned AS UnPlannedTask, " +
		" tblCacheIssueValues.IssueHasUnassignedTasks AS UnAssignedTask, " +
		"      CAST(IF(qryIssueTaskCount.IssueTaskCount > 0, 1, 0) AS INT)  AS IssueHasTasks " +
		"       FROM " +
		"    ( " +
		"            SELECT  " +
		" 	      IssueId,     Summary,     tblIssues.State,     Severity,     IssueType,   ComponentId, " +
		" 	              tblIssueStateTypes.IsActive, MustStartByDate, MustEndByDate " +
		" 	              FROM   tblIssues \t\t\t\t\t" +
		"INNER JOIN tblIssueStateTypes " +
		" ON tblIssues.State = tblIssueStateTypes.State " +
		"                         WHERE " +
		"                                ComponentId = ? " +
		"                                AND IFNOTNULL(?, ~Severity = ?~) " +
		"                                AND IFNOTNULL(?, ~tblIssues.State  = ?~) " +
		"                                AND IFNOTNULL(?, ~IssueType = ?~) " +
		"                                  AND IssueType <> -1 " +
		"                                ) AS qryComponentIssues " +
		"                                INNER JOIN tblIssueTypes ON qryComponentIssues.IssueType = tblIssueTypes.IssueType " +
		"                                INNER JOIN tblIssueSeverityTypes ON qryComponentIssues.Severity = tblIssueSeverityTypes.Severity " +
		"                                INNER JOIN tblIssueStateTypes " +
		" ON qryComponentIssues.State = tblIssueStateTypes.State " +
		"                                AND IFNOTNULL(?, ~tblIssueStateTypes.IsActive = ?~) " +
		"                                LEFT JOIN tblCacheIssueValues ON qryComponentIssues.IssueId = tblCacheIssueValues.IssueId " +
		"                                LEFT JOIN " +
		"                                    ( " +
		"                                        SELECT " +
		"                                            IssueId, " +
		"                                            COUNT(TaskId) AS IssueTaskCount " +
		"                                        FROM tblTasks " +
		"                                        GROUP BY IssueId " +
		"                                    ) AS qryIssueTaskCount " +
		"                                   ON qryComponentIssues.IssueId = qryIssueTaskCount.IssueId " +
		"             )  " +
		"         AS qryMilestoneIssues " +
		"          LEFT JOIN tblMilestoneIssues ON  qryMilestoneIssues.IssueId =  tblMilestoneIssues.IssueId " +
		"          LEFT JOIN tblMilestones ON tblMilestoneIssues.MilestoneId =  tblMilestones.MilestoneId " +
		"          LEFT JOIN tblProjectPlans ON tblMilestones.ProjectPlanId =   tblProjectPlans.ProjectPlanId " +
		"               WHERE     " +
		" IFNOTNULL(?, ~tblProjectPlans.Active = ?~) " +
		" AND " +
		"     (? = -2 OR tblMilestones.MilestoneId IS NULL)  " +
		" AND " +
		"     (? = -3 OR tblMilestones.MilestoneId IS NOT NULL) " +
		"GROUP BY " +
		" qryMilestoneIssues.Summary, " +
		" qryMilestoneIssues.State, " +
		" qryMilestoneIssues.Severity," +
		"qryMilestoneIssues.IsActive," +
		"qryMilestoneIssues.MustStartByDate," +
		"qryMilestoneIssues.MustEndByDate, " +
		" qryMilestoneIssues.ComponentId, " +
		" qryMilestoneIssues.IssueTypeName," +
		"qryMilestoneIssues.StateName, " +
		"  qryMilestoneIssues.SeverityName, " +
		" qryMilestoneIssues.IssueWorkDone, " +
		"   qryMilestoneIssues.IssueWorkPlanned, " +
		"qryMilestoneIssues.IssueWorkRemaining, " +
		"qryMilestoneIssues.UnPlannedTask , " +
		" qryMilestoneIssues.UnAssignedTask , " +
		" qryMilestoneIssues.IssueId, " +
		"  qryMilestoneIssues.IssueHasTasks ";

	/**
	 * Every caller must hold both permissions whatever the request or container, since
	 * getRequiredPermissions returns this array unchanged.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions =
		{
			Permission.PERMISSION_VIEW_TOPICS,
			Permission.PERMISSION_VIEW_ISSUES
		};

	/**
	 * Number of times a filter parameter is set into the statement.
	 */
	public static final int SET_PARAMETER_TWICE = 2;

	/**
	 * Returns the permissions that are required to access the generator.
	 */
	public PermissionBase[] getRequiredPermissions(
		final ServletContext servletContext, final HttpServletRequest request, final KtDataItem container)
	{
		// The arguments are ignored; every request gets the same shared static array, so callers
		// must not modify it.
		return m_aiRequiredPermissions;
	}

	/**
	 * Generates XML data.
	 */
	public void generateSAX(
		final IDatabase db, final Connection conn,
		final KtDataItem container, final ContentHandler xml, final ServletContext servletContext,
		final HttpServletRequest request, final HttpServletResponse response,
		final int iFirstRecord, final int iRecordCount, final boolean bMetaOnly)
		throws ApplicationException, SQLException, SAXException
	{
		// Build the schema
		XMLSAXAddData.startSchemaElement(xml);
		XMLSAXAddData.addSchemaItem(xml, "Summary", 255);
		XMLSAXAddData.addSchemaItem(xml, "State", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "Severity", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "IsActive", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "MustStartByDate", 19);
		XMLSAXAddData.addSchemaItem(xml, "MustEndByDate", 19);

		XMLSAXAddData.addSchemaItem(xml, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "IssueTypeName", 64);
		XMLSAXAddData.addSchemaItem(xml, "StateName", 32);
		XMLSAXAddData.addSchemaItem(xml, "SeverityName", 64);
		XMLSAXAddData.addSchemaItem(xml, "IssueWorkDone", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "IssueWorkPlanned", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "IssueWorkRemaining", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "IssueHasTasksWithNoWorkPlanned", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "IssueHasUnassignedTasks", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "IssueHasTasks", FieldDisplaySizes.SIZE_INTEGER);
		// The items from here on have no column of that name in the outer select list of
		// SQL_ISSUE_LIST (Weight is selected only in the inner query), so the query's rows do not
		// supply them by name.
		XMLSAXAddData.addSchemaItem(xml, "IssueType", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "Weight", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "PercentageCompleteTotal", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "WorkPlannedVariance", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "WorkPlannedVarianceUnits", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xml, "WorkPlannedVariancePercentage", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.endSchemaElement(xml);

		// The schema is written before this return, so a meta-only request still receives the
		// column layout but no records and no filtered meta items.
		if (bMetaOnly)
		{
			return;
		}

		// Get filter state
		final Integer filterState =
			ValueVerifier.parseParameterOrUserPropertyValueAsInteger(request, "ktFilterState", false, false, Admin.getDigitGroupingSeparator(db, conn));
		final Integer filterMilestoneId =
			ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterMilestoneId", false);

		// Fills the first placeholder, ComponentId.
		final Integer componentId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, container);

		// Severity, state and type are passed as null, so prepareParameterArray looks them up
		// under ktFilterSeverity, ktFilterState and ktFilterType. ktFilterState is therefore read
		// twice: here it becomes the active flag, and when that flag comes out null it is read
		// again as a raw state number.
		generateIssueList(
			db, conn, container, xml, request, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request),
			iFirstRecord, iRecordCount, XMLGeneratorUtils.getIssueActiveStateFromSubmittedOptionValue(filterState),
			null, null, null, componentId, filterMilestoneId);
	}

	protected void generateIssueList(
		final IDatabase db, final Connection conn, final KtDataItem container, final ContentHandler xml,
		final HttpServletRequest request, final Locale locale,
		final int iFirstRecord, final int iRecordCount,
		final Boolean isActive,
		final Integer severity, final Integer state, final Integer type,
		final Integer componentId, final Integer milestoneId)
		throws ApplicationException, SQLException, SAXException
	{
		// Building the values first also writes any filtered meta items into xml ahead of the
		// records added below.
		final Object[] aParameters =
			prepareParameterArray(
				db, conn, xml, request,  isActive, severity, state, type, componentId, milestoneId);

		// iFirstRecord and iRecordCount pass straight through for paging, and
		// PERMITTED_SORT_BY_VALUES gives the procedure its allowed sort-by names.
		XMLSAXAddData.addRecordsFromProcedure(
			xml, getFormatter(db, conn, locale), db, conn,
			new SortableQueryProcedure(SQL_ISSUE_LIST, request, container, PERMITTED_SORT_BY_VALUES),
			aParameters, iFirstRecord, iRecordCount);
	}

	protected static IssueFormatter getFormatter(final IDatabase db, final Connection conn, final Locale locale)
		throws SQLException, ApplicationException
	{
		// A new formatter is built for each call, bound to the caller's locale, with its last
		// argument left null.
		return new IssueFormatter(db, conn, locale, null);
	}

	/**
	 * Creates the validated parameter array to be used in the query.
	 */
	protected static Object[] prepareParameterArray(
		final IDatabase db, final Connection conn, final ContentHandler xml, final HttpServletRequest request,
		final Boolean isActive,
		final Integer severity, final Integer state, final Integer type,
		final Integer componentId, final Integer milestoneId)
		throws ApplicationException, SQLException, SAXException
	{
		// Values are appended in placeholder order, so reordering a step here or a condition in
		// SQL_ISSUE_LIST requires the same change in the other.
		final ArrayList<Object> parameters = new ArrayList<Object>();

		// Component whose issues are listed
		parameters.add(componentId);

		// A severity passed by the caller is used as is; only a null one is read from the request.
		setFilterValue(db, conn, xml, request, severity, "ktFilterSeverity", SET_PARAMETER_TWICE, parameters);

		// A specific state is only looked up when no active flag was derived; otherwise the state
		// pair is filled with nulls.
		if (isActive == null)
		{
			setFilterValue(db, conn, xml, request, state, "ktFilterState", SET_PARAMETER_TWICE, parameters);
		}
		else
		{
			parameters.add(null);
			parameters.add(null);

			// The result is flagged here because the active-state filter is in effect, which no
			// setFilterValue call would report.
			XMLSAXAddData.addFilteredMetaItem(xml, true);
		}

		// Issue type follows the same lookup rule as severity.
		setFilterValue(db, conn, xml, request, type, "ktFilterType", SET_PARAMETER_TWICE, parameters);

		// Filter by issue active state
		parameters.add(isActive);
		// The second copy completes the IFNOTNULL pair on tblIssueStateTypes.IsActive; a null flag
		// gives two nulls.
		parameters.add(isActive);

		// Add filter by milestone id query parameters
		addFilterByMilestoneQueryParameters(milestoneId, parameters);

		// addFilterByMilestoneQueryParameters treats a null milestone id as ALL_ISSUES, so only an
		// explicit other option marks the result as filtered.
		if (milestoneId != null  && ! Integer.valueOf(Constants.ALL_ISSUES).equals(milestoneId))
		{
			XMLSAXAddData.addFilteredMetaItem(xml, true);
		}

		// Example: component 7, active flag TRUE, and no severity or type in the request give 7,
		// null, null, null, null, null, null, TRUE, TRUE, then the four milestone values, thirteen
		// in all.
		return parameters.toArray();
	}

	public static void setFilterValue(
		final IDatabase db, final Connection conn, final ContentHandler xml, final HttpServletRequest request,
		Integer value, final String parameterName, final int numTimesToSet,
		final ArrayList<Object> parameters)
		throws ApplicationException, SQLException, SAXException
	{
		// Only a value the caller did not supply is looked up in the request or user properties,
		// and only such a looked-up non-null value marks the result as filtered. A caller-supplied
		// value filters without a meta item.
		if (value == null)
		{
			value =
				ValueVerifier.parseParameterOrUserPropertyValueAsInteger(request, parameterName, false, false, Admin.getDigitGroupingSeparator(db, conn));

			// If value is not null, indicate that result filtered so view knows to show filtered message
			if (value != null)
			{
				XMLSAXAddData.addFilteredMetaItem(xml, true);
			}
		}

		// Each IFNOTNULL placeholder pair needs the value twice. With numTimesToSet 2 and value 5
		// this appends 5, 5, and a null value appends null, null.
		for (int i = 0; i < numTimesToSet; ++i)
		{
			parameters.add(value);
		}
	}

	public static void addFilterByMilestoneQueryParameters(
		Integer milestoneId, final ArrayList<Object> parameters)
	{
		// Stays null unless the active or inactive milestone option is chosen, so every other
		// option leaves the plan-active pair null.
		Boolean isActive = null;

		// A missing option counts as ALL_ISSUES.
		if (milestoneId == null)
		{
			milestoneId = Integer.valueOf(Constants.ALL_ISSUES);
		}

		final int milestoneOption = milestoneId.intValue();

		// The active and inactive options filter on the project plan's Active flag, not on the
		// milestone allocation.
		if (milestoneOption == Constants.ISSUES_IN_ACTIVE_MILESTONE)
		{
			// Filter for active milestones
			isActive = Boolean.TRUE;
		}
		else if (milestoneOption == Constants.ISSUES_IN_INACTIVE_MILESTONE)
		{
			// Filter for completed milestones
			isActive = Boolean.FALSE;
		}

		// These two values fill the IFNOTNULL pair on tblProjectPlans.Active.
		parameters.add(isActive);
		parameters.add(isActive);
		// -2 and -3 are passed through; any other value disables the allocation filters
		parameters.add(
			(milestoneOption == Constants.ISSUES_IN_MILESTONE || milestoneOption == Constants.ISSUES_NOT_IN_MILESTONE
				? milestoneId : Integer.valueOf(Constants.ISSUES_IN_MILESTONE)));
		// With the same id in both slots, exactly one of the literal checks in SQL_ISSUE_LIST
		// fails. -2 in both passes the first check, and the -3 check then requires MilestoneId IS
		// NOT NULL, keeping only allocated issues. -3 in both fails the first check and keeps only
		// issues with no milestone.
		parameters.add(
			(milestoneOption == Constants.ISSUES_IN_MILESTONE || milestoneOption == Constants.ISSUES_NOT_IN_MILESTONE
				? milestoneId : Integer.valueOf(Constants.ISSUES_NOT_IN_MILESTONE)));
	}
}
