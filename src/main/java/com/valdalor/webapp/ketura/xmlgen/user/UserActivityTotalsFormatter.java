package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A SAX object for writing totals items to the SAX structure. If the user does
 * not have permission to view the cost totals then a permission-not-granted item
 * is output in place of the total cost.
 * <p>
 * This class formats two columns Total Work Done and Total Cost of which the Total Cost
 * can be hidden according to permissions.
 * <p>
 * The input values are the UserWorkDone and UserWorkDoneCost items.
 */
public class UserActivityTotalsFormatter extends KeturaSAXFormatterImpl
{
	/**
	 * Sets up the SAX item formatter with the columns that are not to be output.
	 *
	 * @param db Database provider
	 * @param aConnection Database connection
	 * @param theLocale The locale for formatting
	 * @param theColumnsNotToBeOutput The string array of column names in the
	 * SQL that are not to be output.
	 */
	public UserActivityTotalsFormatter(IDatabase db, Connection aConnection, Locale theLocale, String[] theColumnsNotToBeOutput) throws SQLException, ApplicationException
	{
		super(db, aConnection, theLocale, theColumnsNotToBeOutput);
	}

	/**
	 * Adds a totals row for the user activity total rows. (This does not
	 * format any items in the SQL row but uses the passed in arguments.)
	 *
	 * @param xml The SAX content handler to write the item data values to
	 * @param theItemNames The unformatted item names
	 * @param theData The unformatted item values to format
	 */
	@Override
	public void formatItems(ContentHandler xml, String[] theItemNames, Object[] theData) throws SQLException, ApplicationException, SAXException
	{
		// Mismatched arrays are rejected before anything is written.
		if(theItemNames.length != theData.length)
			throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");

		Long objWorkDone = null;
		Double objWorkDoneCost = null;
		for(int iIndex = 0; iIndex < theItemNames.length; iIndex++)
		{
			// Names match case-insensitively; if a name repeats, the last value wins.
			if(theItemNames[iIndex].equalsIgnoreCase(COLNAME_WORK_DONE))
			{
				// The assertions only run when assertions are enabled. Without them, a wrong type
				// fails at the cast and a missing item leaves null.
				assert((theData[iIndex] != null) && (theData[iIndex] instanceof Long));
				objWorkDone = (Long)theData[iIndex];
			}
			if(theItemNames[iIndex].equalsIgnoreCase(COLNAME_WORK_DONE_COST))
			{
				assert((theData[iIndex] != null) && (theData[iIndex] instanceof Double));
				objWorkDoneCost = (Double)theData[iIndex];
			}
		}
		assert(objWorkDone != null);
		assert(objWorkDoneCost != null);

		formatWorkItem(xml, ITEMNAME_TOTAL_WORK_DONE, objWorkDone);
		// Without cost permission a permission-not-granted item takes its place, so a TotalCost
		// item is always written.
		if(shouldColumnBeOutput(ITEMNAME_TOTAL_COST))
			formatCurrencyItem(xml, ITEMNAME_TOTAL_COST, objWorkDoneCost);
		else
			formatItemPermissionNotGranted(xml, ITEMNAME_TOTAL_COST);
	}

	/**
	 * These names must match the item names the generators pass in, such as
	 * UserActivityByProjectPlanTotal's UserWorkDone and UserWorkDoneCost.
	 */
	private static final String COLNAME_WORK_DONE = "UserWorkDone";
	private static final String COLNAME_WORK_DONE_COST = "UserWorkDoneCost";
	private static final String ITEMNAME_TOTAL_WORK_DONE = "TotalWorkDone";
	private static final String ITEMNAME_TOTAL_COST = "TotalCost";
}
