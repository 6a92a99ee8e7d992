/*
 * Formats rows for the per-issue activity list. Columns named TotalWorkPlanned or IssueWorkDone,
 * matched case-insensitively, are converted to a long and written through formatWorkItem. Every
 * other column goes to the inherited formatter.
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

class ComponentActivityByIssueFormatter extends KeturaFormatterImpl
{
	public ComponentActivityByIssueFormatter(IDatabase database, Connection connection, Locale locale) throws SQLException, ApplicationException
	{
		super(database,connection,locale);
	}
	
	@Override
	public void formatItem(Element record, int columnIndex, String columnName, Object columnValue) throws SQLException, ApplicationException
	{
		if( columnName.equalsIgnoreCase("TotalWorkPlanned")
				||
			columnName.equalsIgnoreCase("IssueWorkDone")
		)
		{
			// Utils.getNumber turns the database value into a Number, which accepts any numeric
			// type the driver returns for SUM before narrowing to long.
			formatWorkItem(record, columnName, Utils.getNumber(columnValue).longValue());
		}
		else
		{
			super.formatItem(record, columnIndex, columnName, columnValue);
		}
	}
}
