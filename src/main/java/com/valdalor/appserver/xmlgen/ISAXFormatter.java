package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;

import java.sql.SQLException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Outputs SAX events for items in a record from a query procedure.
 */

public interface ISAXFormatter
{
    /**
     * Format an item.
     * @param handler The SAX handler.
     * @param asItemNames The names of the items from the query procedure.
     * @param aobjItemValues The values of the items.
     * @throws SQLException
     * @throws ApplicationException
     */
    
    public void formatItems( ContentHandler handler, String[] asItemNames, Object[] aobjItemValues ) throws SQLException,
                                                                                                            ApplicationException,
                                                                                                            SAXException;
}
