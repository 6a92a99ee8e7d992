/*
 * Formats each version row for SAX output. It writes all columns through the inherited formatter,
 * then, when Version is non-null, adds a DescriptionFormatted item built from localized resource
 * string "1202" with the row's Version and Description substituted in.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ComponentVersionListFormatter extends KeturaSAXFormatterImpl
{
    public ComponentVersionListFormatter(IDatabase database, Connection connection, Locale locale) throws SQLException, ApplicationException
    {
        super(database, connection, locale);
    }

    @Override
    public void formatItems(ContentHandler contentHandler, String[] asItemNames, Object[] aobjItemValues) throws SQLException, ApplicationException, SAXException
    {
        // Writes the raw columns first, so DescriptionFormatted follows them in the event stream.
        super.formatItems(contentHandler, asItemNames, aobjItemValues);

        // Rows with a null Version get no DescriptionFormatted item. A null Description on its own
        // does not suppress the item.
        if (aobjItemValues[indexFromItemName("Version", asItemNames)] != null)
        {
            // The resource text is looked up in the formatter's locale; Version is the first
            // replacement value and Description the second.
            XMLSAXAddData.addDataItem(contentHandler, "DescriptionFormatted", I18nUtils.replace(
                L10n.getResourceString(m_locale, "1202"), aobjItemValues[indexFromItemName("Version", asItemNames)], aobjItemValues[indexFromItemName("Description", asItemNames)]));
        }
    }
}
