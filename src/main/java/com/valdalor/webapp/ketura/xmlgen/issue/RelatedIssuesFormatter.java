/*
 * Formats each row of the related-issues query. Every column is passed unchanged to the inherited
 * formatItem, and then a Direct item is added, computed from the DirectRelation and
 * DirectRelation2 columns.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

class RelatedIssuesFormatter extends KeturaFormatterImpl 
{

	public RelatedIssuesFormatter(IDatabase db, Connection con, Locale locale) throws SQLException, ApplicationException 
	{
		super(db, con, locale);
	}
	
    @Override
	public void formatItems(Element recordsetElement, String strItemNames[], Object aobjItemValues[]) throws SQLException, ApplicationException
    {
    	Number direct = null;
    	Number direct2 = null;
    	// The names and values are paired by index, so their lengths must match.
    	if(strItemNames.length != aobjItemValues.length)
            throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
        for(int i = 0; i < strItemNames.length; i++)
        {
            if(strItemNames[i].equalsIgnoreCase("DirectRelation"))
        	    direct = (Number)aobjItemValues[i];
        	if(strItemNames[i].equalsIgnoreCase("DirectRelation2"))
        	    direct2 = (Number)aobjItemValues[i];
        	// Column positions passed to formatItem are 1-based.
        	formatItem(recordsetElement, i + 1, strItemNames[i], aobjItemValues[i]);
        }
        // A relation found in only one direction gives 0 + -1 = -1, which is written as "0". No
        // relation in either direction gives -2, which is written as "-1".
        XMLAddData.addDataItem(recordsetElement, "Direct", ((direct.intValue() + direct2.intValue() == -1) ? "0":"-1"));
    }
}
