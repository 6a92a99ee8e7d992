/*
 * Formats rows of the issue state task set list, writing TaskSetId as null when the query returned
 * null or 0 (no association, or an inactive state) and passing every other column to
 * KeturaFormatterImpl.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

public class IssueStateTaskSetAssociationForComponentFormatter extends KeturaFormatterImpl
{
	public IssueStateTaskSetAssociationForComponentFormatter(IDatabase db, Connection dbc, Locale locPreferredSupportedLocale)
	    throws SQLException, ApplicationException
	{
		super(db, dbc, locPreferredSupportedLocale);
	}

	@Override
    public void formatItem(Element parent, int itemIndex, String sItemName,
        Object objItemValue) throws SQLException, ApplicationException
	{
		// The test compares the string form, so it matches whatever numeric type the driver
		// returns as long as it prints as 0.
		if (sItemName.equalsIgnoreCase("TaskSetId"))
		{
			// a missing or zero task set id is written as null
			XMLAddData.addDataItem(parent, sItemName,
					objItemValue != null && !objItemValue.toString().equals("0") ? objItemValue.toString() : null);
		}
		else
			super.formatItem(parent, itemIndex, sItemName, objItemValue);
	}

}
