/*
 * Formats the single component work total. The TotalWorkDone column is converted to a long and
 * written through formatWorkItem under the name TotalComponentWorkDone. Other columns pass to the
 * inherited formatter.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

class ComponentActivityWorkDoneTotalFormatter extends KeturaFormatterImpl
{

	public ComponentActivityWorkDoneTotalFormatter(IDatabase database,
			Connection connection, Locale locale) throws SQLException,
			ApplicationException
	{
		super(database, connection, locale);
	}

	@Override
	public void formatItem(Element record, int columnIndex,
			String columnName, Object columnValue) throws SQLException,
			ApplicationException
	{
		if (columnName.equalsIgnoreCase("TotalWorkDone"))
		{
			// The output name TotalComponentWorkDone differs from the schema item TotalWorkDone
			// declared by the generator, so consumers must read the renamed element.
			formatWorkItem(record, "TotalComponentWorkDone", Utils.getNumber(
					columnValue).longValue());
		}
		else
		{
			super.formatItem(record, columnIndex, columnName,
					columnValue);
		}
	}
}
