package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * ProjectPlanIssuesCostFormatter formats the cost and work done values of the project plan issues.
 */
public class ProjectPlanIssuesCostFormatter extends KeturaSAXFormatterImpl
{
	/**
	 * Constructor for ProjectPlanIssuesCostFormatter.
	 * 
	 * @param db an IDatabase instance.
	 * @param cn a database connection.
	 * @param localeFromRequest a Locale initiated from the request locale.
	 * @param columnsNotToBeOutput an array of Strings of the column names which should not be output.
	 * @throws SQLException on SQL related errors.
	 * @throws ApplicationException on application errors.
	 */
	public ProjectPlanIssuesCostFormatter(final IDatabase db, final Connection cn, final Locale localeFromRequest, final String[] columnsNotToBeOutput) throws SQLException, ApplicationException {

		super(db, cn, localeFromRequest, columnsNotToBeOutput);
	}

	/**
	 * @see KeturaSAXFormatterImpl#formatItem(ContentHandler, int, String, Object)
	 */
	@Override
	public void formatItem(final ContentHandler contentHandler, final int iItemType, final String itemName, final Object value) throws NumberFormatException, SAXException, SQLException, ApplicationException
	{
		// Column names are matched ignoring case.
		if (itemName.equalsIgnoreCase("IssueCost")) {

			if (shouldColumnBeOutput("IssueCost")) {
	
				// The query sums in BIGINT, so the value is read as a long before being converted
				// to a rounded currency value.
				formatCurrencyItem(contentHandler, "IssueCost", XMLGeneratorUtils.calculateCurrencyRoundedCostFromProductOfWorkAndHourlyCost(Utils.getNumber(value).longValue(), shouldCurrencyValuesBeOutputToTwoDecimalPlaces()));
			}
			else {
				
				// Replace the value with a marker so the client knows that the current user has no permission
				// to view cost values.
				XMLSAXAddData.addDataItem(contentHandler, "IssueCost", "NO_PERMISSION");			
			}
		}
		// Format the work done in the work effort display units.
		else if(itemName.equalsIgnoreCase("IssueWorkDone")) {

			// A null value gives a null item. Integer.parseInt throws NumberFormatException for a
			// value with a fraction or outside the int range.
			XMLSAXAddData.addDataItem(contentHandler, itemName, (value == null) ? null : XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, Integer.parseInt(Utils.getNumber(value).toString())));
			// DurationUnits is added after every IssueWorkDone item, even when the work value is
			// null.
			XMLSAXAddData.addDataItem(contentHandler, "DurationUnits", m_sWorkEffortDisplayUnits);
		}
		else {

			// Just let the standard formatter handle the field.
			super.formatItem(contentHandler, iItemType, itemName, value);
		}
	}
}
