/*
 * Formats rows for the per-user activity list. Only ComponentWorkDone, matched case-insensitively,
 * is converted to a long and rendered through formatWorkItem. Every other column falls through to
 * the inherited formatter unchanged.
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

class ComponentActivityByUserFormatter extends KeturaFormatterImpl
{

	public ComponentActivityByUserFormatter(IDatabase database, Connection connection,Locale locale)
			throws SQLException, ApplicationException
	{
		super(database, connection, locale);
	}

	@Override
	public void formatItem(Element record, int columnIndex,
			String columnName, Object columnValue) throws SQLException,
			ApplicationException
	{
		if (columnName.equalsIgnoreCase("ComponentWorkDone"))
		{
			// The value is normalised through Utils.getNumber before narrowing, so the column's
			// numeric SQL type does not matter here.
			formatWorkItem(record, columnName, Utils.getNumber(columnValue)
					.longValue());
		}
		else
		{
			super.formatItem(record, columnIndex, columnName,
					columnValue);
		}
	}
}
