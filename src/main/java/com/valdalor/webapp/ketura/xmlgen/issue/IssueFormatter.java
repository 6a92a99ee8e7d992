/*
 * Writes issue records through SAX. Besides passing each column on, it derives scheduling and
 * effort summary items. formatItems walks the paired name and value arrays once, emitting each
 * item through formatItem and capturing the work planned, done and remaining, the has-tasks flag,
 * the active flag and the issue id along the way. After the loop it appends whether the optional
 * Scheduler meets the desired start and end dates, then the work variance with its units and
 * percentage, then the percentage complete. formatItem renders the three work columns with a
 * companion Units item and leaves all other columns to KeturaSAXFormatterImpl.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class IssueFormatter extends KeturaSAXFormatterImpl
{
	/**
	 * When this is null, both DesiredStartDate and DesiredEndDate "CanBeMetByScheduler" items come
	 * out as "true".
	 */
	private Scheduler m_scheduler; // May be null

	public IssueFormatter(IDatabase db, Connection con, Locale pPrefLocale, Scheduler scheduler) throws SQLException, ApplicationException
	{
		super(db, con, pPrefLocale);
		m_scheduler = scheduler;
	}

	public void formatItems(ContentHandler handler, String[] asItemNames, Object[] aobjItemValues) throws NumberFormatException, SAXException, SQLException, ApplicationException
	{
		// The work totals start at 0, so a work column that is absent or null counts as zero work
		// in the derived items.
		long				lIssueWorkPlanned=0, lIssueWorkDone=0, lIssueWorkRemaining=0;
		Boolean				bWorkPlannedHasTasks = null, bIssueIsActive = null;
		Integer				iIssueId = null;

		// Names and values are paired by index, so the two arrays must have equal length.
		if (asItemNames.length != aobjItemValues.length)
			throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
		
		for (int i=0; i < asItemNames.length; i++)
		{
			if (asItemNames[i].equalsIgnoreCase("IssueWorkPlanned"))
			{
				lIssueWorkPlanned = (aobjItemValues[i]==null) ? 0 : ((Number) aobjItemValues[i]).longValue();
			}

			if (asItemNames[i].equalsIgnoreCase("IssueWorkDone"))
			{
				lIssueWorkDone = (aobjItemValues[i]==null) ? 0 : ((Number) aobjItemValues[i]).longValue();
			}

			if (asItemNames[i].equalsIgnoreCase("IssueWorkRemaining"))
			{
				lIssueWorkRemaining = (aobjItemValues[i]==null) ? 0 : ((Number) aobjItemValues[i]).longValue();
			}

			if (asItemNames[i].equalsIgnoreCase("IssueHasTasks"))
			{
				// Only an Integer equal to 1 maps to TRUE; any other integer maps to FALSE.
				bWorkPlannedHasTasks = ((Integer) aobjItemValues[i]).intValue()==1 ? Boolean.TRUE : Boolean.FALSE;
			}

			if (asItemNames[i].equalsIgnoreCase("IsActive"))
			{
				bIssueIsActive = (Boolean) aobjItemValues[i];
			}

			if (asItemNames[i].equalsIgnoreCase("IssueId"))
			{
				iIssueId = (Integer) aobjItemValues[i];
			}

			// Item positions are passed 1-based: the first column (i=0) goes out as position 1.
			formatItem(handler, (1+i), asItemNames[i], aobjItemValues[i]);
		}

		// Add items telling whether the scheduler can meet the desired start and end dates
		assert(bIssueIsActive!=null);
		
		// The && short-circuits, so the scheduler is only queried when one was supplied. iIssueId
		// stays null if no IssueId column was among the items.
		if ((m_scheduler != null) && ! m_scheduler.isScheduledToMeetDesiredStartDate(iIssueId, false))
		{
			XMLSAXAddData.addDataItem(handler, "DesiredStartDateCanBeMetByScheduler", "false");		
		}
		else
		{
			XMLSAXAddData.addDataItem(handler, "DesiredStartDateCanBeMetByScheduler", "true");					
		}
		if ((m_scheduler != null) && ! m_scheduler.isScheduledToMeetDesiredEndDate(iIssueId, false))
		{
			XMLSAXAddData.addDataItem(handler, "DesiredEndDateCanBeMetByScheduler", "false");		
		}
		else
		{
			XMLSAXAddData.addDataItem(handler, "DesiredEndDateCanBeMetByScheduler", "true");					
		}
		
		// Want to base the value of the variance and percentage on the actual values without formatting rounding errors
		assert (lIssueWorkDone >= 0);
		assert(bWorkPlannedHasTasks != null);

		// The variance is computed from the raw long values before formatting, as done + remaining
		// − planned. For example, done 3, remaining 5 and planned 6 give +2 (more work than
		// planned), while planned 10 gives −2.
		XMLSAXAddData.addDataItem(handler, "WorkPlannedVariance", XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, lIssueWorkDone+lIssueWorkRemaining-lIssueWorkPlanned));

		XMLSAXAddData.addDataItem(handler, "WorkPlannedVarianceUnits", m_sWorkEffortDisplayUnits);

		// The percentage is computed only for nonzero planned work, which keeps the planned value
		// out of a zero divisor; zero planned work yields "0". With variance 2 and planned 8,
		// roundedPercentage receives (2, 8).
		if (lIssueWorkPlanned != 0)
			XMLSAXAddData.addDataItem(handler, "WorkPlannedVariancePercentage", String.valueOf(XMLGeneratorUtils.roundedPercentage(lIssueWorkDone+lIssueWorkRemaining-lIssueWorkPlanned, lIssueWorkPlanned)));
		else
			XMLSAXAddData.addDataItem(handler, "WorkPlannedVariancePercentage", "0");

		XMLSAXAddData.addDataItem(handler, "PercentageCompleteTotalUnits", m_sWorkEffortDisplayUnits);
		// The Boolean flag is auto-unboxed here, so an IssueHasTasks column must have appeared
		// among the items.
		if (bWorkPlannedHasTasks)
		{
			// Zero remaining work reports exactly 100 rather than a computed ratio.
			if (lIssueWorkRemaining == 0)
			{
				// Avoid any rounding errors
				XMLSAXAddData.addDataItem(handler, "PercentageCompleteTotal", "100");
			}
			else
			{
				// The share of done over all known work: done 3 with remaining 1 calls
				// roundedPercentage(3, 4).
				int iTotalWork = XMLGeneratorUtils.roundedPercentage(lIssueWorkDone, lIssueWorkRemaining+lIssueWorkDone);
				XMLSAXAddData.addDataItem(handler, "PercentageCompleteTotal", String.valueOf(iTotalWork));
			}
		}
		// If the item has no tasks then don't generate a PercentageCompleteTotal element (so that it comes out as blank)
	}
	
	public void formatItem(ContentHandler handler, int iItemPos, String sItemName, Object objItemValue) throws NumberFormatException, SAXException, SQLException, ApplicationException
	{
		if (sItemName.equalsIgnoreCase("IssueWorkDone") || sItemName.equalsIgnoreCase("IssueWorkPlanned") || sItemName.equalsIgnoreCase("IssueWorkRemaining"))
		{
			// A null work value is written as a null data item. The units item is always added
			// under the name plus "Units", for example IssueWorkDoneUnits.
			XMLSAXAddData.addDataItem(handler, sItemName, (objItemValue==null) ? null : XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, ((Number) objItemValue).longValue()));
			XMLSAXAddData.addDataItem(handler, sItemName + "Units", m_sWorkEffortDisplayUnits);
		}
		else
		{
			super.formatItem(handler, iItemPos, sItemName, objItemValue);
		}
	}	
}
