package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * ProjectPlanFormatter adds the desired duration of a project plan to its formatted record.
 */
public class ProjectPlanFormatter extends KeturaFormatterImpl
{
	/**
	 * Constructor for ProjectPlanFormatter
	 *  
	 * @throws SQLException on SQL related errors
	 * @throws ApplicationException on application errors
	 * 
	 * @param db an IDatabase instance
	 * @param cn a database connection
	 * @param locale a Locale initiated from the request locale
	 */
	public ProjectPlanFormatter(final IDatabase db, final Connection cn, final Locale locale) throws SQLException, ApplicationException {
		
		// The base class sets up the number formats and system properties used below.
		super(db, cn, locale);
	}
	
	/**
	 * @see KeturaFormatterImpl#formatItems(Element, String[], Object[])
	 */
	public void formatItems(final Element recordElement, final String[] colNames, final Object[] colValues) throws SQLException, ApplicationException {

    	// The base items are written first, so the duration items are appended after them.
    	super.formatItems(recordElement, colNames, colValues);
    	
    	// Get the start and desired completion dates.
  		final Date startDate = (Date) colValues[indexFromItemName("StartDateTime", colNames)];
  		// Both columns must be present in the record. Their values are cast to Date and may be
  		// null.
  		final Date endDate = (Date) colValues[indexFromItemName("DesiredCompletionDateTime", colNames)];

  		// If either date is missing, both items are still added with null values.
  		if (startDate != null && endDate != null) {
  			
  			// The desired duration in days between the start and desired completion dates.
  			final double durationDays = ((endDate.getTime() - startDate.getTime())/8.64E07);

  			// The millisecond difference is divided by 8.64E07, the number of milliseconds in a
  			// day. For example, 36 hours gives 129,600,000 ms, which is 1.5 days, formatted with
  			// at most two decimals.
  			final String durationString = m_dfNumberToTwoDecimalPlacesExcludingDecimalPlaceIfZero.format(durationDays);
  			// Using the current child count plus one places each new item after those already
  			// added.
  			formatItem(recordElement, recordElement.getChildNodes().getLength() + 1, "DesiredDuration", durationString);
  			formatItem(recordElement, recordElement.getChildNodes().getLength() + 1, "DesiredDurationUnits", XMLGeneratorUtils.timeUnitsString(m_mapOfSystemProperties, 2));
  		}
  		else {
  			formatItem(recordElement, recordElement.getChildNodes().getLength() + 1, "DesiredDuration", null);
  			formatItem(recordElement, recordElement.getChildNodes().getLength() + 1, "DesiredDurationUnits", null);
  		}
	
	}

}
