/*
 * Turns each grouped row of the issue work journal query into SAX XML items. formatItems walks the
 * row's columns in order, keeps the hourly cost aside and formats every other column through
 * formatItem. It then adds one derived work entry cost item. formatItem renders the summed
 * duration in the configured work-effort units, renders the start and end times as date and time,
 * and hands every other column to the base formatter.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class IssueWorkJournalFormatter extends KeturaSAXFormatterImpl
{
	
	public IssueWorkJournalFormatter(IDatabase oDatabase, Connection oConnection, Locale locale,final String[] p_asColumnsToIgnore) throws SQLException, ApplicationException{
		super(oDatabase,oConnection,locale, p_asColumnsToIgnore);	
	}
	
	public void formatItems(ContentHandler p_oXMLDocument, String[] p_asItemNames, Object[] p_aobjItemValues) throws NumberFormatException, SAXException, SQLException,
			ApplicationException
	{

		// Names and values are matched by index, so arrays of different lengths would pair columns
		// with the wrong values; the check fails before any XML is written.
		if (p_asItemNames.length != p_aobjItemValues.length)
				throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
		Integer oUserHourlyCostAsInteger = null;
		Number oUserWorkEntryDurationAsNumber = null; 

		for (int iIndex = 0; iIndex < p_asItemNames.length; iIndex++)
		{
			// The hourly cost is never written as its own item; it only feeds the cost calculation
			// below, and the cast expects the column to arrive as an Integer.
			if(p_asItemNames[iIndex].equalsIgnoreCase("UserHourlyCost"))
			{
				oUserHourlyCostAsInteger = (Integer)p_aobjItemValues[iIndex];
			}else{
				
				// Having no else here is deliberate: the duration is kept for the cost and is
				// still written out by the formatItem call below.
				if(p_asItemNames[iIndex].equalsIgnoreCase("UserWorkDone"))
				{
					oUserWorkEntryDurationAsNumber= Utils.getNumber(p_aobjItemValues[iIndex]);
				}
			
				// formatItem receives a one-based column position, so the first column is passed
				// as 1.
				formatItem(p_oXMLDocument, iIndex+1, p_asItemNames[iIndex], p_aobjItemValues[iIndex]);
			}			
		}
		
		// calculate the user's work entry cost
		double dWorkEntryCost = XMLGeneratorUtils.calculateCurrencyRoundedCost(
				oUserWorkEntryDurationAsNumber == null ? 0 : oUserWorkEntryDurationAsNumber.longValue(), // work entry duration
				oUserHourlyCostAsInteger == null ? 0 : oUserHourlyCostAsInteger.intValue(), // hourly cost
				shouldCurrencyValuesBeOutputToTwoDecimalPlaces());
		
		// If the duration or the hourly cost was absent, it counted as 0 above, so the cost is 0.
		// Without cost permission the item is still written, holding NO_PERMISSION, so every row
		// has the same items.
		if(shouldColumnBeOutput(IssueWorkJournal.COLNAME_USER_WORK_DONE_COST))
		{
			formatCurrencyItem(p_oXMLDocument,IssueWorkJournal.COLNAME_USER_WORK_DONE_COST, dWorkEntryCost);
		}else{
			XMLSAXAddData.addDataItem(p_oXMLDocument, IssueWorkJournal.COLNAME_USER_WORK_DONE_COST, "NO_PERMISSION");
		}	
		
	}	
		
	
		/**
		 * Formats the item into XML.
		 * @param p_oXMLDocument Content handler receiving the output.
		 * @param p_iIndex Items index
		 * @param p_sItemName Name of item
		 * @param p_oItemValue value for item.
		 * @throws NumberFormatException
		 * @throws ApplicationException
		 */
	public void formatItem(ContentHandler p_oXMLDocument,int p_iIndex, String p_sItemName, Object p_oItemValue)
			throws NumberFormatException, SAXException, SQLException, ApplicationException
			{
			// A duration of 0 writes an empty item instead of a formatted zero. DurationUnits
			// follows every duration, even the empty ones.
			if( p_sItemName.equalsIgnoreCase("UserWorkDone"))
			{
				Number oDurationAsNumber = Utils.getNumber(p_oItemValue);
				// Don't output duration if it is 0
				XMLSAXAddData.addDataItem(p_oXMLDocument, p_sItemName, Integer.parseInt(oDurationAsNumber.toString())==0? null : XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit,m_mapOfSystemProperties, m_iWorkEffortDisplayUnits,Integer.parseInt(oDurationAsNumber.toString())));
				XMLSAXAddData.addDataItem(p_oXMLDocument, "DurationUnits", m_sWorkEffortDisplayUnits);				
			}else if(p_sItemName.equalsIgnoreCase("EndDateTime") || p_sItemName.equalsIgnoreCase("StartDateTime"))
			{				 
				// Both date columns must arrive as Timestamp values, or this cast throws.
				formatDateAndTime(p_oXMLDocument, p_sItemName, (Timestamp) p_oItemValue);		
			}
			else
			{
				super.formatItem(p_oXMLDocument, p_iIndex, p_sItemName, p_oItemValue);
			}
	}

}
