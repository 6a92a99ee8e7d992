/*
 * Formats each row of the current-task recordset as SAX data items. Every column is passed on
 * unchanged through the inherited formatItem, and the columns named TaskId, IssueId, TaskSummary
 * and IssueSummary (matched case-insensitively) are also captured. After the columns, two labelled
 * items are added that pair each id with its summary.
 */
package com.valdalor.webapp.ketura.xmlgen.task;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Adds combined id-and-summary data items for each task and its issue.
 */
public class CurrentTaskOptionsFormatter extends KeturaSAXFormatterImpl {

	public CurrentTaskOptionsFormatter (IDatabase oDatabase, Connection cnnOpen, Locale locale) throws SQLException, ApplicationException {
		super(oDatabase, cnnOpen, locale);
	}

	/**
	 * A column absent from the row leaves its string empty, so TaskId 12 with no TaskSummary
	 * column yields "T12: ". A null value becomes the text "null" through String.valueOf.
	 */
	public void formatItems(ContentHandler handler, String[] asItemNames, Object[] aobjItemValues) throws SAXException, SQLException, ApplicationException {

		String sTaskId = "";
		String sIssueId = "";
		String sTaskSummary = "";
		String sIssueSummary = "";
		
		if (asItemNames.length != aobjItemValues.length)
			throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
		for (int i = 0; i < asItemNames.length; i++) {
			if (asItemNames[i].equalsIgnoreCase("TaskId"))
				sTaskId = String.valueOf(aobjItemValues[i]);
			if (asItemNames[i].equalsIgnoreCase("IssueId"))
				sIssueId = String.valueOf(aobjItemValues[i]);
			if (asItemNames[i].equalsIgnoreCase("TaskSummary"))
				sTaskSummary = String.valueOf(aobjItemValues[i]);
			if (asItemNames[i].equalsIgnoreCase("IssueSummary"))
				sIssueSummary = String.valueOf(aobjItemValues[i]);
		
			formatItem(handler, i+1, asItemNames[i], aobjItemValues[i]);
		}
		// Added after the loop, so these follow the row's own items; TaskId 12 with TaskSummary
		// "Fix login" gives "T12: Fix login", and IssueId 4 gives a label starting "I4: ".
		XMLSAXAddData.addDataItem(handler, "TaskIdAndSummary", "T" + sTaskId + ": " + sTaskSummary);
		XMLSAXAddData.addDataItem(handler, "IssueIdAndSummary", "I" + sIssueId + ": " + sIssueSummary);
	}
}
