package com.valdalor.appserver.xmlgen;

import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.SessionUtilities;
import com.valdalor.appserver.session.RecentPage;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
* Returns a table of the recent pages stored in the user's session.
*
* <P>It is expected that the output from this recordset will be used to
* create links for the user.
*/
public class RecentPages implements IXMLSAXRecordsetGenerator {
	/**
	 * Retrieves the required permissions for the module being executed.
	 * @param servletContext the servlet's context object.
	 * @param request the servlet's HTTP request object.
	 * @param dataItem the data item to be decoded and to use
	 * @return the permissions that the user must have for this module to
	 *         be executed.
	 */
	public PermissionBase[] getRequiredPermissions (ServletContext servletContext,
			HttpServletRequest request, KtDataItem dataItem) {
		return NO_PERMISSION_REQUIRED;
	}

	/**
	 * Returns a table of links to recent pages, up to the maximum number of
	 * recent page links to show.  The page currently being requested is
	 * left out.
	 *
	 * @param dbDatabase the application database, if any
	 * @param dbcConnection the interactive database connection
	 * @param dataItem the data item, if any
	 * @param ch the target for the SAX stream
	 * @param servletContext the servlet's servlet context
	 * @param request the servlet's HTTP request object
	 * @param response the servlet's HTTP response object
	 * @param nFirstRecord the first record in the recordset to return (0-based)
	 * @param nMaxRecords the maximum number of records to return
	 * @param fSkipRecordset true if the method must return no data
	 * @throws SAXException if a SAX-related error occurs
	 */
	public void generateSAX (IDatabase dbDatabase, Connection dbcConnection,
			KtDataItem dataItem, ContentHandler ch,
			ServletContext servletContext, HttpServletRequest request,
			HttpServletResponse response, int nFirstRecord, int nMaxRecords,
			boolean fSkipRecordset)
			throws SAXException {
		// Returns before any output, so not even the meta count is written.
		if (fSkipRecordset)
			return;

		// The fully qualified name is needed because this generator class is also called
		// RecentPages.
		com.valdalor.appserver.session.RecentPages recentpages
				= SessionUtilities.getRecentPages(request);
		//	If the user has nothing going for them, then just give up now.
		if (recentpages == null
				|| recentpages.count() == 0)
			return;

		// Holds the lock on the session's list for the whole pass, so other code locking the same
		// object cannot change it while it is being iterated.
		synchronized (recentpages) {
			//	Show the user all the interesting stuff that we have, then.
			int iToShow = 0;
			// Only the path and parameters are known for the current request, so title and hint
			// are left null.
			RecentPage requested = getRequestedPage(request);
			Iterator iter = recentpages.iterator();
			// The limit counts only records written. A skipped current page does not use up a
			// slot, so the full maximum can still be shown.
			while (iter.hasNext()
					&& iToShow < com.valdalor.appserver.session.RecentPages.getMaxNumberOfRecentPageLinksToShow()) {
				//	Let's put this page in her recent pages table.
				RecentPage it = (RecentPage)iter.next();
				//	Don't put a link to the page that is being requested.
				if (it.equals(requested))
					continue;

				//	Write out the record.
				XMLSAXAddData.startRecordElement(ch);
				XMLSAXAddData.addDataItem(ch, "Path", it.getPath());
				XMLSAXAddData.addDataItem(ch, "Title", it.getTitle());
				XMLSAXAddData.addDataItem(ch, "Hint", it.getHint());
				addParamItems(ch, it);
				XMLSAXAddData.endRecordElement(ch);

				// Counts records actually written. The meta item after the loop reports this
				// count, not the size of the session list.
				iToShow++;
			}

			//	Write the number of records shown.
			XMLSAXAddData.addMetaItem(ch, iToShow);
		}
	}

	/**
	 * Returns the page that the user is requesting, so that it can be left
	 * out of the list of recent pages.
	 *
	 * @param req the source of all the values
	 * @return the <CODE>RecentPage</CODE> that the user tried to get to
	 */
	private RecentPage getRequestedPage (HttpServletRequest req) {
		return new RecentPage(RequestUtilities.getLocalPagePath(req),
								getMapParametersWithSingleValues(req),
								null, null);
	}

	/**
	 * Returns the parameters of this request, choosing the first value
	 * where a parameter has multiple values.
	 *
	 * <P>If there are no parameters, then this method returns
	 * <CODE>null</CODE>.
	 *
	 * @param req the source of all the values
	 * @return the parameters of the request
	 */
	private HashMap<String, Object> getMapParametersWithSingleValues (HttpServletRequest req) {
		// Under the Servlet API each value in this map is a String array.
		Map parameters = req.getParameterMap();

		// Stays null when the request has no parameters, so such a page gets a null map rather
		// than an empty one.
		HashMap paramsWithSingleValues = null;
		for (Iterator iterator = parameters.entrySet().iterator();
				iterator.hasNext(); ) {
			Map.Entry param = (Map.Entry)iterator.next();
			String[] astrValues = (String[])param.getValue();

			if (paramsWithSingleValues == null) {
				paramsWithSingleValues = new HashMap();
			}
			// Only the first value is kept. For ?a=1&a=2 the map holds a=1.
			paramsWithSingleValues.put(param.getKey(), astrValues[0]);
		}
		return paramsWithSingleValues;
	}

	/**
	 * Adds a list of parameters for the given recent page.
	 * @param out the target for the SAX stream
	 * @param page the page that the user saw
	 */
	private void addParamItems (ContentHandler out, RecentPage page)
			throws SAXException {
		// A page without parameters gets no Param elements.
		Map params = page.getParams();
		if (params == null)
			return;

		for (Iterator iterator = params.entrySet().iterator();
				iterator.hasNext(); ) {
			Map.Entry entry = (Map.Entry)iterator.next();
			String strName = (String)entry.getKey();
			// Values must be Strings. Any other type fails this cast with a ClassCastException.
			String strValue = (String)entry.getValue();

			// Each parameter becomes one Param element holding a Name and a Value.
			XMLSAXAddData.startDataItem(out, "Param");
			XMLSAXAddData.addDataItem(out, "Name", strName);
			XMLSAXAddData.addDataItem(out, "Value", strValue);
			XMLSAXAddData.endDataItem(out, "Param");
		} //	for: each parameter
	}
}
