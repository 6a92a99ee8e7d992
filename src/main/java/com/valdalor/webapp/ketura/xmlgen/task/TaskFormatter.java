/*
 * Formats the single task row built by Task. It first replaces the row with a
 * permission-not-granted indicator unless the viewer holds the view-tasks permission or is the
 * assignee. Otherwise it passes each column to formatItem, which expands the three work columns
 * into raw seconds, a display value and units. formatItems then uses the seconds it collected in
 * the loop to add the planned-work variance and, where the divisor is non-zero, the variance
 * percentage and percent complete. The unit formatting fields are inherited from
 * KeturaFormatterImpl.
 */
package com.valdalor.webapp.ketura.xmlgen.task;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

public class TaskFormatter extends KeturaFormatterImpl {

	private Integer m_iLoggedOnUser;
	private boolean m_fHasPermissionToViewTasks; 
	
	public TaskFormatter(IDatabase d, Connection c, Locale locale, Integer iLoggedOnUser,  boolean fHasPermissionToViewTasks) 
	throws SQLException, ApplicationException {
		super(d, c, locale);
		
		m_fHasPermissionToViewTasks = fHasPermissionToViewTasks;
		m_iLoggedOnUser = iLoggedOnUser;
	}

	public void  formatItems (Element elem, String[] asItemNames, Object[] aobjItemValues) throws SQLException, ApplicationException {
		long WorkPlannedInSeconds = 0;
		long WorkRemainingInSeconds = 0;
		long WorkDoneInSeconds = 0;
		
		if (asItemNames.length != aobjItemValues.length) throw new IllegalArgumentException ("There must be the same number of elements in asItemNames and aobjItemValues."); 
	   	
		// A null assignee counts as someone else's task. The check uses equals, so the column
		// value must be an Integer equal to m_iLoggedOnUser to pass.
		int iAssignedUserIdIndex = indexFromItemName("AssignedUserId", asItemNames);
		
		// if don't have permission to see someone elses task
		if (!m_fHasPermissionToViewTasks && (aobjItemValues[iAssignedUserIdIndex] == null || !m_iLoggedOnUser.equals(aobjItemValues[iAssignedUserIdIndex]))) {
			// Returning here skips every column, so the row carries only the indicator.
			XMLAddData.addPermissionNotGrantedIndicator(elem);
			return;
		}
		
		for (int i=0; i < asItemNames.length; i++)
		{
			if (asItemNames[i].equalsIgnoreCase("WorkPlanned"))
			{
				// A null work value counts as 0, as when the task has no cache row.
				WorkPlannedInSeconds = aobjItemValues[i] == null ? 0 : ((Number)aobjItemValues[i]).longValue();
			}
			if (asItemNames[i].equalsIgnoreCase("WorkDone"))
			{
				WorkDoneInSeconds = aobjItemValues[i] == null ? 0 : ((Number)aobjItemValues[i]).longValue();
			}
			if (asItemNames[i].equalsIgnoreCase("WorkRemaining"))
			{
				WorkRemainingInSeconds = aobjItemValues[i] == null ? 0 : ((Number)aobjItemValues[i]).longValue();
			}
			formatItem (elem, i+1, asItemNames[i], aobjItemValues[i]);
		}

		// Variance is done plus remaining minus planned; for example, done 3600, remaining 7200
		// and planned 9000 give 1800 seconds over plan, formatted in the configured display units.
		XMLAddData.addDataItem(elem, "WorkPlannedVariance", XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, (WorkDoneInSeconds + WorkRemainingInSeconds) - WorkPlannedInSeconds));
		XMLAddData.addDataItem(elem, "WorkPlannedVarianceUnits", m_sWorkEffortDisplayUnits);
		
		// Skipped when nothing is planned, since planned seconds is the divisor; with the figures
		// above this is 1800 of 9000, about 20.
		if (WorkPlannedInSeconds != 0) {
			XMLAddData.addDataItem(elem, "WorkPlannedVariancePercentage", "" + ((XMLGeneratorUtils.roundedPercentage((WorkDoneInSeconds + WorkRemainingInSeconds) - WorkPlannedInSeconds, WorkPlannedInSeconds))));
		}
		
		// Completion is done over done plus remaining; 3600 of 10800 gives about 33.
		if (WorkRemainingInSeconds + WorkDoneInSeconds != 0) {
			XMLAddData.addDataItem(elem, "PercentComplete", "" + XMLGeneratorUtils.roundedPercentage(WorkDoneInSeconds, WorkRemainingInSeconds + WorkDoneInSeconds));
		}
	}
	
	public void  formatItem(Element elem, int iItemIndex, String sItemName, Object objItemValue) throws SQLException, ApplicationException {

		if (sItemName.equalsIgnoreCase("WorkPlanned") || sItemName.equalsIgnoreCase("WorkDone") || sItemName.equalsIgnoreCase("WorkRemaining"))
		{
			// The Seconds item uses String.valueOf, so a null value appears as "null" here while
			// the display item below shows "0".
			XMLAddData.addDataItem(elem, sItemName + "Seconds", String.valueOf(objItemValue));
			
			XMLAddData.addDataItem(elem,
					sItemName,
					objItemValue == null ? String.valueOf(0) : XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, ((Number) objItemValue).longValue()));
			XMLAddData.addDataItem(elem, sItemName + "Units", m_sWorkEffortDisplayUnits);
		}
		else
		{
			super.formatItem (elem, iItemIndex, sItemName, objItemValue);	
		}

	}
}
