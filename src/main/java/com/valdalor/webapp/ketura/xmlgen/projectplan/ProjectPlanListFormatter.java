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
 * Formats project plan list rows, adding the actual or scheduled dates and
 * the percentage complete derived from WorkDone and WorkRemaining.
 */
public class ProjectPlanListFormatter extends KeturaSAXFormatterImpl {

	/**
	 * Create a ProjectPlanListFormatter
	 * @param database
	 * @param connection
	 * @param oLocale
	 * @throws java.sql.SQLException
	 * @throws ApplicationException
	 */
    public ProjectPlanListFormatter(IDatabase database, Connection connection, Locale oLocale) throws SQLException, ApplicationException {
        super(database, connection, oLocale);
    }

	/**
	 * Add useful information about completion date associated with this item.
	 */
    @Override
	public void formatItems(ContentHandler sax, String[] asColumn, Object[] aoValue) throws SQLException, ApplicationException, SAXException {

		// this one does the date stuff
        formatItemsIncludingActualOrScheduledDates(sax, asColumn, aoValue);

		final Number oWorkDone = Utils.getNumber(aoValue[indexFromItemName("WorkDone", asColumn)]);
		final Number oWorkRemaining = Utils.getNumber(aoValue[indexFromItemName("WorkRemaining", asColumn)]);
		assert(oWorkDone != null);
		assert(oWorkRemaining != null);
		final long lWorkDone = oWorkDone.longValue();
		final long lWorkRemaining = oWorkRemaining.longValue();
		if (lWorkDone + lWorkRemaining != 0) {
			XMLSAXAddData.addDataItem(sax, "PercentageComplete", String.valueOf(XMLGeneratorUtils.roundedPercentage(lWorkDone, lWorkDone + lWorkRemaining)));
		}
	}
    
	/**
	 * Work done and work remaining are formatted as work items; all other
	 * columns are passed on to the superclass.
	 */
    @Override
	public void formatItem(ContentHandler sax, int iIndex, String sColumnName, Object value) throws NumberFormatException, SAXException, SQLException, ApplicationException {
		if (sColumnName.equalsIgnoreCase("WorkRemaining") | sColumnName.equalsIgnoreCase("WorkDone")) {
			formatWorkItem(sax, sColumnName, ((Number) value).longValue());
		}
		else {
			super.formatItem(sax, iIndex, sColumnName, value);
		}
	}

}
