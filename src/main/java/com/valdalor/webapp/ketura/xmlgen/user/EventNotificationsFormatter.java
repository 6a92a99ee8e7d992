package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class extends KeturaFormatterImpl and overrides the formatItem method to format the EventTypeId into the Name in XML.
 */
public class EventNotificationsFormatter extends KeturaFormatterImpl
	{
	/** Map of all the Event Types along with their name and description. */
	private Map m_mapEventTypeDescription = null;

	/**
	 * Constructs an EventNotificationsFormatter object for the specified locale.
	 * @param database the live connection to the database.
	 * @param connection the open database connection.
	 * @param locale the locale for the formatter.
	 * @exception SQLException thrown by derived implementations.
	 * @exception ApplicationException thrown by derived implementations.
	 */
	public EventNotificationsFormatter(final IDatabase database, final Connection connection, final Locale locale)
	throws SQLException, ApplicationException
		{
		// The superclass constructor has to run first. The event type map is loaded once per
		// formatter, not once per record.
		super(database, connection, locale);
		// Get the map to map each EventTypeId to its Name and Description.
		m_mapEventTypeDescription = L10n.getEventTypeInformationMap(locale);
		}

	/**
	 * Formats a single item of a record into a data item.
	 * <p>{@inheritDoc}</p>
	 */
	public void formatItem(final Element record, final int columnNo, final String itemName, final Object itemValue)
	throws SQLException, ApplicationException
		{
		if (itemName.equalsIgnoreCase("NotificationId"))
			{
			// A non-null value must be an Integer, or the cast throws ClassCastException.
			XMLAddData.addDataItem(record, itemName, itemValue == null ? null : String.valueOf((Integer) itemValue));
			}
		else
			if (itemName.equalsIgnoreCase("ComponentName"))
				{
				// If the value is null, replace it with 'Any'.
				if (itemValue == null)
					{
					// The left outer join leaves the name null when the notification has no
					// component.
					XMLAddData.addDataItem(record, itemName, "Any");
					}
				else
					XMLAddData.addDataItem(record, itemName, itemValue.toString());
				}
			else
				if (itemName.equalsIgnoreCase("ComponentName"))
					{
					if (itemValue != null)
						{
						XMLAddData.addDataItem(record, itemName, itemValue.toString());
						}
					}
				else
					if (itemName.equalsIgnoreCase("EventTypeId"))
						{
						// If the value is null, replace it with 'Any'.
						if (itemValue == null)
							{
							// EventTypeId is written as a 'Name' item, not under its own name. The
							// map is keyed by the column value itself, and the first entry of its
							// String array is used. An id absent from the map gives null and then
							// a NullPointerException.
							XMLAddData.addDataItem(record, "Name", "Any");
							}
						else
							XMLAddData.addDataItem(record, "Name", ((String[]) m_mapEventTypeDescription.get(itemValue))[0]);
						}
					else
						super.formatItem(record, columnNo, itemName, itemValue);

		}
	}
