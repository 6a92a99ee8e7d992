package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.GlobalProperty;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates a list of year options for use by the list control.
 * This list starts from the year the system was created and continues
 * through the current year and the following 14 years, in ascending order.
 */
public class YearOptions implements IXMLRecordsetGenerator {

    /**
     * The number of years, starting with the current year, added to the selection
     * list.
     * <p>
     * @see #generate
     */
	private static final int YEAR_OFF_SET = 15;
	
	/**
	 * Return a set of PermissionBases describing the permissions required by the user to obtain a list of year options.
	 * No permission is required.
	 * <p>
	 * @param servletContext The servlet context.
	 * @param request The servlet request.
	 * @param antecendentNodeInformation Information about the XML node immediately
	 *                                   preceding this node.
	 * @return The permissions that the user must currently
	 *         possess to generate this XML.
	 */
	public PermissionBase[] getRequiredPermissions(final ServletContext servletContext, final HttpServletRequest request, final Element antecendentNodeInformation) {
		
		// The list holds only years, so any caller may obtain it.
		return NO_PERMISSION_REQUIRED;
	}

	/**
	 * Generate XML describing the year options.
	 * <p>
	 * @param iDatabase A database object.
	 * @param connection The open database connection to use for processing this request.
	 * @param option The Option element.
	 * @param servletContext The servlet context.
	 * @param request The servlet request.
	 * @param response The servlet response.
	 * @param nStartRecordNumber The start record.  This will be <code>-1</code> if the entire recordset
	 *                           should be returned, or <code>-2</code> if the meta information should
	 *                           be returned.
	 * @param nEndRecordNumber The end record number.
	 * @param processingSchema A value indicating whether we are processing only the schema.
	 * @throws SQLException A database error has occurred whilst generating this XML.
	 * @throws ApplicationException An application exception has occurred.
	 */
	public void generate(final IDatabase iDatabase, final Connection connection, final Element option, final ServletContext servletContext, final HttpServletRequest request,
			final HttpServletResponse response, final int nStartRecordNumber, final int nEndRecordNumber, final boolean processingSchema) throws SQLException, ApplicationException {
		
		// The schema is added before the processingSchema check, so schema-only requests still
		// describe Year.
		XMLAddData.addSchemaItem(XMLAddData.addSchemaElement(option),"Year",19);
		
		if ( processingSchema ) {
			return;
		}		
		// The current year is taken from a UTC Gregorian calendar.
		final int nYearNow = DateUtils.getNewUTCGregorianCalendar().get(Calendar.YEAR);
		
		//Get the year that the system was created from the Database.
		final Calendar objCalendar = Calendar.getInstance();
		// The property must hold epoch milliseconds as a decimal string. A missing or non-numeric
		// value makes Long.parseLong throw NumberFormatException.
		objCalendar.setTimeInMillis(Long.parseLong(GlobalProperty.getGlobalPropertyCached(iDatabase,connection,"DatabaseCreationTimeInMilliseconds")));
				
		//Create a year list from the year the system was created up to, but not including, the current year.
		for (int i = objCalendar.get(Calendar.YEAR); i < nYearNow; i++) {
			// If the creation year is the current year or later, this loop adds nothing.
			XMLAddData.addDataItem(XMLAddData.addRecordElement(option),"Year",Integer.toString(i));
		}
		
		//Add a fixed range to the list of years from the current year.  
		for (int i = 0; i < YEAR_OFF_SET; i++) {
			// Fifteen years are always added from the current year onward. For example, a creation
			// year two before now gives 2 + 15 = 17 records, in ascending order.
			XMLAddData.addDataItem(XMLAddData.addRecordElement(option),"Year",Integer.toString(nYearNow + i));
		}
	}
}
