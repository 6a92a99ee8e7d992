/*
 * Exports a change, or every change in a change set, as a downloadable XML comparison file for an
 * external merge tool. doRequest checks ChangeId first and then ChangeSetId. The matching handler
 * loads the change rows and hands them to writeXML. writeXML reads the SCM configuration and the
 * logged-on user's name, resolves the SCM plugin, and streams one comparison element per row
 * through a SAX serializer. Each comparison pairs the revision before the change (left) with the
 * revision containing it (right), using the parts the plugin splits out of the row's ScmPath.
 */
package com.valdalor.webapp.ketura.servlet.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.SCM;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.scm.ISCMPlugin;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This servlet supports a procedure that builds a comparison file by which files
 * can be compared in the merge tool.
 */
public class LaunchMergeFR extends AuthenticatedArticleServlet
{
  /**
   * ChangeId and ChangeSetId are both optional, while ScmId is read with the other flag value. The
   * branch below chooses which kind of export to build.
   */
  @Override
  protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response, boolean requestApplied) throws ApplicationException, IOException, SQLException, ServletException
  {
    Integer changeSetId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ChangeSetId", false);

    Integer changeId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ChangeId", false);

    Integer scmId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ScmId", true);

    // ChangeId wins when both ids are supplied, so the change set id is then ignored; when neither
    // is supplied, the request fails with -101.
    if (changeId != null)
      handleViewChangeInValdalorMerge(database, connection, request, response, scmId, changeId);
    else
      if (changeSetId != null)
        handleViewChangeSetInValdalorMerge(database, connection, request, response, scmId, changeSetId);
      else
        throw new ApplicationException(-101);
  }

  /**
   * Exports one change, whose id also becomes part of the download file name.
   */
  private void handleViewChangeInValdalorMerge(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response, Integer scmId, Integer changeId) throws ApplicationException, SQLException, IOException
  {
    assert (changeId != null);

    // Get all the information for the Change
    InMemoryResultSet change = SCM.getChange(database, connection, changeId);
    // Expects exactly one row for the change; writeXML emits one comparison per row, so the row
    // count decides how many comparisons the file holds.
    assert (change.getCountRows() == 1);

    writeXML(database, connection, request, response, scmId, changeId, false, change);
  }

  /**
   * Exports every change of a change set as separate comparisons in one file.
   */
  private void handleViewChangeSetInValdalorMerge(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response, Integer scmId, Integer changeSetId) throws ApplicationException, SQLException, IOException
  {
    assert (changeSetId != null);

    // Get all the information for all the Change Set Changes.
    InMemoryResultSet changeSetChanges = SCM.getChangeSetChanges(database, connection, changeSetId);
    assert (changeSetChanges.getCountRows() > 0);

    // The change set id travels in writeXML's changeId parameter; isChangeSet=true switches the
    // file name prefix to "ChangeSet_".
    writeXML(database, connection, request, response, scmId, changeSetId, true, changeSetChanges);
  }

  /**
   * Failures during lookup occur before any header is set; only XML-building failures happen after
   * the response has started.
   */
  private void writeXML(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response, Integer scmId, Integer changeId, boolean isChangeSet, InMemoryResultSet changes) throws ApplicationException, SQLException, IOException
  {
    /*************************************************************************************************
     * Get all the information for the SCM and the merge tool username
     ************************************************************************************************
     *************************************************************************************************/
    InMemoryResultSet allConfiguredSCM = SCM.getSCMConfiguration(database, connection, scmId, true);
    assert (allConfiguredSCM.getCountRows() == 1);

    // Only row 0 of the configuration is read, which matches the single-row expectation asserted
    // above.
    String serverAddress = (String) allConfiguredSCM.getObject(0, "ServerAddress");
    String username = User.getUserName(database, connection, User.getLoggedOnUserId(request));
    // The same wildcard revision filter is passed to the plugin for every merge URL in the file.
    String revisionFilter = "*";
    ISCMPlugin scmImplementation = SCM.getPlugin((String) allConfiguredSCM.getObject(0, "Type"));
    // An unknown plugin type aborts before the content type or headers are written, so no partial
    // attachment is sent.
    if (scmImplementation == null)
      throw new ApplicationException(-10000, "SCM plugin no longer exists.");

    // Locale used for all left and right titles in the file.
    Locale locale = Localization.getPreferredSupportedLocaleFromRequest(this.getServletContext(), request);

    /*************************************************************************************************
     * Setup XML output and XML file.
     ************************************************************************************************
     *************************************************************************************************/
    response.setContentType("application/x-valdalor-ketura-comparison; charset=UTF-8");
    // Example: a change set with id 42 downloads as ChangeSet_42.keturacomparison, and change 7 as
    // Change_7.keturacomparison.
    response.setHeader("Content-Disposition", "attachment; filename = \"" + ((isChangeSet) ? "ChangeSet_" : "Change_") + changeId + ".keturacomparison\"");

    // The writer is obtained after setContentType, so the servlet container applies the UTF-8
    // charset to it.
    PrintWriter output = response.getWriter();
    StreamResult streamResult = new StreamResult(output);
    // A SAX transformer handler lets elements be serialized straight to the response as they are
    // produced, without building a DOM.
    SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
    try
    {
      try
      {
        TransformerHandler xml = tf.newTransformerHandler();
        Transformer serializer = xml.getTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        serializer.setOutputProperty(OutputKeys.METHOD, "xml");
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        xml.setResult(streamResult);
        xml.startDocument();
        // Declares the default namespace before the root element is started.
        xml.startPrefixMapping("", "http://www.merge-vendor.example/2008/MergeComparisons");
        // One empty attribute set is shared by every element written, including those in
        // writeComparisonXML.
        AttributesImpl attrs = new AttributesImpl();
        xml.startElement("", "comparisons", "comparisons", attrs);

        // Write out the Change or Change Set information...
        for (int i = 0; i < changes.getCountRows(); i++)
        {
          // The plugin splits each row's ScmPath into the string array whose elements 0 to 2 the
          // title and URL helpers index.
          writeComparisonXML(serverAddress, username, revisionFilter, scmImplementation, locale, xml, attrs, scmImplementation.splitChangeScmPathString((String) changes.getObject(i, "ScmPath")));
        }

        xml.endElement("", "comparisons", "comparisons");
        xml.endDocument();
      }
      catch (TransformerConfigurationException ex)
      {
        // Configuration, argument and SAX failures are all wrapped as ApplicationException -10000
        // with the cause kept.
        throw new ApplicationException(-10000, "Unexpected failure whilst building XML for ketura comparison file.", ex);
      }
      catch (IllegalArgumentException ex)
      {
        // Also catches NumberFormatException from parsing a non-numeric revision in the helpers,
        // since it is an IllegalArgumentException.
        throw new ApplicationException(-10000, "Unexpected failure whilst building XML for ketura comparison file.", ex);
      }
      catch (org.xml.sax.SAXException e)
      {
        throw new ApplicationException(-10000, "Unexpected failure whilst building XML for ketura comparison file.", e);
      }
    }
    finally
    {
      // The writer is closed in finally, so the response is ended even when building the XML
      // fails.
      if (output != null)
        output.close();
    }
  }

  /**
   * Writes one comparison element. Titles are always written; each location is written only when
   * its URL is non-null.
   */
  private void writeComparisonXML(String serverAddress, String username, String revisionFilter, ISCMPlugin scmImplementation, Locale locale, TransformerHandler xml, AttributesImpl attrs, String[] changeScmPathString) throws SAXException
  {
    String valdalorMergeURLForRevisionPriorToChange = getValdalorMergeURLForRevisionPriorToChange(serverAddress, username, revisionFilter, scmImplementation, changeScmPathString, locale);
    String valdalorMergeURLForRevisionContainingChange = getValdalorMergeURLForRevisionContainingChange(serverAddress, username, revisionFilter, scmImplementation, changeScmPathString, locale);

    String formattedTitleForRevisionPriorToChange = getFormattedTitleForRevisionPriorToChange(scmImplementation, changeScmPathString, locale);
    String formattedTitleForRevisionContainingChange = getFormattedTitleForRevisionContainingChange(scmImplementation, changeScmPathString, locale);

    xml.startElement("", "comparison", "comparison", attrs);

      xml.startElement("", "leftTitle", "leftTitle", attrs);
      xml.characters(formattedTitleForRevisionPriorToChange.toCharArray(), 0, formattedTitleForRevisionPriorToChange.length());
      xml.endElement("", "leftTitle", "leftTitle");

      xml.startElement("", "rightTitle", "rightTitle", attrs);
      xml.characters(formattedTitleForRevisionContainingChange.toCharArray(), 0, formattedTitleForRevisionContainingChange.length());
      xml.endElement("", "rightTitle", "rightTitle");

      // At least one side must exist; a comparison with neither location would give the tool
      // nothing to open.
      assert (valdalorMergeURLForRevisionPriorToChange != null || valdalorMergeURLForRevisionContainingChange != null);

      // The left location is omitted when there is no previous revision, for example when the
      // change adds a file.
      if (valdalorMergeURLForRevisionPriorToChange != null)
      {
        xml.startElement("", "leftLocation", "leftLocation", attrs);
        xml.characters(valdalorMergeURLForRevisionPriorToChange.toCharArray(), 0, valdalorMergeURLForRevisionPriorToChange.length());
        xml.endElement("", "leftLocation", "leftLocation");
      }

      if (valdalorMergeURLForRevisionContainingChange != null)
      {
        xml.startElement("", "rightLocation", "rightLocation", attrs);
        xml.characters(valdalorMergeURLForRevisionContainingChange.toCharArray(), 0, valdalorMergeURLForRevisionContainingChange.length());
        xml.endElement("", "rightLocation", "rightLocation");
      }

    xml.endElement("", "comparison", "comparison");
    
  }

  /**
   * Right-side title: resource 1631 filled with elements 0 and 1 when the plugin says the revision
   * exists, otherwise the fixed text 1633.
   */
  private static String getFormattedTitleForRevisionContainingChange(ISCMPlugin scmImplementation, String[] changeScmPathString, Locale locale)
  {
    if (scmImplementation.doesRevisionLogicallyExist(changeScmPathString[2]))
    {
      return I18nUtils.replace(L10n.getResourceString(locale, "1631"), changeScmPathString[0], changeScmPathString[1]);
    }
    else
    {
      return L10n.getResourceString(locale, "1633");
    }
  }

  /**
   * Left-side title: resource 1630 filled with element 0 and the decremented revision, otherwise
   * the fixed text 1632.
   */
  private static String getFormattedTitleForRevisionPriorToChange(ISCMPlugin scmImplementation, String[] changeScmPathString, Locale locale)
  {
    if (scmImplementation.doesPreviousRevisionLogicallyExist(changeScmPathString[2]))
    {
      // The previous revision is the numeric revision minus one, e.g. "120" gives "119". This must
      // match the arithmetic in getValdalorMergeURLForRevisionPriorToChange.
      int previousRevision = Integer.parseInt(changeScmPathString[1]) - 1;
      return I18nUtils.replace(L10n.getResourceString(locale, "1630"), changeScmPathString[0], Integer.toString(previousRevision));
    }
    else
    {
      return L10n.getResourceString(locale, "1632");
    }
  }


  /**
   * Returns null when the revision does not logically exist, which suppresses rightLocation.
   */
  private static String getValdalorMergeURLForRevisionContainingChange(String serverAddress, String username, String revisionFilter, ISCMPlugin scmImplementation, String[] changeScmPathString, Locale locale)
  {
    if (scmImplementation.doesRevisionLogicallyExist(changeScmPathString[2]))
      return scmImplementation.getValdalorMergeURL(serverAddress, username, revisionFilter, changeScmPathString[0], changeScmPathString[1]);
    else
      return null;
  }

  /**
   * Returns null when there is no previous revision, which suppresses leftLocation; otherwise
   * revision "7" becomes a URL for revision "6".
   */
  private static String getValdalorMergeURLForRevisionPriorToChange(String serverAddress, String username, String revisionFilter, ISCMPlugin scmImplementation, String[] changeScmPathString, Locale locale)
  {
    if (scmImplementation.doesPreviousRevisionLogicallyExist(changeScmPathString[2]))
    {
      int previousRevision = Integer.parseInt(changeScmPathString[1]) - 1;
      return scmImplementation.getValdalorMergeURL(serverAddress, username, revisionFilter, changeScmPathString[0], Integer.toString(previousRevision));
    }
    else
    return null;
  }
}
