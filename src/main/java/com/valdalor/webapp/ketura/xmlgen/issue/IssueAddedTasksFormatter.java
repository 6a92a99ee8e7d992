/*
 * A SAX item formatter for added-task rows that expands the WorkPlanned column into raw seconds, a
 * formatted value and a units label. All other columns go to the inherited formatting.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class IssueAddedTasksFormatter extends KeturaSAXFormatterImpl {

	public IssueAddedTasksFormatter(final IDatabase database, final Connection con, final Locale locale) throws SQLException,
			ApplicationException {
		super(database, con, locale);
	}

	@Override
	public void formatItem(ContentHandler xmlout, final int i, String name, final Object value) throws SQLException,
			ApplicationException, SAXException {
		// The name is matched ignoring case, so the three items are named after the incoming
		// column name.
		if (name.equalsIgnoreCase("WorkPlanned")) {
			// For a null value, both the seconds item and the formatted
			// WorkPlanned item receive null.
			XMLSAXAddData.addDataItem(xmlout, name + "Seconds", value == null ? null : String.valueOf(value));
			// The formatted value uses the inherited time-unit format, system properties and
			// display-unit setting. The raw value must be a Number.
			XMLSAXAddData.addDataItem(xmlout, name,
					value == null ? null
							: XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit,
									m_mapOfSystemProperties, m_iWorkEffortDisplayUnits,
									((Number) value).longValue()));
			// The units label is written even when the value is null.
			XMLSAXAddData.addDataItem(xmlout, name + "Units", m_sWorkEffortDisplayUnits);
		} else {
			super.formatItem(xmlout, i, name, value);
		}
	}
}
