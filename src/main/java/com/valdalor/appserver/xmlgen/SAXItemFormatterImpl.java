package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;

import java.sql.SQLException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Formats data items to a SAX stream.
 */
public class SAXItemFormatterImpl implements ISAXFormatter {
	/**
	 * The implementation to use.
	 */
	public static final ISAXFormatter FORMATTER
			= new SAXItemFormatterImpl();
	/**
	 * -1 can never be one of the 0-based indexes that indexFromItemName returns.
	 */
	public static final int NO_COLUMN = -1;

	/**
	 * Constructor.
	 */
	protected SAXItemFormatterImpl () {
		super();
		return;
	} //	constructor

	/**
	 * Formats a list of items.
	 *
	 * @param ch the content handler
	 * @param asItemNames the item names
	 * @param aobjItemValues the item values
	 * @throws SQLException if a JDBC-related error occurs
	 * @throws SAXException if an error occurs as a result of SAX
	 * @throws ApplicationException if an application error occurs
	 */
	public void formatItems (ContentHandler ch, String[] asItemNames,
			Object[] aobjItemValues)
			throws SQLException, ApplicationException, SAXException {
		// Checked before anything is written, so mismatched arrays produce no partial output.
		if (asItemNames.length != aobjItemValues.length) {
			throw new IllegalArgumentException("There must be the same number of"
					+ " elements in asItemNames and"
					+ " aobjItemValues.");
		}

		for (int i = 0; i < asItemNames.length; i++) {
			// Item numbers are 1-based: index 0 is passed as item 1.
			formatItem(ch, i + 1, asItemNames[i], aobjItemValues[i]);
		}
	}

	/**
	 * Scans through a list of item names looking for a specific item name,
	 * and returns its index.
	 *
	 * @param strColumn the column name; compared by ignoring case
	 * @param asColumn the list of acceptable column names
	 * @return the index of the column name
	 */
	public static int indexFromItemName (String strColumn, String[] asColumn) {
		// Linear and case-insensitive, and the first match wins. For "name" in {"ID", "Name"} this
		// returns 1. A null strColumn never matches and ends in the exception below.
		for (int iName = 0; iName < asColumn.length; iName++) {
			if (asColumn[iName].equalsIgnoreCase(strColumn))
				return iName;
		}

		//	We didn't find the column name, so throw an exception.
		throw new IllegalArgumentException("The requested column did not exist"
				+ " in the array of column names.");
	} //	method: indexFromItemName

	/**
	 * Formats a single data item for output in a stream.
	 *
	 * @param ch the content handler
	 * @param nItemNumber the item number, 1-based
	 * @param strColumn the item name
	 * @param oData the item value, or <CODE>null</CODE>
	 * @throws SQLException if a JDBC-related error occurs
	 * @throws SAXException if an error occurs as a result of SAX
	 * @throws ApplicationException if an application error occurs
	 */
	protected void formatItem (ContentHandler ch, int nItemNumber, String strColumn,
			Object oData)
			throws SQLException, ApplicationException, SAXException {
		// A null value is passed on as null rather than the text "null". Other values use
		// toString.
		XMLSAXAddData.addDataItem(ch, strColumn, (oData == null)? null: oData.toString());
		return;
	} //	method: formatItem
}
