package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.Constants;
import com.valdalor.appserver.http.RecordsetPager;

import java.sql.Connection;
import java.sql.SQLException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A helper class that emits schema items, records, items and meta data as SAX events.
 * <p>
 * This class extends the capability of <code>XMLSAX</code> with helper methods to allow easy XML
 * generation from <code>Procedure</code>s. For example:<br>
 * <br>
 * <code>XMLSAXAddData.addRecordFromProcedure(handler, fmtDateTimes, database, conn, procReadSingleTask, parm);
 * </code>
 * <p>
 * The <code>DTD</code> is written out as follows for a <code>schema</code> item:
 * <code>
 * <!ELEMENT schema (item)*>
 * </code>
 * 
 * <p>
 * <code>
 * <!ELEMENT item EMPTY> 
 * <!ATTLIST item
 * maxLength CDATA  #REQUIRED 
 * name CDATA  #REQUIRED>
 * </code>
 * <p>
 * also, for a record:
 * 
 * <p>
 * <code><!ELEMENT record (item)*>
 * </code>
 * <p>
 * The <code>DTD</code> is written out as follows for a <code>record</code> item:
 * 
 * <p>
 * <code><!ELEMENT item (#PCDATA)>
 * <!ATTLIST item name CDATA #REQUIRED>
 * <p>
 * <code><!ELEMENT meta EMPTY>
 * 
 * <p>
 * The <code>meta</code> element is emitted after the records of a paged result. It has the following attributes:
 * <ul>
 *   <li><code>recordCount</code>: The number of records summed over the entire recordset.</li>
 *   <li><code>pageCount</code>: The number of pages that are available for the current <code>pageSize</code> over
 *     the entire recordset.</li>
 *   <li><code>page</code>: The current page in the pager context.</li>
 *   <li><code>firstPage</code>: Whether or not the current page is the first page given pager context.</li>
 *   <li><code>lastPage</code>: Whether or not the current page is the last page given pager context.</li>
 *   </ul>
 * Note: In filtered mode only the <code>recordCount</code> attribute is emitted.
 * <p>
 * <code><!ATTLIST meta
 * recordCount CDATA #REQUIRED 
 * pageCount CDATA #REQUIRED 
 * page CDATA #REQUIRED 
 * firstPage CDATA #REQUIRED 
 * lastPage CDATA  #REQUIRED 
 * > 
 * </code> 
 * <p> A separate meta element can carry a filtering indicator.
 * <code><!ATTLIST meta 
 * filtered CDATA #IMPLIED 
 * > 
 * </code>
 * 
 * @see com.valdalor.appserver.xmlgen.XMLSAX
 * 
 */
public final class XMLSAXAddData {

// CLASS VARIABLES:

   /** Attributes data for cases where there are no attributes. */
   private static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();

   /** The string to use for no namespace. */
   private static final String NO_ATTRIBUTE_NAMESPACE = "";

   // CLASS METHODS:

   /**
    * Writes the start 'schema' element.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the start of
    *           the 'schema' element.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void startSchemaElement(final ContentHandler handler) throws SAXException {
      // Handlers must not modify NO_ATTRIBUTES, since every call shares the one instance.
      handler.startElement("http://www.valdalor.com/2000/Ketura", "schema", "kt:schema", NO_ATTRIBUTES);
   }

   /**
    * Writes the end 'schema' element.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the end of the
    *           'schema' element.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void endSchemaElement(final ContentHandler handler) throws SAXException {
      // The URI, local name and qualified name must match startSchemaElement exactly, so that
      // handlers can pair the events.
      handler.endElement("http://www.valdalor.com/2000/Ketura", "schema", "kt:schema");
   }

   /**
    * Adds a 'item' schema node to a <code>Schema</code> XML.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the
    *           <code>item</code> SAX events.
    * @param name
    *           the name of the child element.
    * @param maxLength
    *           the maximum length for this particular child element.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addSchemaItem(final ContentHandler handler, final String name, final int maxLength)
         throws SAXException {
      addDataItemWithSchemaInfo(handler, name, null, maxLength);
   }

   /**
    * Adds a 'item' node with schema information to a <code>Schema</code> XML.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the
    *           <code>item</code> SAX events.
    * @param name
    *           the name of the child element.
    * @param value
    *           the value of the child element.
    * @param maxLength
    *           the maximum length for this particular child element.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addDataItemWithSchemaInfo(final ContentHandler handler, final String name, final String value,
         final int maxLength) throws SAXException {

      // These checks run only when assertions are enabled.
      assert handler != null;
      assert name != null;
      assert name.length() != 0;

      final AttributesImpl attribs = new AttributesImpl();

      // Since the attributes are in the same namespace, we use alphabetical order.
      attribs.addAttribute(NO_ATTRIBUTE_NAMESPACE, "maxLength", "maxLength", "CDATA",
            String.valueOf(maxLength));
      attribs.addAttribute(NO_ATTRIBUTE_NAMESPACE, "name", "name",
            "CDATA", name);

      // Schema items use the same item element as data items and differ only by the maxLength
      // attribute. With a null value, as from addSchemaItem, the element is left empty.
      handler.startElement("http://www.valdalor.com/2000/Ketura", "item", "kt:item", attribs);

      if (value != null) {
         handler.characters(value.toCharArray(), 0, value.length());
      }
      // The end event carries no attributes, so the name is not needed to close the element.
      endDataItem(handler, name);
   }

   /**
    * Adds an <code>item</code> node to the XML.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the
    *           <code>item</code> SAX events.
    * @param name
    *           the name of the child element.
    * @param value
    *           the value of the child element.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addDataItem(final ContentHandler handler, final String name, final String value)
         throws SAXException {

      assert handler != null;
      assert name != null;
      assert name.length() != 0;

      startDataItem(handler, name);

      if (value != null) {
         handler.characters(value.toCharArray(), 0, value.length());
      }
      endDataItem(handler, name);
   }

   /**
    * Writes the start 'item' element.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the start of
    *           the 'item' element.
    * @param name
    *           the name of the child element.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void startDataItem(final ContentHandler handler, final String name) throws SAXException {

      assert handler != null;
      assert name != null;
      assert name.length() != 0;

      final AttributesImpl attribs = new AttributesImpl();

      // Single attribute, no need to determine it's namespace and attributes
      // come in alphabetical order of the name.
      attribs.addAttribute(NO_ATTRIBUTE_NAMESPACE, "name", "name",
            "CDATA", name);

      handler.startElement("http://www.valdalor.com/2000/Ketura", "item", "kt:item", attribs);
   }

   /**
    * Writes the end 'item' element.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the end of the
    *           'item' element.
    * @param name
    *           the name of the child element.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void endDataItem(final ContentHandler handler, final String name) throws SAXException {

      // The name is not used. Every item closes with the same event.
      handler.endElement("http://www.valdalor.com/2000/Ketura", "item", "kt:item");
   }

   /**
    * Writes a 'null' value.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the null value.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void emitNullDataItem(final ContentHandler handler) throws SAXException {

      // assert that the content handler exists since errors in this area
      // are typically not reflected as exceptions.

      assert handler != null;

      // The null element has no attributes and no text. A fresh attribute set is used instead of
      // the shared one.
      handler.startElement("http://www.valdalor.com/2000/Ketura", "null", "kt:null", new AttributesImpl());
      handler.endElement("http://www.valdalor.com/2000/Ketura", "null", "kt:null");
   }

   /**
    * Writes the start 'record' element.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the start of
    *           the 'record' element.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void startRecordElement(final ContentHandler handler) throws SAXException {

      handler.startElement("http://www.valdalor.com/2000/Ketura", "record", "kt:record", NO_ATTRIBUTES);
   }

   /**
    * Writes the end 'record' element.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the end of the
    *           'record' element.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void endRecordElement(final ContentHandler handler) throws SAXException {

      handler.endElement("http://www.valdalor.com/2000/Ketura", "record", "kt:record");
   }

   /**
    * Adds one or more records to an XML structure.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param formatter
    *           the formatter use to parse the items.
    * @param itemNames
    *           the array of item names.
    * @param itemValues
    *           the array of item values.
    * @exception ApplicationException
    *               thrown if application errors occur during processing.
    * @exception SQLException
    *               thrown if SQL errors occur during processing.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addItems(final ContentHandler handler, final ISAXFormatter formatter, final String[] itemNames,
         final Object[] itemValues) throws SQLException, ApplicationException, SAXException {

      // Names and values are paired by position, so the lengths must match before anything is
      // formatted. Null arrays fail here before the formatter is called.
      if (itemNames.length != itemValues.length) {
         throw new IllegalArgumentException("There must be the same number of elements " + "in asItemNames and aobjItemValues.");
      }

      formatter.formatItems(handler, itemNames, itemValues);
   }

   /**
    * Adds records from an <code>InMemoryResultSet</code> to an XML structure.
    * <p>
    * This method does not parse records and items individually, rather always operates on them collectively i.e. in
    * sets of records.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param formatter
    *           the formatter use to parse the items.
    * @param rs
    *           the resultset containing the records.
    * @param pageSize
    *           the number of records per page. Note: If this parameter is zero, ALL the records are emitted.
    * @param pageNum
    *           the page number. If this is zero, then return all records (one page). If this is -1, then return the
    *           last page.
    * @exception ApplicationException
    *               thrown if application errors occur during processing.
    * @exception SQLException
    *               thrown if SQL errors occur during processing.
    * @exception SAXException
    *               the handler is intended to terminate the parsing of events.
    */
   public static void addRecordsFromInMemoryResultSet(final ContentHandler handler, final ISAXFormatter formatter,
         final InMemoryResultSet rs, final int pageSize, int pageNum) throws SQLException, ApplicationException,
         SAXException {

      int rowNumberToStartWith;

      // Is the last page requested?

      if (pageNum == -1) {

         // Return the last page
         pageNum = RecordsetPager.getPageCount(pageSize, rs.getCountRows());
      } else {

         // If there are any check to see they are in range
         if (pageNum > RecordsetPager.getPageCount(pageSize, rs.getCountRows())) {
            // A page beyond the end is clamped to the last page instead of producing an empty
            // result.
            pageNum = RecordsetPager.getPageCount(pageSize, rs.getCountRows());
         }
      }

      // Determine where to start in the recordset.

      // Since we are using a in-memory resultset, we can jump right to the correct
      // record in the set.

      rowNumberToStartWith = RecordsetPager.getFirstRowIndex(pageNum, pageSize, rs.getCountRows()) - 1;

      // Determine if this is from a full recordset or only one page. In
      // other words, do we need to emit according to the pager?

      // This is also a page size limiter

      int countRows = RecordsetPager.getCountRowsToEmit(pageNum, pageSize);

      // Output Rows
      for (int rowNum = rowNumberToStartWith; rowNum < rs.getCountRows() && countRows-- > 0; rowNum++) {
         // The loop starts at a 0-based index and stops at whichever comes first: the end of the
         // set or the page quota. A quota of zero or less emits nothing.
         startRecordElement(handler);

         addItems(handler, formatter, rs.getColumnNames(), rs.getRow(rowNum));

         endRecordElement(handler);
      }

      // Emit meta data
      addMetaItem(handler, pageSize, pageNum, rs.getCountRows());
   }

   /**
    * Adds records to an XML structure from a <code>ResultSetRowWalker</code>.
    * <p>
    * This method does not parse records and items individually, rather always operates on them collectively i.e. in
    * sets of records.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param formatter
    *           the formatter use to parse the items.
    * @param rowwalker
    *           the <code>ResultSetRowWalker</code> instance which is positioned at a record ready for processing, with
    *           a valid record set.
    * @param pageSize
    *           the number of records per page. Note: If this parameter is zero, ALL the records are emitted.
    * @param pageNum
    *           the page number. If this is zero, then return all records (one page). If this is -1, then return the
    *           last page.
    * @param countRows
    *           the actual number of records in the result set. If this is set to -1, then ResultSetRowWalker will count
    *           the number of rows by scrolling through the ResultSet. Setting this value prevents unnecessary scanning
    *           to get the row count.
    * @exception SQLException
    *               thrown if SQL errors occur during processing.
    * @exception ApplicationException
    *               thrown if application errors occur during processing.
    * @exception SAXException
    *               the handler is intended to terminate the parsing of events.
    */
   public static void addRecordsFromRowWalker(final ContentHandler handler, final ISAXFormatter formatter,
         final ResultSetRowWalker rowwalker, final int pageSize, int pageNum, int countRows) throws SQLException,
         ApplicationException, SAXException {

      // The cap applies only when the count is known and above 1500. With an unknown count (-1),
      // page 0 still emits every row.
      if (pageNum == 0 && countRows > Constants.MAX_RESULTSET_ROWS) {
         // Override the page number since we are requesting an unpaged for a set that is bigger
         // than allowed. We will only return one page of results.
         pageNum = 1;
      }

      // Is the last page requested without a known row count?

      if (pageNum == -1 && countRows == -1) {

         // Must be paging through a resultset without knowing how many
         // rows there are to emit.

         countRows = addLastPageRecordsFromRowWalker(handler, formatter, rowwalker, pageSize);

         // Set the page number to the last page
         pageNum = RecordsetPager.getPageCount(pageSize, countRows);
      } else if (countRows != 0) {
         // When countRows is -1, the helper returns the count it found by scrolling. Otherwise it
         // returns the value passed in.
         countRows = addRecordsFromRowWalkerHelper(handler, formatter, rowwalker, pageSize, pageNum, countRows);
         // Check for pagenumber == -1 and fix it.
         if (pageNum == -1 || pageNum > RecordsetPager.getPageCount(pageSize, countRows)) {
            // Resolving -1 here, and to 0 below, keeps -1 from ever reaching addMetaItem, which
            // asserts against it. Page -2 passes through unchanged, so the filtered meta form is
            // still used.
            pageNum = RecordsetPager.getPageCount(pageSize, countRows);
         }
      }

      // the derived count of rows won't be correct if the client is requesting a page
      // greater than zero for null data i.e. they have selected a url link from the
      // last page to go to a succeeding page. We don't want to report that there is
      // some inordinate amount of pages available, so we set the page zero.

      if (countRows == 0 && (pageNum == -1 || pageNum > 0)) {
         // A zero count also skips the helper entirely, so no record elements are written for an
         // empty set.
         pageNum = 0;
      }

      // Emit meta data
      addMetaItem(handler, pageSize, pageNum, countRows);
   }

   /**
    * Performs the actual look to transfer rowset to XML output stream. This method is wrapped by the
    * <code>addRecordsFromRowWalker</code> method.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param formatter
    *           the formatter use to parse the items.
    * @param rowwalker
    *           the <code>ResultSetRowWalker</code> instance which is positioned at a record ready for processing, with
    *           a valid recordset.
    * @param pageSize
    *           the number of records per page. Note: If this parameter is zero, ALL the records are emitted.
    * @param pageNum
    *           the page number. If this is zero, then return all records (one page). If this is -1, then return the
    *           last page.
    * @param countRows
    *           the actual number of records in the recordset. If this is set to -1, then this routine will count the
    *           number of rows by scrolling through the <code>ResultSet</code>. Setting this value prevents unnecessary
    *           scanning to get the row count. Note: -1 can only be passed in if it was passed in to the calling method.
    * @return the number of rows in the recordset or the <code>countRows</code> parameter if no row count was
    *         necessary.
    * @exception SQLException
    *               thrown if SQL errors occur during processing.
    * @exception ApplicationException
    *               thrown if application errors occur during processing.
    * @exception SAXException
    *               the handler is intended to terminate the parsing of events.
    */
   protected static int addRecordsFromRowWalkerHelper(final ContentHandler handler, final ISAXFormatter formatter,
         final ResultSetRowWalker rowwalker, final int pageSize, final int pageNum, int countRows) throws SQLException,
         ApplicationException, SAXException {

      // Skip to the right record.
      int curRec = RecordsetPager.getFirstRowIndex(pageNum, pageSize, countRows);
      // Row indexes here are 1-based. The in-memory variant subtracts 1 from the same value to
      // index its rows from 0.
      assert curRec > 0;

      boolean bRet = rowwalker.skip(curRec);

      // If no record was reached past the first page, the resultset must be scrollable.
      // Otherwise the error code tells the caller to retry for the last page.

      if (!bRet && curRec > 1) {
         if (!rowwalker.isResultSetScrollCapable()) {
            throw new ApplicationException(-202);
         }

         // Get the row count of the resultset
         countRows = rowwalker.getRowCount(false);

         // Position the resultset to the last page
         curRec = RecordsetPager.getFirstRowIndex(-1, pageSize, countRows);
         // countRows is now the real count, so the scroll-to-end count below is skipped. bRet
         // now holds whether the last page was reached.
         bRet = rowwalker.absolute(curRec);
      }

      // The number of rows for the requested page. It bounds the loop below.
      int countRowsToEmit = RecordsetPager.getCountRowsToEmit(pageNum, pageSize);

      int rowNum = 0;

      // Output rows
      while (bRet && countRowsToEmit-- != 0) {

         // Captured before next(), so when the rows run out this still holds the number of the
         // last emitted row.
         rowNum = rowwalker.getRowNumber();

         startRecordElement(handler);

         addItems(handler, formatter, rowwalker.getColumnNames(), rowwalker.getRow());

         endRecordElement(handler);

         // Goto the next record
         bRet = rowwalker.next();
      }

      // Check to see if we need to scroll the rest of the recordset
      if (countRows == -1) {

         // Get the position from the first if (not paged)
         if (countRowsToEmit == -1) {
            rowNum = rowwalker.getRowNumber();
         }

         // If this is not the last row, it is necessary to scroll the recordset to the end
         // in order to determine the record count.
         if (bRet) {
            // Counting without a known total means reading every remaining row. That cost is what
            // passing a real countRows avoids.
            while (rowwalker.next()) {
               rowNum = rowwalker.getRowNumber();
            }
         }

         // Avoid doing the rowcount again
         countRows = rowNum;
      }

      // Either the value passed in or the count found by scrolling.
      return countRows;
   }

   /**
    * Adds a the final page of records to an XML structure.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param formatter
    *           the formatter use to parse the items.
    * @param rowwalker
    *           the <code>ResultSetRowWalker</code> instance which is positioned at a record ready for processing.
    * @param pageSize
    *           the number of records per page.
    * @return the number of records in the recordset.
    * @exception ApplicationException
    *               thrown if application errors occur during processing.
    * @exception SQLException
    *               thrown if SQL errors occur during processing.
    * @exception SAXException
    *               the handler does not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   protected static int addLastPageRecordsFromRowWalker(final ContentHandler handler, final ISAXFormatter formatter,
         final ResultSetRowWalker rowwalker, final int pageSize) throws SQLException, ApplicationException,
         SAXException {

      // The number of rows is unknown, so we have to move through the
      // whole recordset, keeping the rows of the current page in a ring buffer.

      // Create a record buffer of the maximum size
      int recordcount = 0;

      // Ring buffer of one page. Row n (counting from 0) lands in slot n % pageSize, so after the
      // scan the buffer holds the last pageSize rows read. pageSize must be greater than zero: a
      // negative size fails the allocation, and zero makes the modulus throw on the first row.
      final Object[][] dataBuffer = new Object[pageSize][];

      while (rowwalker.next()) {

         // Add the data

         dataBuffer[recordcount % pageSize] = rowwalker.getRow();
         recordcount++;
      }

      // Now output the dataBuffer

      for (int nCounter = 0; nCounter <= (recordcount - 1) % pageSize; nCounter++) {

         // Emit Current Record
         startRecordElement(handler);

         addItems(handler, formatter, rowwalker.getColumnNames(), dataBuffer[nCounter]);

         endRecordElement(handler);
      }

      // The full count of rows read, not just the rows written.
      return recordcount;
   }

   /**
    * Adds a single record to an XML structure.
    * <p>
    * When invoking this method, the Procedure must have been previously bound and returned a result set.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param formatter
    *           the formatter use to parse the items.
    * @param connection
    *           the JDBC connection to be used.
    * @param database
    *           the database factory on which this query can be performed.
    * @param procedure
    *           the <code>Procedure</code> that is to be used.
    * @param parms
    *           an (optional) array of parameter values that should be passed to the Procedure object's query method.
    *           This may be null if the stored procedure does not require any parameters.
    * @exception SQLException
    *               thrown if SQL errors occur during processing.
    * @exception ApplicationException
    *               thrown if application errors occur during processing.
    * @exception SAXException
    *               the handler was not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addRecordFromProcedure(final ContentHandler handler, final ISAXFormatter formatter,
         final IDatabase database, final Connection connection, final Procedure procedure, final Object[] parms)
         throws SQLException, ApplicationException, SAXException {

      ResultSetRowWalker rowwalker = null;

      try {

         // Call the stored procedure to query the task
         database.execute(connection, procedure, parms);

         rowwalker = procedure.getResultSetRowWalker(database);

         // Only the first row is used. Any further rows are ignored.
         if (rowwalker.next()) {

            // Add the record
            formatter.formatItems(handler, rowwalker.getColumnNames(), rowwalker.getRow());

         } else {
            // No record found
            throw new ApplicationException(-201, "The queried item did not exist in the database.");
         }
      } finally {

         // Close the procedure
         if (procedure != null) {
            // Runs even when execute or formatting throws, so the procedure is never left open by
            // this method.
            procedure.close();
         }
      }
   }

   /**
    * Adds records to an XML structure without a row counting procedure.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param formatter
    *           the formatter use to parse the items.
    * @param database
    *           the database factory on which this query can be performed.
    * @param connection
    *           the JDBC connection to be used.
    * @param procedure
    *           the <code>Procedure</code> that is to be used.
    * @param parms
    *           an (optional) array of parameter values that should be passed to the Procedure object's query method.
    * @param pageSize
    *           the number of records per page.
    * @param page
    *           the page number.
    * @exception ApplicationException
    *               thrown if application errors occur during processing.
    * @exception SQLException
    *               thrown if SQL errors occur during processing.
    * @exception SAXException
    *               the handler was not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addRecordsFromProcedure(final ContentHandler handler, final ISAXFormatter formatter,
         final IDatabase database, final Connection connection, final Procedure procedure, final Object[] parms,
         final int pageSize, final int page) throws ApplicationException, SQLException, SAXException {

      // Delegates with no count procedure.
      addRecordsFromProcedure(handler, formatter, database, connection, procedure, parms, pageSize, page, null);
   }

   /**
    * Helper method that wraps a large number of methods in order to perform some typical actions.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param formatter
    *           the formatter use to parse the items.
    * @param connection
    *           the JDBC connection to be used.
    * @param database
    *           the database factory on which this query can be performed.
    * @param procedure
    *           the <code>Procedure</code> that is to be used.
    * @param parms
    *           an (optional) array of parameter values that should be passed to the Procedure object's query method.
    *           This may be null if the stored procedure does not require any parameters.
    * @param pageSize
    *           the number of records per page. Note: If this parameter is zero, ALL the records will be emitted.
    * @param page
    *           the page number. If this is zero, then return all records (one page).
    * @param countTotalRowsProcedure
    *           the stored procedure to use to count a set of rows.
    * @exception ApplicationException
    *               thrown if application errors occur during processing.
    * @exception SAXException
    *               the handler was not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addRecordsFromProcedure(final ContentHandler handler, final ISAXFormatter formatter,
         final IDatabase database, final Connection connection, final Procedure procedure, final Object[] parms,
         final int pageSize, final int page, final Procedure countTotalRowsProcedure) throws ApplicationException,
         SQLException, SAXException {

      // The count runs before the main procedure and receives the same parms.
      int countRows = RecordsetPager.getRowCountFromProcedure(database, connection, countTotalRowsProcedure, parms);

      try {
         // The inner try ensures the procedure is closed before the outer catch reruns it. The
         // retry therefore starts from a closed procedure, not one still holding a result set.
         try {
            // Call the stored procedure to query the task
            database.execute(connection, procedure, parms);

            ResultSetRowWalker rowwalker;

            rowwalker = new ResultSetRowWalker(database, procedure.getResultSet());

            // check for a resultcount of -1, and count the rows if the resultset can scroll
            if (countRows == -1) {
               // A set that cannot scroll keeps -1. Its count is then derived while the rows are
               // consumed.
               if (rowwalker.isResultSetScrollCapable()) {
                  countRows = rowwalker.getRowCount(false);
                  // Rewinds after counting, so the skip in addRecordsFromRowWalkerHelper starts
                  // from the first row.
                  rowwalker.beforeFirst();
               }
            }
            // Output the data by consuming the results set
            addRecordsFromRowWalker(handler, formatter, rowwalker, pageSize, page, countRows);
         } finally {
            // Close the procedure
            if (procedure != null) {
               procedure.close();
            }
         }
      } catch (final ApplicationException ex) {

         switch (ex.getErrorCode()) {
            // Only -202 is handled. The whole query is run again for the last page (-1) with no
            // count procedure, and every other error code is rethrown. The inner finally has
            // already closed the procedure by the time this runs.
            case -202:

               // Recurse and request the last page
               addRecordsFromProcedure(handler, formatter, database, connection, procedure, parms, pageSize, -1, null);
               break;
            default:
               throw ex;
         }
      }
   }

   /**
    * Adds records to an XML structure without procedure parameters.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param formatter
    *           the formatter use to parse the items.
    * @param procedure
    *           the <code>Procedure</code> that is to be used.
    * @param pageSize
    *           the number of records per page. Note: If this parameter is zero, ALL the records will be emitted.
    * @param page
    *           the page number. If this is zero, then return all records (one page). If this is -1, then return the
    *           last page.
    * @param countTotalRowsProcedure
    *           the stored procedure to use to count a set of rows.
    * @param connection
    *           the JDBC connection to be used.
    * @exception ApplicationException
    *               thrown if application errors occur during processing.
    * @exception SQLException
    *               thrown if SQL errors occur during processing.
    * @exception SAXException
    *               the handler was not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addRecordsFromProcedure(final ContentHandler handler, final ISAXFormatter formatter,
         final IDatabase database, final Connection connection, final Procedure procedure, final int pageSize,
         final int page, final Procedure countTotalRowsProcedure) throws ApplicationException, SQLException,
         SAXException {

      // Delegates with no procedure parameters.
      addRecordsFromProcedure(handler, formatter, database, connection, procedure, null, pageSize, page,
            countTotalRowsProcedure);
   }

   /**
    * Adds records to an XML structure without procedure parameters or a row counting procedure.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param formatter
    *           the formatter use to parse the items.
    * @param procedure
    *           the <code>Procedure</code> that is to be used.
    * @param pageSize
    *           the number of records per page. Note: If this parameter is zero, ALL the records will be emitted.
    * @param page
    *           the page number. If this is zero, then return all records (one page). If this is -1, then return the
    *           last page.
    * @param connection
    *           the JDBC connection to be used.
    * @exception ApplicationException
    *               thrown if application errors occur during processing.
    * @exception SQLException
    *               thrown if SQL errors occur during processing.
    * @exception SAXException
    *               the handler was not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addRecordsFromProcedure(final ContentHandler handler, final ISAXFormatter formatter,
         final IDatabase database, final Connection connection, final Procedure procedure, final int pageSize,
         final int page) throws ApplicationException, SQLException, SAXException {

      // Delegates with neither parameters nor a count procedure.
      addRecordsFromProcedure(handler, formatter, database, connection, procedure, null, pageSize, page, null);
   }

   /**
    * Writes the 'meta' element with paging information.
    * <p>
    * This is a convenience method.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param pageSize
    *           the number of records per page.
    * @param pageNum
    *           the page number that the client has requested. If this is -2, only the record count is emitted.
    * @param countRows
    *           the count of the rows in the recordset that was emitted.
    * @exception SAXException
    *               the handler was not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addMetaItem(final ContentHandler handler, final int pageSize, final int pageNum,
         final int countRows) throws SAXException {

      // Callers must turn -1 into a real page number first. -2 is the only special value accepted
      // here.
      assert pageNum != -1;

      // Check whether it is for filtering
      if (pageNum == -2) {
         // Filtered output reports only the record count.
         addMetaItem(handler, countRows);
         return;
      }

      // Determine whether it is the first or last page.

      // Check back for correct page - If there is only 1 pages worth of data then return it

      int newPageNum = pageNum;

      // A single page of data requested unpaged is reported as page 1. With pageSize 20 and 15
      // rows, page 0 becomes 1. An empty set stays at page 0, and so does pageSize 0, since no
      // count can be both above 0 and at most 0.
      if (newPageNum == 0 && countRows <= pageSize && countRows > 0) {
         newPageNum = 1;
      }

      final int pageCount = RecordsetPager.getPageCount(pageSize, countRows);
      // If the page is above the page count, neither flag can be correct. This is checked only
      // when assertions are enabled.
      assert newPageNum <= pageCount;

      boolean firstPage;
      boolean lastPage;

      // Page 0 means everything was sent at once, so it counts as both first and last.
      if (newPageNum == 0) {
         firstPage = true;
         lastPage = true;
      } else {
         firstPage = newPageNum == 1;
         // With a pageCount of 3, page 3 yields firstPage false and lastPage true.
         lastPage = newPageNum == pageCount;
      }

      addMetaItem(handler, countRows, pageCount, newPageNum, firstPage, lastPage);
   }

   /**
    * Writes the 'meta' element with the given paging information.
    * <p>
    * This is an alternative method to add the meta data to produce paging information.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param countRows
    *           the count of rows in the recordset.
    * @param pageCount
    *           the number of pages in this recordset.
    * @param pageNum
    *           the page number. If this is -2, only the record count is emitted.
    * @param firstPage
    *           whether this is the first page.
    * @param lastPage
    *           whether this is the last page.
    * @exception SAXException
    *               the handler was not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addMetaItem(final ContentHandler handler, final int countRows, final int pageCount,
         final int pageNum, final boolean firstPage, final boolean lastPage) throws SAXException {

      final AttributesImpl attributes = new AttributesImpl();

      // The following operation assumes that the attributes will be
      // in the appropriate alphabetical order. In this case, only kt namespace attributes
      // are emitted so it is sufficient to enumerate them in order of the attribute name.
      attributes.addAttribute(NO_ATTRIBUTE_NAMESPACE, "recordCount", "recordCount",
            "CDATA", String.valueOf(countRows));

      // don't return a page count, page number or first page and last page information when filtering
      if (pageNum != -2) {
         attributes.addAttribute(NO_ATTRIBUTE_NAMESPACE, "pageCount", "pageCount",
               "CDATA", String.valueOf(pageCount));
         attributes.addAttribute(NO_ATTRIBUTE_NAMESPACE, "page", "page",
               "CDATA", String.valueOf(pageNum));
         attributes.addAttribute(NO_ATTRIBUTE_NAMESPACE, "firstPage", "firstPage",
               "CDATA", String.valueOf(firstPage));
         attributes.addAttribute(NO_ATTRIBUTE_NAMESPACE, "lastPage", "lastPage",
               "CDATA", String.valueOf(lastPage));
      }
      // Write the XML start
      handler.startElement("http://www.valdalor.com/2000/Ketura", "meta", "kt:meta", attributes);

      // Write the XML end
      handler.endElement("http://www.valdalor.com/2000/Ketura", "meta", "kt:meta");
   }

   /**
    * Writes a 'meta' element with the filtering indicator.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param isFiltered
    *           whether the data is filtered.
    * @exception SAXException
    *               the handler was not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addFilteredMetaItem(final ContentHandler handler, final boolean isFiltered) throws SAXException {

      // This produces its own meta element. Calling it together with addMetaItem therefore yields
      // two meta elements.
      final AttributesImpl attributes = new AttributesImpl();

      attributes.addAttribute(NO_ATTRIBUTE_NAMESPACE, "filtered", "filtered",
            "CDATA", String.valueOf(isFiltered));

      // Write the XML start
      handler.startElement("http://www.valdalor.com/2000/Ketura", "meta", "kt:meta", attributes);

      // Write the XML end
      handler.endElement("http://www.valdalor.com/2000/Ketura", "meta", "kt:meta");
   }

   /**
    * Writes a 'meta' element holding only the record count.
    * 
    * @param handler
    *           the <code>ContentHandler</code> instance to which this method will call methods to output the item SAX
    *           events.
    * @param countRows
    *           the count of rows in the recordset.
    * @exception SAXException
    *               the handler was not accept the event and wishes to terminate the parse. The SAX parser will
    *               terminate as a result.
    */
   public static void addMetaItem(final ContentHandler handler, final int countRows) throws SAXException {

      // With page -2, only recordCount is written. The page count and the two flags passed here
      // never reach the output.
      addMetaItem(handler, countRows, 0, -2, true, true);
   }
}
