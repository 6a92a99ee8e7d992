/*
 * Builds a query procedure whose SQL is the given statement followed by an ORDER BY clause made
 * from the request's sort value, which XMLGeneratorUtils picks using the configuration element and
 * the list of sortable columns.
 */
package com.valdalor.webapp.ketura.db.procedure;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * Variant of QueryProcedure that takes Ketura sorting rules into account.
 */
public class SortableQueryProcedure extends QueryProcedure {

	public SortableQueryProcedure(String strSQL, HttpServletRequest req, Element eleConfig, String[] astrSortableColumns)
		throws ApplicationException, SQLException
	{
		super(strSQL + getOrderBy(XMLGeneratorUtils.getSortValue(req, eleConfig, astrSortableColumns)),0);
	}

	public SortableQueryProcedure(String strSQL, HttpServletRequest req, KtDataItem eleConfig, String[] astrSortableColumns)
			throws ApplicationException, SQLException
		{
			super(strSQL + getOrderBy(XMLGeneratorUtils.getSortValue(req, eleConfig, astrSortableColumns)),0);
		}
	/**
	 * A leading '-' makes every listed column descending: "-name,date" becomes " ORDER BY name
	 * DESC, date DESC ", while "name,date" becomes " ORDER BY name,date"; null or empty appends
	 * nothing.
	 */
	private static String getOrderBy(String strOrderBy)
	{
		String strSort;

		if ((strOrderBy == null) || (strOrderBy.length() == 0)) {
			strSort = "";
		} else if (strOrderBy.charAt(0) == '-') {
			String strOrderByCleaned = strOrderBy.substring(1);
			strOrderByCleaned = StringUtils.replace(strOrderByCleaned,",", " DESC, ");
			strSort = " ORDER BY " + strOrderByCleaned + " DESC ";
		} else {
			strSort = " ORDER BY " + strOrderBy;
		}

		return strSort;
	}
}
