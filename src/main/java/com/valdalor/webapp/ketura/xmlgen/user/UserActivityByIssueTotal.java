package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournal;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;

/**
 * Used to show the total work done by a user across their issue activity and, if permitted, its total cost.
 * This is only generated for the user specified in the request parameter, which must be either the logged on user or
 * if the logged on user has permission to view any work journal, any user with a valid Id.
 *
 */
public class UserActivityByIssueTotal implements IXMLSAXRecordGenerator {
	
    /** @see IXMLSAXRecordGenerator#generateSAX(IDatabase, Connection, KtDataItem, ContentHandler, ServletContext, HttpServletRequest, HttpServletResponse, boolean) */
	public void generateSAX(IDatabase aobjDatabase, Connection aobjConnection, KtDataItem aobjDataItem, ContentHandler hndlr, ServletContext aobjServletContext, HttpServletRequest aobjRequest, HttpServletResponse aobjResponse, boolean abSkipOutput) throws SQLException, com.valdalor.application.ApplicationException, org.xml.sax.SAXException {
		
	    // Returns before any query runs, so skipped output costs no database work.
	    if (abSkipOutput) {
	        return;
	    }
	    
	    KeturaSAXFormatterImpl objFormatter = new KeturaSAXFormatterImpl(aobjDatabase, aobjConnection, Localization.getPreferredSupportedLocaleFromRequest(aobjServletContext, aobjRequest)); 
	    
	    boolean bOutputCurrencyValuesToTwoDecimalPlaces = objFormatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces();
	    
		String sNoPermissionXML = null;
		// Uses the same query and request parameters as the UserActivityByIssue listing, so this
		// total covers exactly the rows that listing shows.
		QueryProcedure proc = UserActivityByIssue.prepareQueryProcedure();
		long iTotalWorkDoneInSeconds = 0;
		long iTotalCostInCurrency = 0;
		
		try {
			Object[] aobjSQLStatementParameters = UserActivityByIssue.prepareSqlStatementParameterArrayFromRequestParameters(aobjDatabase, aobjConnection, aobjDataItem, aobjRequest, aobjServletContext);
       		
			aobjDatabase.execute(aobjConnection,proc,aobjSQLStatementParameters);
       		ResultSetRowWalker objResultSetRowWalker = proc.getResultSetRowWalker(aobjDatabase);
		
			while (objResultSetRowWalker.next()) {
			    // A row's work must be non-null here. Unlike the issue formatter, this loop
			    // applies no 0 default.
			    long iIssueWorkDoneInSeconds = Utils.getNumber(objResultSetRowWalker.getObject("IssueWorkDone")).longValue();
			    long iHourlyCost = ((Number)objResultSetRowWalker.getObject("HourlyCost")).longValue();
			    iTotalWorkDoneInSeconds += iIssueWorkDoneInSeconds;
			    // Each row's cost is rounded first and then added in its long representation. The
			    // total is therefore the sum of the per-row rounded costs that the listing
			    // displays, not one cost computed from the total time.
			    iTotalCostInCurrency += XMLGeneratorUtils.getLongRepresentationOfCurrency(XMLGeneratorUtils.calculateCurrencyRoundedCost(iIssueWorkDoneInSeconds,iHourlyCost,bOutputCurrencyValuesToTwoDecimalPlaces),bOutputCurrencyValuesToTwoDecimalPlaces);
			}
		} finally {
			// Closed in finally, so the procedure is released even if running it or walking its
			// rows throws.
			proc.close();
		}
		
		// The work total is always output. The cost is only added when permitted, and no
		// NO_PERMISSION placeholder is written when it is not.
		boolean bUserCanViewCost = XMLGeneratorUtils.doesUserHasPermissionToViewCost(aobjDatabase,aobjConnection,aobjRequest);
		
		objFormatter.formatWorkItem(hndlr, "TotalWorkDone", iTotalWorkDoneInSeconds);

		if (bUserCanViewCost) {
		    objFormatter.formatCurrencyItem(hndlr, "TotalCost", XMLGeneratorUtils.getCurrencyFromLongRepresentation(iTotalCostInCurrency,bOutputCurrencyValuesToTwoDecimalPlaces));
		}
	}
	
	/** @see IXMLSAXRecordGenerator#getRequiredPermissions(ServletContext, HttpServletRequest, KtDataItem) */
	public PermissionBase[] getRequiredPermissions(ServletContext aobjServletContext, HttpServletRequest aobjRequest, KtDataItem aobjDataItem) throws com.valdalor.application.ApplicationException {
		PermissionBase[] aobjPermissions = null;
		
		//if the user is viewing their own work journal
		if ( com.valdalor.webapp.ketura.api.User.getLoggedOnUserId(aobjRequest).equals(XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(aobjRequest, aobjDataItem)) ) {
			aobjPermissions = WorkJournal.PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL;
		} else {
			aobjPermissions = WorkJournal.PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL;
		}
		
		return aobjPermissions;
	}
} // UserActivityByIssueTotal
