/*
 * Streams, as SAX events, the source-control changes linked to one issue. The query returns one
 * row per changed path of each changeset, filtered by a date range, with a per-changeset count of
 * changes. generateSAX builds the query parameters and hands each row to IssueSCMChangesFormatter.
 * The formatter writes each column, turns the changeset comment into XHTML paragraphs with issue
 * links, and then adds a labelled changeset id and web-interface URLs. It builds these from the
 * SCM type and web-interface fields it collected while walking the columns.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.SCM;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.db.SCMAssociationsUpdater;
import com.valdalor.webapp.ketura.scm.ISCMPlugin;
import com.valdalor.webapp.ketura.scm.SCMPluginException;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * IXMLSAXRecordsetGenerator to retrieve the SCM Changes for an Issue. 
 * 
 * 
 */
public class IssueSCMChanges implements IXMLSAXRecordsetGenerator
{
    /** {@inheritDoc} */
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, KtDataItem item)
            throws ApplicationException
    {
        // Every call returns the same static array, so callers share one instance.
        return m_aiRequiredPermissions;
    }

    /** {@inheritDoc} */
    public void generateSAX(IDatabase database, Connection connection, KtDataItem item, ContentHandler handler,
            ServletContext context, HttpServletRequest request, HttpServletResponse response, int iRowStart, int iCountRows, boolean schemaOnly)
            throws SQLException, ApplicationException, SAXException
    {
        // The date range comes from the request and user properties, and both of its bounds feed
        // the query's two IFNOTNULL filters.
        ValueVerifier.DateRange dateRange = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(
                database, connection, request, context);
        // The parameter order must match the placeholders: the issue id first, then the from bound
        // twice and the to bound twice. Each IFNOTNULL pair takes one value to test and one to
        // compare. The IssueF.xml location becomes the link base for issue references found in
        // comments.
        XMLSAXAddData.addRecordsFromProcedure(handler, new IssueSCMChangesFormatter(
                database,
                connection,
                Localization.getPreferredSupportedLocaleFromRequest(context, request),
                URIs.getLocation(request, "/Issues/IssueF.xml")), database, connection, new QueryProcedure(SQL_SELECT_CHANGES, 0), new Object[]{
                XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, item),
                dateRange.getApplicationFromAsTimestamp(), dateRange.getApplicationFromAsTimestamp(), dateRange.getApplicationToAsTimestamp(), 
                dateRange.getApplicationToAsTimestamp() }, iRowStart, iCountRows);
    }

    /** The required permission to run this generator */
    private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_ISSUES };
    
    /** Select the SCM Changes for an issue. */
    private static final String SQL_SELECT_CHANGES = "SELECT " +
            "    tblIssueChangeSets.IssueId, " +
            "    tblIssueChangeSets.ChangeSetId, " +
            "    tblIssueChangeSets.ChangeCount, " +
            "    tblChangeSets.ScmChangeSetId, " +
            "    tblChangeSets.Comment, " +
            "    tblChangeSets.ScmId, " +
            "    tblScms.Name AS ScmName, " +
            "    tblScms.Type, " +
            "    tblScms.WebInterfaceId, " +
            "    tblScms.WebInterfaceField1, " +
            "    tblScms.WebInterfaceField2, " +
            "    tblScms.WebInterfaceField3, " +
            "    tblScms.WebInterfaceField4, " +
            "    tblChangeSets.SubmissionTimestamp, " +
            "    tblChangeSets.Submitter, " +
            "    tblChanges.ScmPath, " +
            "    tblChanges.ChangeId " +
            "FROM ( " +
            "    SELECT tblIssueChangeSets.IssueId, tblIssueChangeSets.ChangeSetId, COUNT(tblChanges.ChangeId) AS ChangeCount " +
            "    FROM " +
            "    ( " +
            "        SELECT tblIssueChangeSets.IssueId, tblIssueChangeSets.ChangeSetId FROM tblIssueChangeSets WHERE tblIssueChangeSets.IssueId = ? " +
            "    ) AS tblIssueChangeSets " +
            "    INNER JOIN tblChanges ON tblIssueChangeSets.ChangeSetId = tblChanges.ChangeSetId " +
            "    GROUP BY tblIssueChangeSets.IssueId, tblIssueChangeSets.ChangeSetId " +
            ") AS tblIssueChangeSets " +
            "INNER JOIN ( " +
            "   SELECT * " +
            "    FROM tblChangeSets " +
            "    WHERE " +
            "             IFNOTNULL(?, ~tblChangeSets.SubmissionTimestamp >= ?~) " +
            "        AND " +
            "            IFNOTNULL(?, ~tblChangeSets.SubmissionTimestamp <= ?~) " +
            ") AS tblChangeSets ON tblIssueChangeSets.ChangeSetId = tblChangeSets.ChangeSetId " +
            "INNER JOIN tblScms ON tblChangeSets.ScmId = tblScms.ScmId " +
            "INNER JOIN tblChanges ON tblChangeSets.ChangeSetId = tblChanges.ChangeSetId " +
            "ORDER BY " +
            "    tblChangeSets.SubmissionTimestamp DESC, " +            
            "    tblChangeSets.ChangeSetId ASC, " +            
            "    tblChanges.ScmPath ASC";

    /** Formatter for IssueSCMChanges records. */
    public static class IssueSCMChangesFormatter extends KeturaSAXFormatterImpl
    {
        /** {@inheritDoc} */
        @Override
        public void formatItems(ContentHandler handler, String[] asItemNames, Object[] aobjItemValues) throws SQLException,
                ApplicationException, SAXException
        {
            // Names and values are matched by index, so both arrays must have the same length
            // before the loop reads them in pairs.
            if (asItemNames.length != aobjItemValues.length)
                throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
            // These hold values gathered during the column loop. They are used only after the
            // loop, so the order of the columns does not matter.
            ISCMPlugin scmPlugin = null;
            String strGetScmChangeSetId = null;
            String strWebInterfaceId = null;
            String strWebInterfaceField1 = null;
            String strWebInterfaceField2 = null;
            String strWebInterfaceField3 = null;
            String strWebInterfaceField4 = null;
            String strScmPath = null;

            // Each column is written first and then, if needed, remembered. Comment is written as
            // XHTML. ChangeCount is replaced by a boolean EnableValdalorMergeLink: 30 changes
            // gives true and 31 gives false. The count itself is not written.
            for (int i = 0; i < asItemNames.length; ++i)
            {
                if ("SubmissionTimestamp".equalsIgnoreCase(asItemNames[i]))
                {
                    // The value must be a Timestamp, or the cast throws a ClassCastException.
                    formatDateAndTime(handler, asItemNames[i], (Timestamp)aobjItemValues[i]);
                }
                else if ("Comment".equalsIgnoreCase(asItemNames[i]))
                {
                    // The comment must be non-null, because the StringReader built from it throws
                    // NullPointerException on null.
                    addChangeSetCommentAsHTML(handler, (String)aobjItemValues[i]);
                }
                else if ("ChangeCount".equalsIgnoreCase(asItemNames[i]))
                {
                    // Generate an EnableValdalorMergeLink attribute to determine if the item should be active in the UI.
                    formatItem(handler, -1, "EnableValdalorMergeLink", ((Number)aobjItemValues[i]).intValue() <= MAX_CHANGES);
                }
                else
                {
                    // Every other column, including Type and the web-interface fields, is written
                    // as it stands.
                    formatItem(handler, -1, asItemNames[i], aobjItemValues[i]);
                }

                // These checks are separate ifs, not part of the chain above, so a value is
                // captured even after it has been written. Type picks the plugin used for labels
                // and URLs.
                if (asItemNames[i].equalsIgnoreCase("Type"))
                {
                    scmPlugin = SCM.getPlugin((String)aobjItemValues[i]);
                }
                
                if (asItemNames[i].equalsIgnoreCase("ScmChangeSetId"))
                {
                    strGetScmChangeSetId = (String)aobjItemValues[i];
                }
                
                if (asItemNames[i].equalsIgnoreCase("WebInterfaceId"))
                {
                    strWebInterfaceId = (String)aobjItemValues[i];
                }
                if (asItemNames[i].equalsIgnoreCase("WebInterfaceField1"))
                {
                    strWebInterfaceField1 = (String)aobjItemValues[i];
                }
                if (asItemNames[i].equalsIgnoreCase("WebInterfaceField2"))
                {
                    strWebInterfaceField2 = (String)aobjItemValues[i];
                }
                if (asItemNames[i].equalsIgnoreCase("WebInterfaceField3"))
                {
                    strWebInterfaceField3 = (String)aobjItemValues[i];
                }
                if (asItemNames[i].equalsIgnoreCase("WebInterfaceField4"))
                {
                    strWebInterfaceField4 = (String)aobjItemValues[i];
                }
                if (asItemNames[i].equalsIgnoreCase("ScmPath"))
                {
                    strScmPath = (String)aobjItemValues[i];
                }
            }

            // Make a labelled changeset ID
            formatItem(
                    handler,
                    -1,
                    "LabelledScmChangeSetId",
                    scmPlugin == null ? strGetScmChangeSetId : scmPlugin.getSCMChangeSetIdLabel(m_locale, strGetScmChangeSetId));
            
            // Generate the change set web interface URL
            try
            {
			// A URL is built only when a plugin was found and the web-interface id is not "None".
			// Otherwise a null ChangeSetURL item is written.
			formatItem(
					handler,
					-1,
					"ChangeSetURL",
					(scmPlugin != null) && !("None"
							.equals(strWebInterfaceId)) ? scmPlugin
							.getChangeSetURL(strWebInterfaceId,
									strWebInterfaceField1,
									strWebInterfaceField2,
									strWebInterfaceField3,
									strWebInterfaceField4,
									strGetScmChangeSetId) : null);
            }
			catch (SCMPluginException e)
			{
				// Plugin failures are rethrown as ApplicationException with code -10000, which
				// stops output for the whole recordset.
				throw new ApplicationException(-10000, "Plugin threw exception when getting changeset URL", e);
			}

            // Generate the change web interface URL
            try
            {
			// This uses the same test as ChangeSetURL but passes the row's ScmPath instead of the
			// changeset id. Each row is one changed path, so each row gets its own ChangeURL.
			formatItem(
					handler,
					-1,
					"ChangeURL",
					(scmPlugin != null) && !("None"
							.equals(strWebInterfaceId)) ? scmPlugin
							.getChangeURL(strWebInterfaceId,
									strWebInterfaceField1,
									strWebInterfaceField2,
									strWebInterfaceField3,
									strWebInterfaceField4, strScmPath)
							: null);
            }
			catch (SCMPluginException e)
			{
				throw new ApplicationException(-10000, "Plugin threw exception when getting change URL", e);
			}
        }

        /**
         * Wraps the comment in a Comment data item and writes each non-empty line as an XHTML p
         * element. Only the first written paragraph gets class="top", and blank lines are dropped.
         * For example, "Fix\n\nMore" yields two paragraphs, and only "Fix" is marked top.
         */
        private void addChangeSetCommentAsHTML(ContentHandler handler, String strComment) throws ApplicationException, SAXException
        {
            XMLSAXAddData.startDataItem(handler, "Comment");

            BufferedReader brComment = new BufferedReader(new StringReader(strComment));

            String strLine;

            try
            {
                boolean fFirstLine = true;

                // readLine splits on \n, \r or \r\n and strips the terminator, so each paragraph
                // holds line text only.
                while ((strLine = brComment.readLine()) != null)
                {
                    if (strLine.length() > 0)
                    {
                        AttributesImpl atts = new AttributesImpl();

                        if (fFirstLine)
                        {
                            atts.addAttribute("", "class", "class", "CDATA", "top");

                            fFirstLine = false;
                        }

                        handler.startElement("http://www.w3.org/1999/xhtml", "p", "p", atts);

                        addChangeSetCommentLineAsHTML(handler, strLine);

                        handler.endElement("http://www.w3.org/1999/xhtml", "p", "p");
                    }
                }
            }
            catch (IOException e)
            {
                // An IOException from reading is rethrown as ApplicationException with code
                // -10000. In that case endDataItem is not reached.
                throw new ApplicationException(-10000, e);
            }
            finally
            {
                if (brComment != null)
                {
                    try
                    {
                        // Closing happens in finally, so the reader is closed whether the loop
                        // ends normally or by exception.
                        brComment.close();
                    }
                    catch (IOException e)
                    {
                        throw new ApplicationException(-10000, e);
                    }
                }
            }

            // This is reached only when reading and closing both succeed, and it balances the
            // startDataItem above.
            XMLSAXAddData.endDataItem(handler, "Comment");
        }

        /**
         * Writes one comment line, replacing each match of the issue-reference pattern with an
         * XHTML link. Text between matches is written as plain characters. The link text and title
         * use group(1), and the href uses group(2).
         */
        private void addChangeSetCommentLineAsHTML(ContentHandler handler, String strComment) throws SAXException
        {
            String strMatchingIssue;

            int iPreviousIssueEnd = 0;

            Matcher matcher = SCMAssociationsUpdater.PATTERN_ISSUE_ID_IN_CHANGE_SET_COMMENT.matcher(strComment);

            while (matcher.find())
            {
                if (matcher.start() > 0)
                {
                    // The span written runs from the previous match end to one past this match's
                    // start, so the match's first character is written as plain text. For example,
                    // with the previous end at 0 and a match at 3, characters 0 to 3 are written,
                    // which is four characters. When a match starts at index 0, nothing is written
                    // here.
                    handler.characters(strComment.toCharArray(), iPreviousIssueEnd, (matcher.start() + 1) - iPreviousIssueEnd);
                }

                AttributesImpl atts = new AttributesImpl();

                // For example, a base URI of /Issues/IssueF.xml and a group(2) of 42 give
                // /Issues/IssueF.xml?IssueId=42.
                atts.addAttribute("", "href", "href", "CDATA", m_sIssuePageURI + "?" + "IssueId"
                        + "=" + matcher.group(2));

                // The title is localized resource 1639 with group(1) substituted in by
                // I18nUtils.replace, using the formatter's locale.
                atts.addAttribute(
                        "",
                        "title",
                        "title",
                        "CDATA",
                        I18nUtils.replace(L10n.getResourceString(m_locale, "1639"), matcher.group(1)));

                handler.startElement("http://www.w3.org/1999/xhtml", "a", "a", atts);
                strMatchingIssue = matcher.group(1);
                handler.characters(strMatchingIssue.toCharArray(), 0, strMatchingIssue.length());
                handler.endElement("http://www.w3.org/1999/xhtml", "a", "a");

                // The next plain-text span starts after this match, so matched characters outside
                // group(1), apart from the first one written above, are not written as text.
                iPreviousIssueEnd = matcher.end();
            }

            // This writes the rest of the line after the last match. When there are no matches,
            // the whole line is written unchanged.
            handler.characters(strComment.toCharArray(), iPreviousIssueEnd, strComment.length() - iPreviousIssueEnd);
        }

        /** The maximum number of changes in a changeset for which the Valdalor Merge link is enabled. */
        private static final int MAX_CHANGES = 30;
        
        /**
         * Set once in the constructor and used as the base of every issue link in comments.
         */
        private String m_sIssuePageURI;

        /**
         * IssueSCMChangesFormatter constructor.
         * 
         * @param database
         * @param connection
         * @param locale
         * @param sIssuePageURI
         * @throws SQLException 
         * @throws ApplicationException 
         */
        public IssueSCMChangesFormatter(IDatabase database, Connection connection, Locale locale, String sIssuePageURI)
                throws SQLException, ApplicationException
        {
            // The superclass receives the database, connection and locale it needs for formatting
            // dates and items.
            super(database, connection, locale);

            m_sIssuePageURI = sIssuePageURI;
        }
        
    }

}
