package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Generates the details for an issue description.
 * By default this is an empty string, but can be pre-populated
 * for selected issue types by setting an option.
 */
public class IssueDescriptionDefault implements IXMLSAXRecordsetGenerator
{
	/**
	 * Compiled once and shared by all calls; a compiled Pattern can be used from several threads
	 * at once.
	 */
	private static final Pattern REGEX_PATTERN_CRLF = Pattern.compile("\\r\\n");

	/**
	* @param connection The database connection.
	*/
	@Override
    public void generateSAX(
		IDatabase database,
		Connection connection,
		final KtDataItem dataItem,
		ContentHandler contentHandler,
		ServletContext servletContext,
		HttpServletRequest request,
		HttpServletResponse response,
		final int iBeginInc, // inclusive
		final int iEndExc, // exclusive
		final boolean bMetaMode
    )
	throws SQLException, ApplicationException, SAXException
	{
		// Meta mode outputs nothing at all, not even an empty record.
		if (bMetaMode==true)  return; // no value should be in MetaMode

		// get the current and previous issue type ids (if any)
	    final Integer iIssueTypeId = ValueVerifier.parseParameterValueAsInteger(
			request, "IssueTypeId", false, false, Admin.getDigitGroupingSeparator(database,connection));
	    final Integer iPreviousIssueTypeId = ValueVerifier.parseParameterValueAsInteger(
			request, "PreviousIssueTypeId", false, false, Admin.getDigitGroupingSeparator(database,connection));
		
		// get the default descriptions of these issue types
		String strDefaultIssueDescription = "";
		// An absent issue type leaves the default description as "".
		if (iIssueTypeId != null)
		{
			strDefaultIssueDescription = getFormattedDefaultIssueDescription(
				com.valdalor.webapp.ketura.api.Issue.getIssueTypeDefaultIssueDescription(
					database, connection, iIssueTypeId));
		}
		// The previous type's default is looked up the same way and is also "" when that id is
		// absent.
		String strPreviousDefaultIssueDescription = "";
		if (iPreviousIssueTypeId != null)
		{
			strPreviousDefaultIssueDescription = getFormattedDefaultIssueDescription(
				com.valdalor.webapp.ketura.api.Issue.getIssueTypeDefaultIssueDescription(
					database, connection, iPreviousIssueTypeId));
		}

		// Exactly one record is always output, holding both items even when both are "".
		XMLSAXAddData.startRecordElement(contentHandler);
		XMLSAXAddData.addDataItem(contentHandler, "DefaultIssueDescription", strDefaultIssueDescription);
		XMLSAXAddData.addDataItem(contentHandler, "PreviousDefaultIssueDescription", strPreviousDefaultIssueDescription);
		XMLSAXAddData.endRecordElement(contentHandler);
    }

    /**
     * Never returns null: a null input becomes "". Each CRLF pair becomes LF, so "a\r\nb" gives
     * "a\nb". A lone '\r' is left as it is.
     */
    private String getFormattedDefaultIssueDescription(final String strInputDefaultIssueDescription)
    {
		// ensure no nulls, and convert \r\n (a carriage return followed by a line feed)
		// to \n (just a line feed).
		String strDefaultIssueDescription = strInputDefaultIssueDescription;
		if (strDefaultIssueDescription == null)
		{
			strDefaultIssueDescription = "";
		}
		final Matcher matcher = REGEX_PATTERN_CRLF.matcher(strDefaultIssueDescription);
		strDefaultIssueDescription = matcher.replaceAll("\n");
		return strDefaultIssueDescription;
    }

    /**
     * Returns an array of permissions required (an array with zero
     * length means the user needs no permission at all).
     */
    @Override
    public PermissionBase[] getRequiredPermissions(
	   ServletContext caller,
	   HttpServletRequest request,
	   KtDataItem dataItem)
    {   return NO_PERMISSION_REQUIRED;   }
}
