/*
 * Writes one row of a user's issue activity as SAX data items and appends a cost item for the work
 * done on the issue. formatItems walks the paired name and value arrays and sends every item
 * except HourlyCost through formatItem. Along the way it keeps the work seconds and the hourly
 * cost for the IssueWorkDoneCost item, which it writes after the loop. Columns barred by the list
 * given to the constructor are written as no-permission markers.
 */
package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;

class UserActivityByIssueFormatter extends KeturaSAXFormatterImpl {
	
	public UserActivityByIssueFormatter(IDatabase aobjDatabase, Connection conn, Locale filterLocale, String[] asColumnsNotToBeOutput) throws SQLException, com.valdalor.application.ApplicationException  {
		super(aobjDatabase,conn,filterLocale, asColumnsNotToBeOutput);
	}
	
	public void formatItems(ContentHandler handler, String[] asItemNames, Object[] aobjItemValues) throws java.sql.SQLException, com.valdalor.application.ApplicationException, org.xml.sax.SAXException {
		
		// Names and values are paired by index, so arrays of unequal length are refused before any
		// item is written.
		if (asItemNames.length != aobjItemValues.length) {
			throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
		}
		
		Number numIssueTimeInSeconds = null;
		Integer iHourlyCost = null;
		
		for (int i = 0; i < asItemNames.length; i++) {
		    // HourlyCost is never written as its own item; its value is only kept for the cost
		    // calculated below.
		    if (asItemNames[i].equalsIgnoreCase("HourlyCost")) {
                iHourlyCost = (Integer)aobjItemValues[i];
            } else { 
				if (asItemNames[i].equalsIgnoreCase("IssueWorkDone")) {
					numIssueTimeInSeconds = Utils.getNumber(aobjItemValues[i]);
				}
				// Item numbers are one-based, so the item at index 0 is passed as 1.
				formatItem(handler, i + 1, asItemNames[i], aobjItemValues[i]);
			}
		}
		
		if (shouldColumnBeOutput("HourlyCost")) {
		    // A missing work value or hourly cost is passed as 0, so the cost item is still
		    // written when either column is absent.
		    formatCurrencyItem(handler, "IssueWorkDoneCost", XMLGeneratorUtils.calculateCurrencyRoundedCost(numIssueTimeInSeconds == null ? 0 : numIssueTimeInSeconds.longValue(), iHourlyCost == null ? 0 : iHourlyCost.intValue(),shouldCurrencyValuesBeOutputToTwoDecimalPlaces()));
		} else {
		    formatItemPermissionNotGranted(handler, "IssueWorkDoneCost");
		}
	}
	
	public void formatItem(ContentHandler handler, int iItemNumber, String sItemName, Object objItemValue) throws NumberFormatException, org.xml.sax.SAXException, java.sql.SQLException, com.valdalor.application.ApplicationException {
		
		// IssueWorkDone is written whatever the column list says; only the other items are checked
		// against it.
		if (sItemName.equalsIgnoreCase("IssueWorkDone")) {

			// The number's string form must parse as a long, so a value such as 12.5 makes
			// Long.valueOf throw NumberFormatException.
			long iWorkEffortToFormat = Long.valueOf(Utils.getNumber(objItemValue).toString()).longValue();

			XMLSAXAddData.addDataItem(handler, sItemName, XMLGeneratorUtils.formatWorkValue( m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, Long.valueOf(iWorkEffortToFormat)));
			XMLSAXAddData.addDataItem(handler, "IssueWorkDoneUnits", m_sWorkEffortDisplayUnits);
		} else {
		    if (shouldColumnBeOutput(sItemName)) {
		        XMLSAXAddData.addDataItem(handler, sItemName, (objItemValue == null ? null : objItemValue.toString()));
		    } else {
		        XMLSAXAddData.addDataItem(handler,sItemName,"NO_PERMISSION");
		    }
		}
	}
}
