/*
 * Tracks which page of a paged recordset a user is viewing and turns that page into row positions.
 * handleTablePaging turns submitted kt button parameters into a page number stored in the
 * session's UserProperties under ktPage plus the recordset id, and getPageForRecordSet reads it
 * back. The remaining methods map page, page size and row count to rows, treating zero and
 * negative pages as markers.
 */
package com.valdalor.appserver.http;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.Procedure;
import com.valdalor.appserver.Constants;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.session.UserProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Use this class to perform operations such as retrieving rows from the database for a particular page.
 */
public class RecordsetPager {
	/**
	 * Shares the value -1 with UNKNOWN_ROW_COUNT, so what -1 means depends on which argument holds
	 * it.
	 */
	public static final int LAST_PAGE = -1;
	public static final int ALL_PAGES_SUBJECT_TO_MAX_RESULTSET_ROWS = 0;
	public static final int NOT_PAGED = -2;
	public static final int UNKNOWN_ROW_COUNT = -1;
	public static final String KT_NONPERSISTENT_PARAMETER_PREFIX = "np";
	public static final String KT_PREFIX = "kt";

	private static final String KT_ALL_BUTTON = "ktAll";
	private static final String KT_NEXT_BUTTON = "ktNext";
	private static final String KT_PREVIOUS_BUTTON = "ktPrev";
	private static final String KT_FIRST_BUTTON = "ktFirst";
	private static final String KT_LAST_BUTTON = "ktLast";

	public static final String KT_PAGE_FIELD = "ktPage";

	/**
	 * @param request
	 * @return Whether the state has changed
	 */
	public static boolean handleTablePaging(HttpServletRequest request) throws ApplicationException {
		String baseRecordsetId = null;
		boolean hasChanged = false;
		UserProperties userProperties = SessionUtilities.getUserProperties(request.getSession());
		Enumeration parameterNameEnumeration = request.getParameterNames();
		String sParameterName;
		// The rest of a button parameter's name after its prefix is the recordset id, so one
		// request can move several recordsets, and hasChanged reports whether any moved.
		while (parameterNameEnumeration.hasMoreElements()) {
			sParameterName = (String) parameterNameEnumeration.nextElement();
			if (!sParameterName.startsWith(KT_PREFIX)) {
				continue;
			}
			if (sParameterName.startsWith(KT_NEXT_BUTTON)) {
				baseRecordsetId = sParameterName.substring(KT_NEXT_BUTTON.length());
				// Next and previous start from the page the form submitted in ktPage plus the id;
				// for example, ktNextorders with ktPageorders=2 stores 3.
				int page = ValueVerifier.parseParameterValueAsInteger(request, getPagePropertyNameFromRecordSetId(baseRecordsetId), true, true, '&').intValue() + 1;
				// The page is stored under the referrer URI, so each page showing the table keeps
				// its own position.
				userProperties.setLocalProperty(RequestUtilities.getReferrerURI(request, false), getPagePropertyNameFromRecordSetId(baseRecordsetId), String.valueOf(page));
				hasChanged = true;
				continue;
			}
			if (sParameterName.startsWith(KT_PREVIOUS_BUTTON)) {
				baseRecordsetId = sParameterName.substring(KT_PREVIOUS_BUTTON.length());
				int page = ValueVerifier.parseParameterValueAsInteger(request, getPagePropertyNameFromRecordSetId(baseRecordsetId), true, true, '&').intValue() - 1;
				userProperties.setLocalProperty(RequestUtilities.getReferrerURI(request, false), getPagePropertyNameFromRecordSetId(baseRecordsetId), String.valueOf(page));
				hasChanged = true;
				continue;
			}
			// Last and first store fixed values, LAST_PAGE and 1, without reading the submitted
			// page.
			if (sParameterName.startsWith(KT_LAST_BUTTON)) {
				baseRecordsetId = sParameterName.substring(KT_LAST_BUTTON.length());
				userProperties.setLocalProperty(RequestUtilities.getReferrerURI(request, false), getPagePropertyNameFromRecordSetId(baseRecordsetId), String.valueOf(LAST_PAGE));
				hasChanged = true;
				continue;
			}
			if (sParameterName.startsWith(KT_FIRST_BUTTON)) {
				baseRecordsetId = sParameterName.substring(KT_FIRST_BUTTON.length());
				userProperties.setLocalProperty(RequestUtilities.getReferrerURI(request, false), getPagePropertyNameFromRecordSetId(baseRecordsetId), String.valueOf(1));
				hasChanged = true;
				continue;
			}
			if (sParameterName.startsWith(KT_ALL_BUTTON)) {
				baseRecordsetId = sParameterName.substring(KT_ALL_BUTTON.length());
				userProperties.setLocalProperty(RequestUtilities.getReferrerURI(request, false), getPagePropertyNameFromRecordSetId(baseRecordsetId), String.valueOf(ALL_PAGES_SUBJECT_TO_MAX_RESULTSET_ROWS));
				hasChanged = true;
				continue;
			}
		}
		return hasChanged;
	}

	public static int getPageForRecordSet(HttpServletRequest request, String recordsetId) {
		UserProperties userProperties = SessionUtilities.getUserProperties(request.getSession());
		String propertyName = getPagePropertyNameFromRecordSetId(recordsetId);
		// Falls back to "1" when nothing is stored; a stored value that is not an integer makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(userProperties.getLocalProperty(RequestUtilities.getLocation(request), propertyName, "1"));
	}

	public static String getPagePropertyNameFromRecordSetId(String recordsetId) {
		return KT_PAGE_FIELD + recordsetId;
	}

	/**
	 * For a real page number the row count passed in is returned unchanged; only the two marker
	 * pages replace it.
	 */
	public static int getCountRowsToEmit(int pageDisplayed, int rowCount) {
		switch (pageDisplayed) {
			case ALL_PAGES_SUBJECT_TO_MAX_RESULTSET_ROWS:
				return Constants.MAX_RESULTSET_ROWS;
			case NOT_PAGED:
				return Integer.MAX_VALUE;
			default:
				return rowCount;
		}
	}

	/**
	 * Return the first row to be emitted, based on the page to display and the recordsPerPage and rowCount.
	 * 
	 * @param pageDisplayed
	 * @param recordsPerPage
	 * @param rowCount
	 * @return
	 */
	public static int getFirstRowIndex(int pageDisplayed, int recordsPerPage, int rowCount) {
		// An empty recordset starts at row 1 whatever page was asked for.
		if (rowCount == 0) {
			return 1;
		}
		switch (pageDisplayed) {
			// With 23 rows and 10 per page, the last page starts at (22 / 10) * 10 + 1 = 21.
			case LAST_PAGE:
				// With an unknown row count the last page cannot be located, so the LAST_PAGE
				// marker goes back to the caller.
				if (rowCount == UNKNOWN_ROW_COUNT) {
					return LAST_PAGE;
				}
				//	The last page may be a partially full page
				return ((rowCount - 1) / recordsPerPage) * recordsPerPage + 1;
			case ALL_PAGES_SUBJECT_TO_MAX_RESULTSET_ROWS:
			case NOT_PAGED:
				return 1;
			default:
				assert pageDisplayed > 0;
				assert recordsPerPage > 0;
				assert rowCount != 0;

				// If the page does not exist, go to the last page
				int firstRowIndex = ((pageDisplayed - 1) * recordsPerPage) + 1;
				// Page 3 at 10 rows per page starts at 21; with only 15 rows that is past the end,
				// so the last page start, (14 / 10) * 10 + 1 = 11, is used.
				if (rowCount != UNKNOWN_ROW_COUNT && firstRowIndex > rowCount) {
					return getFirstRowIndex(LAST_PAGE, recordsPerPage, rowCount);
				}
				return firstRowIndex;
		}
	}

	/**
	 * Returns whatever database.execute reports for the procedure, or UNKNOWN_ROW_COUNT when there
	 * is no procedure.
	 */
	public static int getRowCountFromProcedure(IDatabase database, Connection connection, Procedure procedure, Object[] criteria) throws SQLException, ApplicationException {
		int rowCount = UNKNOWN_ROW_COUNT;
		if (procedure == null) {
			return UNKNOWN_ROW_COUNT;
		}
		try {
			// A null or empty criteria array runs the procedure without arguments.
			if (criteria != null && criteria.length > 0) {
				rowCount = database.execute(connection, procedure, criteria);
			} else {
				rowCount = database.execute(connection, procedure);
			}
		} finally {
			// The procedure is closed even when execute throws.
			procedure.close();
		}
		return rowCount;
	}

	public static int getPageCount(int recordsPerPage, int rowCount) {
		// Rounds up: 23 rows at 10 per page gives 1 + 22 / 10 = 3 pages, and no rows gives 0.
		return rowCount == 0 ? 0 : 1 + ((rowCount - 1) / recordsPerPage);
	}

}
