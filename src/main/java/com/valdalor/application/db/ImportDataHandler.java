/*
 * Streams one table's exported XML into the database, with each record element becoming one row of
 * a batched INSERT whose column list comes from the first record. startElement looks up each
 * item's column type in the supplied schema map, characters gathers its text, and endElement
 * converts that text and, at the record's end, queues the row. When the pending count passes
 * BATCH_SIZE, and once more at endDocument, the batch is executed and committed on the shared
 * connection, and the service-suspended message shows the running total. Failures are rethrown as
 * SAXException, which stops the parse.
 */
package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.http.response.ErrorServer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that imports the records of one exported table using batched inserts.
 */
public class ImportDataHandler extends DefaultHandler {

  /**
   * Text of the current item, built up by characters(); it is null until text arrives and is reset
   * at each item start and after it is read.
   */
  StringBuffer m_sbCurrentItemElementText;

  String m_sTableName;

  /**
   * True until the first record ends; while it is set, item names are captured as the INSERT
   * column list, so every later record must list its items in that same order.
   */
  boolean m_fIsFirstRecord;

  ArrayList<String> m_alColumnNames;

  ArrayList<Object> m_alColumnValues;

  ArrayList<Object> m_alInsertValues;

  IDatabase m_db;

  Connection m_cn;

  /**
   * Rows queued since the last execute and commit; this count drives the flush threshold.
   */
  int m_iNumberAddsSinceLastBatchUpdate;

  int m_iNumberAdds = 0;

  boolean m_fIsItemNull;

  // Table name, column name, column data type.
  Map<String, Map<String, Integer>> m_mapColumnDataTypes;

  /**
   * java.sql.Types code of the item being read, set at its start tag and used at its end tag.
   */
  int m_iCurrentItemDataType;

  /**
   * Created when the first record ends; null means no record has been seen, which makes
   * doBatchUpdate return without doing anything.
   */
  BatchUpdateProcedure m_bup;
  private String m_sServiceSuspendedMessageResourceBundleName = null;
  private String m_sServiceSuspendedMessageResourceKey = null;
  private static final int BATCH_SIZE = 250;

  public ImportDataHandler(IDatabase db, Connection cn, String sTableName,
      Map<String, Map<String, Integer>> mapColumnDatatypes,
      String sServiceSuspendedMessageResourceBundleName,
      String sServiceSuspendedMessageResourceKey) {

    m_db = db;
    m_cn = cn;
    m_sTableName = sTableName;

    m_mapColumnDataTypes = mapColumnDatatypes;

    // Both must be null or both set; if only one is given, the constructor throws
    // NullPointerException.
    if ((sServiceSuspendedMessageResourceBundleName == null && sServiceSuspendedMessageResourceKey != null)
        || (sServiceSuspendedMessageResourceBundleName != null && sServiceSuspendedMessageResourceKey == null))
    {
      throw new NullPointerException("sServiceSuspendedMessageResourceBundleName and "
          + "sServiceSuspendedMessageResourceKey must both be null or neither be null.");
    }

    m_sServiceSuspendedMessageResourceBundleName = sServiceSuspendedMessageResourceBundleName;
    m_sServiceSuspendedMessageResourceKey = sServiceSuspendedMessageResourceKey;

    String sServiceSuspendedMsg = null;
    // ResourceBundle.getBundle and getString throw MissingResourceException when the bundle or key
    // is absent, so a bad name fails here rather than partway through the import.
    if (m_sServiceSuspendedMessageResourceBundleName != null) {
      ResourceBundle rb = ResourceBundle.getBundle(m_sServiceSuspendedMessageResourceBundleName);
      sServiceSuspendedMsg = rb.getString(m_sServiceSuspendedMessageResourceKey);
    }

    if (sServiceSuspendedMsg != null) {

      // {0} and {1} are filled in doBatchUpdate with the table name and the committed row count.
      if (sServiceSuspendedMsg.contains("{0}") == false
          || sServiceSuspendedMsg.contains("{1}") == false)
      {
        throw new IllegalArgumentException("Resource bundle must contain a service suspended "
            + "message template that contain the substring \"{0}\" and the substring \"{1}\"");
      }
    }

    m_fIsFirstRecord = true;
    m_fIsItemNull = false;
    m_iNumberAdds = 0;
    m_iNumberAddsSinceLastBatchUpdate = 0;

    m_alColumnNames = new ArrayList<String>(10);
    m_alColumnValues = new ArrayList<Object>(10);

    m_alInsertValues = new ArrayList<Object>(BATCH_SIZE);

  }

  public void endDocument() throws SAXException {
    //
    // Do any last updates, commit the changes 
    // and close the batch update.
    //

    try {
      // Flushes the rows queued since the last flush; with no records m_bup is null and nothing
      // runs.
      doBatchUpdate();
    } finally {
      // This runs even if the flush throws; a failure to close then throws its own SAXException,
      // which replaces the flush error.
      try {

        if (m_bup != null) {
          m_bup.close();
        }

      } catch (SQLException ex) {
        throw new SAXException("There was a problem closing the batch update procedure.", ex);
      }
    }

  }

  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {

    if (localName.equals("record")) {

      m_alColumnValues.clear();

      // File format example:
      // <record>
      // <item name="ID">34</item>
      // <item name="THIS_IS_THE_FIELD">206</item>
      // </record>

    } else if (localName.equals("item")) {

      // Resetting here drops whitespace that arrived between elements, so only this item's own
      // text is kept.
      m_sbCurrentItemElementText = null;
      m_fIsItemNull = false;

      if (m_fIsFirstRecord == true) {
        m_alColumnNames.add(attributes.getValue("name"));
      }

      try {
        // The lookup uses upper-cased table and column names. A missing table makes the inner get
        // run on null, and a missing column unboxes a null Integer; both raise
        // NullPointerException, which is reported as an item absent from the schema. The inner map
        // must be a HashMap for the cast to succeed.
        m_iCurrentItemDataType = ((HashMap<String, Integer>) m_mapColumnDataTypes.get(m_sTableName.toUpperCase())).get(
            attributes.getValue("name").toUpperCase());
      } catch (NullPointerException ex) {
        throw new SAXException("There was a problem importing the data. An item '"
            + attributes.getValue("name") + "' exists in the export XML file '" + m_sTableName
            + ".xml' that does not exist in the current schema.", ex);
      }

      // A null value is written as:
      // <item name="CREATED">
      // <null/>
      // </item> 

    } else if (localName.equals("null")) {

      m_fIsItemNull = true;

    } else if (localName.equals("recordset")) {

      // We can ignore this.

    } else if (localName.equals("meta")) {

      // The column data types are taken from the database schema instead.

    } else {
      // There is an unexpected XML tag, abort the import procedure and notify the caller.

      throw new SAXException("There was a problem  importing the data. "
          + "An unexpected element '" + localName + "' exisited in the export XML file '"
          + m_sTableName + ".xml'");

    }
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (localName.equals("item")) {

      // Item values are collected in the same order as the column names
      // taken from the first record.

      if (m_fIsItemNull) {

        // Set the value to null...
        if (m_iCurrentItemDataType == java.sql.Types.CLOB) {
          m_alColumnValues.add(DefaultDatabaseImpl.NULL_CLOB);
        } else {
          m_alColumnValues.add(null);
        }

      } else {

        try {
          // Convert the found text to the Java type for the column's
          // java.sql.Types data type.
          m_alColumnValues.add(convertSQLTypeToJavaType(m_iCurrentItemDataType,
              getCurrentElementText()));

        } catch (ApplicationException ex) {
          throw new SAXException("There was a problem converting the SQL data type to a Java data type.",
              ex);
        }
      }

      m_fIsItemNull = false;

    } else if (localName.equals("record")) {

      // Add to the INSERT transaction

      if (m_fIsFirstRecord) {

        // Set up the PreparedStatement and the BatchUpdateObject
        try {
          // The statement is built once from the first record's names: for items ID and NAME in
          // table T it is INSERT INTO T (ID, NAME) with two placeholders from DbUtils, and names
          // are used exactly as written in the file.
          m_bup = new BatchUpdateProcedure(m_cn, I18nUtils.replace("INSERT INTO {0} ({1}) VALUES ({2})",
              m_sTableName, StringUtils.join(
                  m_alColumnNames.toArray(new String[m_alColumnNames.size()]), ", "),
              DbUtils.getSQLPreparedStatementParameterPlaceholders(m_alColumnNames.size())),
              -1);
        } catch (SQLException ex) {
          throw new SAXException("There was a problem creating the batch update procedure.", ex);
        }

        m_fIsFirstRecord = false;
      }

      try {
        // Values bind by position, so value i goes to the i-th column captured from the first
        // record.
        m_bup.addBatchRow(m_db, m_alColumnValues.toArray());
      } catch (SQLException ex) {
        throw new SAXException("There was a problem adding a row to the batch update procedure.", ex);
      } catch (ApplicationException ex) {
        throw new SAXException("There was a problem adding a row to the batch update procedure.", ex);
      }

      m_alInsertValues.add(m_alColumnValues.toArray());

      m_iNumberAddsSinceLastBatchUpdate++;
      // The flush happens when the count passes BATCH_SIZE: with 250 it fires on the 251st record,
      // so each full batch holds 251 rows.
      if (m_iNumberAddsSinceLastBatchUpdate > BATCH_SIZE) {
        doBatchUpdate();
      }

    }
  }

  private void doBatchUpdate() throws SAXException {

    if (m_bup == null) {
      // No record has been read, so there is nothing to update.
      return;
    }

    try {
      // Each flush executes and then commits, making it its own transaction; if either step fails
      // the parse aborts, while earlier flushes stay committed.
      m_db.executeBatch(m_cn, m_bup);
    } catch (SQLException ex) {
      throw new SAXException("There was a problem executing the batch update procedure.", ex);
    } catch (ApplicationException ex) {
      throw new SAXException("There was a problem executing the batch update procedure.", ex);
    }

    try {
      m_db.commit(m_cn);
    } catch (SQLException ex) {
      throw new SAXException("There was a problem with the batch update commit", ex);
    }

    // The total advances only after a successful commit, so the reported count matches the
    // committed rows.
    m_iNumberAdds += m_iNumberAddsSinceLastBatchUpdate;

    // Fills the template's {0} with the table name and {1} with the running total, for example T
    // and 502 after two full flushes.
    ErrorServer.setServiceSuspendedMessage(m_sServiceSuspendedMessageResourceBundleName,
        m_sServiceSuspendedMessageResourceKey, new Object[] { m_sTableName,
            String.valueOf(m_iNumberAdds) });

    m_iNumberAddsSinceLastBatchUpdate = 0;
    m_alInsertValues.clear();
  }

  /**
   * Maps a java.sql.Types code and the item's text to the value bound in the INSERT; binary
   * columns and unlisted types throw ApplicationException.
   */
  public static Object convertSQLTypeToJavaType(int iJavaSQLType, String sValue)
      throws ApplicationException {

    Object conversions = null;

    switch (iJavaSQLType) {

    case java.sql.Types.LONGVARCHAR:
      conversions = sValue;
      break;

    case java.sql.Types.CLOB:
      conversions = sValue;
      break;

    case java.sql.Types.VARCHAR:
      conversions = sValue;
      break;

    case java.sql.Types.SMALLINT:
      // Boolean.valueOf yields true only for "true" in any letter case, so "TRUE" gives true while
      // "1" or "" give false.
      conversions = Boolean.valueOf(sValue);
      break;

    case java.sql.Types.INTEGER:
      // Integer.valueOf throws the unchecked NumberFormatException on text such as "" or "3.5",
      // and it leaves endElement without being wrapped.
      conversions = Integer.valueOf(sValue);
      break;

    case java.sql.Types.FLOAT:
      conversions = Double.valueOf(sValue);
      break;

    // Timestamp format yyyy-MM-dd HH:mm:ss.SSS (UTC)
    case java.sql.Types.TIMESTAMP:
      // Parsing is in UTC and non-lenient, so an out-of-range field such as month 13 is rejected
      // instead of rolled over.
      DateFormat dfTimestampXML = DateUtils.getUTCSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      dfTimestampXML.setLenient(false);

      try {
        conversions = new Timestamp(dfTimestampXML.parse(sValue).getTime());
      } catch (ParseException ex) {
        throw new ApplicationException(-1,
            "There was an error whilst converting a SQL timestamp object to a Java object.", ex);
      }
      break;

    case java.sql.Types.LONGVARBINARY:
      throw new ApplicationException(-1,
          "Binary data columns should not be exported. See "
              + "com.valdalor.appserver.xmlgen.ExportTableFormatter on how to exclude such columns.");

    case java.sql.Types.BIGINT:
      conversions = Long.valueOf(sValue);
      break;

    case java.sql.Types.DOUBLE:
      conversions = Double.valueOf(sValue);
      break;

    default:
      throw new ApplicationException(-1, "The java.sql.Types type: '" + iJavaSQLType
          + "' is not supported");
    }

    return conversions;

  }

  /**
   * Returns the gathered text and clears the buffer so it is not reused; an item with no character
   * events, even a non-null one, yields the empty string.
   */
  private String getCurrentElementText() {

    if (m_sbCurrentItemElementText == null) {
      return "";
    }

    String sText = m_sbCurrentItemElementText.toString();

    m_sbCurrentItemElementText = null;
    return sText;
  }

  /**
   * A parser may deliver one text node in several calls, so the pieces are appended rather than
   * replacing earlier ones.
   */
  public void characters(char ch[], int start, int length) {

    if (m_sbCurrentItemElementText == null) {

      m_sbCurrentItemElementText = new StringBuffer(new String(ch, start, length));
    } else {

      m_sbCurrentItemElementText.append(new String(ch, start, length));
    }

  }

}
