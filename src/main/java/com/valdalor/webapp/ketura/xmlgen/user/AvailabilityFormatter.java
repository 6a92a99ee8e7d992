package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * This class extends KeturaFormatterImpl and overrides the formatItem method to format the values of columns whose
 * names start with 'Day' as work values. It also adds a 'Units' data item into the XML which is the Work Hour abbreviation.
 */
public class AvailabilityFormatter extends KeturaFormatterImpl
	{

	/**
	 * The HourAbbreviation for this Ketura installation.
	 */
	String m_sHourAbbreviation = "";



	/**
	 * Constructs a new AvailabilityFormatter object.
	 * @param database the application database on which this generator will operate.
	 * @param connection a possibly transacted connection to the Ketura database.
	 * @param locale the locale for this generator.
	 * @exception SQLException thrown by derived implementations.
	 * @exception ApplicationException thrown by derived implementations.
	 */
	public AvailabilityFormatter(final IDatabase database, final Connection connection, final Locale locale)
	throws SQLException, ApplicationException
		{
		// The superclass constructor must run first, since it supplies the system property map
		// read below. If that lookup yields null, the field holds null rather than the empty
		// default.
		super(database, connection, locale);
		// Get the global property for HourAbbreviation.
		m_sHourAbbreviation = m_mapOfSystemProperties.get("HourAbbreviation");
		}



	/**
	 * Formats an array of data items into XML data items and then adds the 'Units' data item.
	 * @param data the parent XML element that records must be appended to.
	 * @param asItemNames an array of data column names retrieved from a data reader.
	 * @param aobjItemValues an array of data values retrieved from a data reader.
	 * @exception java.lang.IllegalArgumentException if the number of values in asItemNames and aobjItemValues is different.
	 * @exception SQLException thrown by derived implementations.
	 * @exception ApplicationException thrown by derived implementations.
	 */
	public void formatItems(final Element data, final String[] asItemNames, final Object[] aobjItemValues)
	throws SQLException, ApplicationException
		{
		// This is checked before any item is written, so a mismatch leaves the record unchanged.
		if (asItemNames.length != aobjItemValues.length)
			{
			throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
			}
		for (int iItem = 0; iItem < asItemNames.length; iItem++)
			{
			// Column numbers passed on are one-based: item 0 is column 1.
			formatItem(data, iItem + 1, asItemNames[iItem], aobjItemValues[iItem]);
			}
		// 'Units' is added once per record, after all columns, whether or not any 'Day' column was
		// present.
		XMLAddData.addDataItem(data, "Units", m_sHourAbbreviation);

		}



	/**
	 * Formats a single item of a record. Items whose names start with 'Day' are output both as the raw
	 * value (with 'Seconds' appended to the name) and as a formatted work value.
	 * <p>{@inheritDoc}</p>
	 * @exception SQLException thrown by derived implementations.
	 * @exception ApplicationException thrown by derived implementations.
	 */
	public void formatItem(final Element record, final int columnNo, final String itemName, final Object itemValue)
	throws SQLException, ApplicationException
		{
		// The prefix test ignores case, so 'Day1' and 'DAYMON' both match. A 'Day1' column yields
		// 'Day1Seconds' with the raw value and 'Day1' with the formatted work value.
		if (itemName.toUpperCase().startsWith("DAY"))
			{
			super.formatItem(record, columnNo, itemName + "Seconds", itemValue);
			// A null value stays null. Any other value must be a Number, or the cast throws
			// ClassCastException.
			XMLAddData.addDataItem(record, itemName, itemValue == null ? null : XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, 1, ((Number) itemValue).longValue()));
			}
		else
			super.formatItem(record, columnNo, itemName, itemValue);
		}
	}
