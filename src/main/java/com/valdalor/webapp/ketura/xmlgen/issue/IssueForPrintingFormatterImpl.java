/*
 * Formats the items of a printed issue record. Only the Description item is diverted: an empty
 * Description element is written first and then filled by appending the text with its line breaks,
 * so a multi-line description keeps its breaks. Every other item goes to the default formatting in
 * KeturaFormatterImpl.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

public class IssueForPrintingFormatterImpl extends KeturaFormatterImpl
{
	private static final String DESCRIPTION = "Description";

	public IssueForPrintingFormatterImpl(IDatabase database, Connection con, Locale pPrefLocale) throws SQLException, ApplicationException
	{
		super(database, con, pPrefLocale);
	}

	public void formatItem(Element elemRecord, int iItemPos, String sItemName, Object objItemValue) throws SQLException, ApplicationException
	{
		// The name match ignores case, so a column reported as "description" also takes this path.
		if (sItemName.equalsIgnoreCase(DESCRIPTION))
		{
			Element elemData = XMLAddData.addDataItem(elemRecord, DESCRIPTION, (String) null);
			XMLGeneratorUtils.appendWithLineBreaks(elemRecord.getOwnerDocument(), elemData, objItemValue.toString());
		}
		else
			super.formatItem(elemRecord, iItemPos, sItemName, objItemValue);
	}
}
