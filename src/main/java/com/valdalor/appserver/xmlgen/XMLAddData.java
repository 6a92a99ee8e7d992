package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.Constants;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.RecordsetPager;
import com.valdalor.appserver.xml.AppServerKtDataCollection;
import com.valdalor.utility.TimeTrace;
import com.valdalor.xml.DOMDocumentFactory;
import com.valdalor.xml.KtDataCollection;
import com.valdalor.xml.KtDataItem;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

///////////////////////////////////////////////////////////////////////////////
// DATA XML ADD DATA
///////////////////////////////////////////////////////////////////////////////
/**
 * The XMLAddData class is used by Ketura Application Server to load the data
 * from databases into the XML document that is the intermediate format between
 * the server and the client.
 */
public final class XMLAddData {
    /**
     * Flag passed into a method call as a page number to indicate that the data
     * for the recordset in the page should not be paged despite the user
     * actually specifying the page number in e.g. the request. A user would
     * generally specify this by including an attribute paged="false" on the
     * kt:recordset element in the declaration of the recordset to be queried.
     */
    public static final int REQUESTED_PAGE_DOES_NOT_EXIST = -2;

    /**
     * The XML element name
     */
    public static final String DATA_ELEMENT_NAME = "data";

    /**
     * The maxLength attribute name
     */
    public static final String MAXLENGTH_ATTRIBUTE = "maxLength";

    /**
     * The name attribute name
     */
    public static final String NAME_ATTRIBUTE = "name";

    /**
     * The XML element name
     */
    public static final String ITEM_ELEMENT_NAME = "item";

    /**
     * The XML element name
     */
    public static final String NULL_ELEMENT_NAME = "null";

    /**
     * The attribute type
     */
    public static final String ATTRIBUTE_TYPE = "CDATA";

    /**
     * The XML element name
     */
    public static final String META_ITEM_ELEMENT_NAME = "meta";

    /**
     * The XML element name
     */
    public static final String RECORD_ELEMENT_NAME = "record";

    /**
     * The XML element name
     */
    public static final String SCHEMA_ELEMENT_NAME = "schema";

    /**
     * The XML element name
     */
    public static final String RECORDSET_ELEMENT_NAME = "recordset";

    /**
     * The standard text to use in the XML document to indicate that the user
     * did not have permission to collect the data in the generator
     */
    public static final String PERMISSION_NOT_GRANTED = "NO_PERMISSION";


    /**
     * This general purpose method is called from the Ketura Application Server
     * to process and load the data requested by the client into the
     * XML document being sent back to the client.  The various kinds of 
     * recordset data elements are processed according to their ID attributes.
     * This method never needs to be called directly.
     * 
     * @param registry An instance of XMLGeneratorRegistry
     * @param database The instance of IDatabase declared on the application
     * @param connection The connection that the user has established with the
     * database
     * @param context The servlet context
     * @param request The servlet request
     * @param response The servlet response that will be sent back to the client
     * @param requestedPage The page of data that has been requested by the
     * client, and which is typically added to the URL of the request in a
     * parameter
     * @exception SQLException The SQL received an error while processing the
     * request
     * @exception ApplicationException A business rule was broken.  Typically
     * only thrown for custom coded XML recordset and record generators
     */
    public static void addData(XMLGeneratorRegistry registry,
            AppServerKtDataCollection ktDataCollection, IDatabase database,
            Connection connection, ServletContext context,
            HttpServletRequest request, HttpServletResponse response,
            int requestedPage)
            throws SQLException, ApplicationException {
        // The collection keys its data items by id; each id is looked up again below to fetch its
        // item.
        Set setDataItemId = ktDataCollection.getDataItemIdSet();

        // A collection with no id set has nothing to populate, so the document is left as it is.
        if (setDataItemId == null)
            return;

        try {
            Iterator iterator = setDataItemId.iterator();

            while (iterator.hasNext()) {
                // Items are filled one at a time in the set's iteration order, all on the same
                // connection.
                KtDataItem dataItem = ktDataCollection.getDataItem((String)iterator.next());
    
                // Each item is timed on its own, but the time is traced only when add-data logging
                // is enabled.
                long timeTracer = TimeTrace.getStartTime();

                populateData(registry, database, connection, context, request, 
                        response, requestedPage, ktDataCollection, dataItem);

                if (KtDataCollection.ADD_DATA_LOGGING_ENABLED)
                    TimeTrace.trace(timeTracer, dataItem.getId());
            }

            return;
        }
        catch (SAXException saxException) {
            // SAX failures from the streaming generators are wrapped with error code -1, so
            // callers only see SQL and application exceptions.
            throw new ApplicationException(-1, saxException);
        }
    }

    /**
     * The ktDataItem already exists in the document but doesn't have a valid
     * inner document. The inner document should now be obtained and the
     * XMLGenerator interface should be used to retrieve the data.
     * 
     * @param registry
     * @param database
     * @param connection
     * @param context
     * @param request
     * @param response
     * @param requestedPage
     * @param ktDataCollection
     * @param ktDataItem
     * @throws NumberFormatException
     * @throws DOMException
     * @throws SQLException
     * @throws ApplicationException
     */
    private static void populateData(XMLGeneratorRegistry registry,
            IDatabase database, Connection connection, ServletContext context,
            HttpServletRequest request, HttpServletResponse response,
            int requestedPage, AppServerKtDataCollection ktDataCollection,
            KtDataItem ktDataItem)
            throws NumberFormatException, DOMException, SQLException,
            ApplicationException, SAXException {
        // An item whose node is already populated is skipped. This lets addData run again on the
        // same collection without generating the data twice.
        if ( ! ktDataItem.isNodePopulated()) {
            // Throws -107 when no generator is registered under the item's id.
            IXMLGeneratorBase xmlGenerator = registry
                    .getXMLGeneratorForName(ktDataItem.getId());

            //  kt:record should only be used with an IXMLRecordGenerator implementation
            //  kt:recordset should only be used with an IXMLRecordsetGenerator implementation
            boolean isRecordNode =
                    ((xmlGenerator instanceof IXMLRecordGenerator) || (xmlGenerator instanceof IXMLSAXRecordGenerator));

            // The declared element must match the generator kind. Record generators (DOM or SAX)
            // need kt:record; every other generator needs kt:recordset. Any mismatch throws -107
            // before a generator is called.
            if ((isRecordNode && ktDataItem.getLocalName().equals(RECORD_ELEMENT_NAME))
                    || ( ! isRecordNode && ktDataItem.getLocalName().equals(RECORDSET_ELEMENT_NAME))) {

                // Only the two DOM interfaces take the DOM path. Anything else is assumed to be
                // one of the SAX interfaces and is cast to one inside populateDataSAX.
                if ((xmlGenerator instanceof IXMLRecordGenerator) || (xmlGenerator instanceof IXMLRecordsetGenerator))
                    populateDataDOM(database, connection, context, request,
                        response, requestedPage, ktDataCollection, ktDataItem,
                        xmlGenerator);
                else
                    populateDataSAX(database, connection, context, request, response,
                        requestedPage, ktDataCollection, ktDataItem,
                        xmlGenerator);
            }
            else
                throw new ApplicationException(-107,
                        "kt:recordset declared for record generator, or vice versa. The declaration of a kt:record or kt:recordset must match the type of the XML generator with the specified id of '" 
                        + ktDataItem.getAttributes().getValue("id") + "'");
        }
    }

    /**
     * Standard operation - populate DOM datasource based on kt:record or kt:recordset
     * 
     * @param database
     * @param connection
     * @param context
     * @param request
     * @param response
     * @param requestedPage
     * @param ktDataCollection
     * @param ktDataItem
     * @throws DOMException
     * @throws SQLException
     * @throws ApplicationException
     * @throws NumberFormatException
     */
    private static void populateDataDOM(IDatabase database,
            Connection connection, ServletContext context,
            HttpServletRequest request, HttpServletResponse response,
            int requestedPage, AppServerKtDataCollection ktDataCollection,
            KtDataItem ktDataItem, IXMLGeneratorBase xmlGenerator)
            throws DOMException, SQLException, ApplicationException,
            NumberFormatException {
        // Each item gets its own fresh document. The generator fills it, and it is then handed to
        // the data item as a whole.
        Document document = DOMDocumentFactory.newDOMDocument();

        // The root element takes the declared item's qualified name in the Ketura namespace, so
        // the generator always receives an empty kt:record or kt:recordset.
        Element elementRecordset = document.createElementNS(
                "http://www.valdalor.com/2000/Ketura", ktDataItem.getQName());
        
        document.appendChild(elementRecordset);

        // Copy all the attributes into the Document's data node.
        Attributes attributes = ktDataItem.getAttributes();

        // Every declared attribute, including id, paged and schema, is copied to the root element.
        // getPage and the generators read them from there.
        for (int index = 0; index < attributes.getLength(); ++index) {
            elementRecordset.setAttributeNS(attributes.getURI(index),
                    attributes.getQName(index), attributes.getValue(index));
        }

        // Declare the XHTML namespace as the default namespace of the element.
        elementRecordset.setAttributeNS(
                "http://www.w3.org/2000/xmlns/", "xmlns",
                "http://www.w3.org/1999/xhtml");

        // Only the presence of a schema attribute counts here, not its value; even an empty value
        // makes this a schema request.
        boolean isSchema = attributes.getValue("", "schema") != null;

        // First check permissions before anything else and abort if user 
        // does not have access rights.

        PermissionBase[] requiredPermissions = null;

        // Schema requests skip the permission lookup entirely, so requiredPermissions stays null
        // for them.
        if ( ! isSchema) {
            if (xmlGenerator instanceof IXMLRecordGenerator) {
                // PERMISSIONS: Use the user permission check process
                requiredPermissions = ((IXMLRecordGenerator)xmlGenerator).
                        getRequiredPermissions(context, request, elementRecordset);
            }
            else {
                // PERMISSIONS: Use the user permission check process
                requiredPermissions = ((IXMLRecordsetGenerator)xmlGenerator).
                        getRequiredPermissions(context, request, elementRecordset);
            }
        }

        // The isSchema test must come first. It keeps checkPermissions from ever seeing the null
        // array that schema requests leave behind.
        if ( ! isSchema && ! checkPermissions(ktDataCollection, requiredPermissions)){
            // Without permission the generator is never called. The element holds only the
            // NO_PERMISSION text, and the document is still stored below.
            addPermissionNotGrantedIndicator(elementRecordset);
        }
        else {
            // A record generator gets no page information; only recordset generators are passed
            // the requested page and the page read from the element.
            if (xmlGenerator instanceof IXMLRecordGenerator) {
                // GENERATE DATA: pass in the empty kt:recordset element or empty kt:record element
                ((IXMLRecordGenerator)xmlGenerator).generate(database, connection,
                    elementRecordset, context, request, response,
                    isSchema);
            }
            else { //IXMLRecordsetGenerator
                // GENERATE DATA: pass in the empty kt:recordset element or empty kt:record element
                ((IXMLRecordsetGenerator)xmlGenerator).generate(database, connection,
                        elementRecordset, context, request, response,
                        requestedPage, getPage(request, elementRecordset),
                        isSchema);
            }
        }

        try {
            // Storing the document marks the item as populated, so populateData will skip it from
            // now on.
            ktDataItem.setNodeFromDOM(document);
        }
        catch(SAXException saxException) {
            // All three failures from storing the document surface as ApplicationException with
            // code -1.
            throw new ApplicationException(-1, saxException);
        }
        catch(ParserConfigurationException parserConfigurationException) {
            throw new ApplicationException(-1, parserConfigurationException);
        }
        catch(IOException ioException) {
            throw new ApplicationException(-1, ioException);
        }
    }

    /**
     * Use the data item to pass information on to the stream receiver.
     * 
     * @param database
     * @param connection
     * @param context
     * @param request
     * @param response
     * @param requestedPage
     * @param ktDataCollection
     * @param ktDataItem
     * @throws DOMException
     * @throws SQLException
     * @throws ApplicationException
     * @throws NumberFormatException
     */
    private static void populateDataSAX(IDatabase database,
            Connection connection, ServletContext context,
            HttpServletRequest request, HttpServletResponse response,
            int requestedPage, AppServerKtDataCollection ktDataCollection,
            KtDataItem ktDataItem, IXMLGeneratorBase xmlGenerator)
            throws DOMException, SQLException, ApplicationException,
            NumberFormatException, SAXException {
        // The tree is opened before the permission check, so even a refused item gets a node that
        // holds the NO_PERMISSION text.
        ContentHandler contentHandler = ktDataItem.startBuildingXMLTree();

        // As in the DOM path, a schema attribute with any value marks a schema request.
        boolean isSchema = ktDataItem.getAttributes().getValue("", "schema") != null;

        // First check permissions before anything else and abort if user 
        // does not have access rights.
        
        PermissionBase[] requiredPermissions = null;
        
        if ( ! isSchema) {
            if (xmlGenerator instanceof IXMLSAXRecordGenerator) {
                // PERMISSIONS: Use the user permission check process
                requiredPermissions = ((IXMLSAXRecordGenerator)xmlGenerator).
                        getRequiredPermissions(context, request, ktDataItem);
            }
            else {
                // PERMISSIONS: Use the user permission check process
                requiredPermissions = ((IXMLSAXRecordsetGenerator)xmlGenerator).
                        getRequiredPermissions(context, request, ktDataItem);
            }
        }

        if ( ! isSchema && ! checkPermissions(ktDataCollection, requiredPermissions)){
            // The refusal text goes out as character data directly inside the item's element,
            // matching addPermissionNotGrantedIndicator in the DOM path.
            contentHandler.characters(PERMISSION_NOT_GRANTED.toCharArray(), 0, PERMISSION_NOT_GRANTED.length());
        }
        else {
            // SAX generators write through the content handler and receive the data item itself,
            // not a DOM element.
            if (xmlGenerator instanceof IXMLSAXRecordGenerator) {
                // GENERATE DATA: pass in the empty kt:recordset element or empty kt:record element
                ((IXMLSAXRecordGenerator)xmlGenerator).generateSAX(database, connection,
                        ktDataItem, contentHandler, context, request, response,
                        isSchema);
            }
            else { //IXMLSAXRecordsetGenerator
                // GENERATE DATA: pass in the empty kt:recordset element or empty kt:record element
                ((IXMLSAXRecordsetGenerator)xmlGenerator).generateSAX(database, connection,
                        ktDataItem, contentHandler, context, request, response,
                        requestedPage, getPage(request, ktDataItem.getAttributes()),
                        isSchema);
            }
        }
        
        // This is reached only when the generator returns normally; an exception leaves the tree
        // unfinished.
        ktDataItem.stopBuildingXMLTree();
    }

    /**
     * Return true if the user is allowed to retrieve the requested data
     * 
     * @param ktDataCollection
     * @param requiredPermissions
     * @return True if the user has the required permissions
     */
    private static boolean checkPermissions(AppServerKtDataCollection ktDataCollection,
                            PermissionBase[] requiredPermissions) {
        // Generators must return a non-null array. An empty array means no permission is required,
        // and the method returns true.
        assert (requiredPermissions != null);
        
        // PERMISSIONS: Check that user has all the permissions needed
        for (int index = 0; index < requiredPermissions.length; ++index) {
            // Every listed permission must be held; the first missing one refuses the whole item.
            if ( ! ktDataCollection.hasPermissionUnchecked(requiredPermissions[index].
                                                    getPermissionId())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Helper method to retrieve the page
     * 
     * @param request The servlet request where the page information is located
     * @param elementData The XML DOM data element
     * @return A page number
     * @throws NumberFormatException
     */
    private static int getPage(HttpServletRequest request, Node elementData)
            throws NumberFormatException {
        // DOM getAttribute returns an empty string for a missing attribute, so no null check is
        // needed. Only the exact, case-sensitive value false turns paging off.
        if (((Element)elementData).getAttribute("paged").equals("false")) {
            // Returning -2 tells the generator not to page. addMetaItem then writes only the
            // record count.
            return REQUESTED_PAGE_DOES_NOT_EXIST;
        }

        return RecordsetPager.getPageForRecordSet(request, ((Element)elementData).
                                              getAttribute("id"));
    }

    /**
     * Helper method to retrieve the page
     * 
     * @param request The servlet request where the page information is located
     * @param attributes The XML SAX attributes of the data item
     * @return A page number
     * @throws NumberFormatException
     */
    private static int getPage(HttpServletRequest request, Attributes attributes)
            throws NumberFormatException {
        // SAX getValue returns null for a missing attribute, which is why this overload checks for
        // null first.
        if (attributes.getValue("paged") != null &&
            attributes.getValue("paged").equals("false")) {
            return REQUESTED_PAGE_DOES_NOT_EXIST;
        }

        // The page for this recordset is looked up in the request by the recordset's id.
        return RecordsetPager.getPageForRecordSet(request, attributes.getValue("id"));
    }

    /**
     * Adds a schema item to the supplied elementSchema.
     * @param elementSchema - The elementSchema to add the item to
     * @param sItemName - The name of the elementSchema item e.g. ShipToEmail
     * @param nMaxLength - The maximum inputLength of the item.
     * @return - The new element. Note: it is still attached to the document
     * tree.
     */
    public static Element addSchemaItem(Element elementSchema, String sItemName,
                                        int nMaxLength) {
        // A null value gives an item with a name and maxLength but no text.
        return addDataItemWithSchemaInfo(elementSchema, sItemName, null, nMaxLength);
    }

    /**
     * Use this method if you need to add a datum to the elementSchema section  within the data section
     * of the XML document.
     *
     * @param elementSchema - The elementSchema element to add the datum to.
     * @param sItemName the name of the field that the datum's value is associated with
     * @param sItemValue the value of the datum
     * @param maxLength The maximum inputLength of the item value
     * @return A pointer to the newly added item element.
     */
    public static Element addDataItemWithSchemaInfo(Element elementSchema,
            String sItemName, String sItemValue, int maxLength) {
        Element elementItem = addDataItem(elementSchema, sItemName, sItemValue);

        // maxLength is written as decimal text, for example 40 becomes "40".
        elementItem.setAttribute(MAXLENGTH_ATTRIBUTE, String.valueOf(maxLength));
        return elementItem;
    }

    /**
     * Use this method if you need to add a datum within the data section of the record node
     *
     * @param elementParent the parent node of the node being added to.
     * @param sItemName the name of the field that the datum's value is associated with
     * @param sItemValue the value of the datum
     */
    public static Element addDataItem(Element elementParent, String sItemName, String sItemValue){
        // The three checks mirror those in the other addDataItem overloads. A null parent or name
        // throws NullPointerException, and an empty name throws IllegalArgumentException.
        if (elementParent == null)
            throw new NullPointerException("The elementParent argument must not be null.");
        if (sItemName == null)
            throw new NullPointerException("The sItemName argument must not be null.");
        if (sItemName.length() == 0)
            throw new IllegalArgumentException("The sItemName argument must not be an empty string.");

        // The item is created in the Ketura namespace with the kt prefix and appended as the
        // parent's last child.
        Element elementItem = addChild(elementParent, "kt:item");

        elementItem.setAttribute(NAME_ATTRIBUTE, sItemName);
        // A null value leaves the item empty, with no text node at all.
        if (sItemValue != null)
            addTextNode(elementItem, sItemValue);

        return elementItem;
    }

    /**
     * Use this method if you need to add a datum within the data section of the record node
     *
     * @param elementParent the parent node of the node being added to.
     * @param sItemName the name of the field that the datum's value is associated with
     * @param nodeItem the value of the datum
     */
    public static Element addDataItem(Element elementParent, String sItemName, Node nodeItem){
        if (elementParent == null)
            throw new NullPointerException("The elementParent argument must not be null.");
        if (sItemName == null)
            throw new NullPointerException("The sItemName argument must not be null.");
        if (sItemName.length() == 0)
            throw new IllegalArgumentException("The sItemName argument must not be an empty string.");

        Element elementItem = addChild(elementParent, "kt:item");

        elementItem.setAttribute(NAME_ATTRIBUTE, sItemName);
        if (nodeItem != null) {
            // A deep import copies the node into the parent's document, so nodes built in another
            // document can be passed. The caller's node is never attached itself.
            elementItem.appendChild(elementParent.getOwnerDocument().importNode(nodeItem, true));
        }
        return elementItem;
    }

    /**
     * Add an item to a data element. The name attribute is set to the
     * sFieldName and, depending on the type of the value, either a text node
     * or an imported copy of the node is attached to the item element.
     */
    public static Element addDataItem(Element elementData, String sFieldName,
                                      Object objItemValue) {
        if (elementData == null)
            throw new NullPointerException("The elementParent argument must not be null.");
        if (sFieldName == null)
            throw new NullPointerException("The sItemName argument must not be null.");
        if (sFieldName.length() == 0)
            throw new IllegalArgumentException("The sItemName argument must not be an empty string.");

        // A null value goes to the String overload and gives an empty item. Any type other than
        // String or Node throws IllegalArgumentException.
        if (objItemValue != null && ! (objItemValue instanceof String)) {
            if (objItemValue instanceof Node)
                return addDataItem(elementData, sFieldName, (Node)objItemValue);
            else
                throw new IllegalArgumentException("The objItemValue must either be an instance of String "
                        + "or Node, or be null");
        }
        else {
            return addDataItem(elementData, sFieldName, (String)objItemValue);
        }
    }

    /**
     * Add a text node to the parent element
     */
    public static Element addTextNode(Element elementParent, String sText) {
        // The parent must already belong to a document, because the text node is created from its
        // owner document.
        elementParent.appendChild(elementParent.getOwnerDocument().createTextNode(sText));
        return elementParent;
    }

    /**
     * Add the PERMISSION_NOT_GRANTED indicator
     * 
     * @param elementParent
     */
    public static Element addPermissionNotGrantedIndicator(Element elementParent) {
        // Used by the DOM path when a permission is missing; callers look for this exact text.
        elementParent.appendChild(elementParent.getOwnerDocument().createTextNode(PERMISSION_NOT_GRANTED));
        return elementParent;
    }
    
    /**
     * Add a child element to the parent element
     */
    private static Element addChild(Element elementParent, String sChildName) {
        // appendChild returns the appended node, so the cast gives back the new child element.
        return (Element)elementParent.appendChild(elementParent.getOwnerDocument().
            createElementNS("http://www.valdalor.com/2000/Ketura", sChildName));
    }

    /**
     * Use this method if you need to add record elements within the recordset element.
     *
     * @param elementParentRecordSet the parent node of the node being added to.
     */
    public static Element addRecordElement(Element elementParentRecordSet) {
        return addChild(elementParentRecordSet, "kt:record");
    }

    /**
     * Use this method if you need to add a schema element to the parent element.
     *
     * @param elementParent the parent node of the node being added to.
     */
    public static Element addSchemaElement(Element elementParent) {
        return addChild(elementParent, "kt:schema");
    }

    /**
     * Add data items to the data element.
     * @param elementData - the data element to add the items to
     * @param formatter - the formatter that adds the items to the element
     * @param asItemNames - the names of the data items
     * @param aobjItemValues - the values of the data items
     * @return The data element (for convenience)
     * @throws SQLException
     * @throws ApplicationException
     */
    private static Element addItems(Element elementData, com.valdalor.appserver.xmlgen.IFormatter formatter,
                             String[] asItemNames, Object[] aobjItemValues)
            throws SQLException, ApplicationException {
        // Each name is paired by index with a value. Arrays of different lengths are rejected
        // before the formatter writes anything.
        if (asItemNames.length != aobjItemValues.length)
            throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");

        formatter.formatItems(elementData, asItemNames, aobjItemValues);
        return elementData;
    }

    /**
     * Add all (paged) records to data element. Called for in-memory database
     * 
     * @param elementData The data element to add the record elements to
     * @param formatter Used to format the fields that may be of types other
     * than character strings
     * @param inMemoryResultSet The in-memory resultset that contains the records
     * to generate
     * @param nRowsPerPage The maximum number of rows to be emitted per page
     * @param nRequestedPage The requested page to be emitted, or -1 for the
     * last page
     * @return The XML data element to which the records were added
     * @throws SQLException
     * @throws ApplicationException
     */
    public static Element addRecordsFromInMemoryResultSet(Element elementData,
            com.valdalor.appserver.xmlgen.IFormatter formatter,
            InMemoryResultSet inMemoryResultSet,
            int nRowsPerPage, int nRequestedPage)
            throws SQLException, ApplicationException {
        // A page of -1 means the last page, and a page beyond the last is clamped to the last.
        // Both are resolved before the first row index is computed.
        int nPage = nRequestedPage;

        // resolve the page we're going to emit
        if (nPage == -1)
            nPage = RecordsetPager.getPageCount(nRowsPerPage, inMemoryResultSet.getCountRows());
        else if (nPage > RecordsetPager.getPageCount(nRowsPerPage, inMemoryResultSet.getCountRows()))
            nPage = RecordsetPager.getPageCount(nRowsPerPage, inMemoryResultSet.getCountRows());

        // The -1 turns the value from getFirstRowIndex into the index that getRow takes.
        int nFirstRowIndex = RecordsetPager.getFirstRowIndex(
                                                          nPage,
                                                          nRowsPerPage,
                                                          inMemoryResultSet.
                                                          getCountRows()) - 1;
        int nCountRowsToEmit = RecordsetPager.getCountRowsToEmit(nPage,
                                                                 nRowsPerPage);

        // Rows are emitted while the quota is still positive before it is decremented. A quota of
        // 3 emits exactly three rows, or fewer if the result set ends first.
        for (int nRow = nFirstRowIndex; nRow < inMemoryResultSet.getCountRows();
             ++nRow) {
            // check for early termination
            if (nCountRowsToEmit-- <= 0)
                break;

            // get the requested row
            Object[] aobjItemValues = inMemoryResultSet.getRow(nRow);

            // add the fields
            addItems(addRecordElement(elementData), formatter,
                     inMemoryResultSet.getColumnNames(), aobjItemValues);
        }

        // add the metadata
        addMetaItem(elementData, nRowsPerPage, nPage, inMemoryResultSet.getCountRows());
        // The metadata is always appended after the records, so it is the last child of the data
        // element.
        return elementData;
    }

    /**
     * Add records to data element - called for a proper JDBC resultset
     *      - will handle scrolling resultsets and then non-scrolling resultsets
     * 
     * @param elementData
     * @param formatter
     * @param rowWalker
     * @param pageSize - page size
     * @param requestedPage - the page number you're after or -1 for last page
     * @param countRows - the number of rows, or -1 if unknown
     * @return - the data element (for convenience)
     */
    public static Element addRecordsFromRowWalker(Element elementData,
            com.valdalor.appserver.xmlgen.IFormatter formatter,
            ResultSetRowWalker rowWalker,
            int pageSize, int requestedPage, int countRows // countRows may be -1 for non scrollable cursors
        )
            throws SQLException, ApplicationException {


        // large recordsets are never emitted unpaged
        if ( requestedPage == 0 && countRows > Constants.MAX_RESULTSET_ROWS ) { 
        	// Page 0 asks for every row. Above 1500 known rows, only page 1 is emitted instead. An
        	// unknown count of -1 never triggers this.
        	requestedPage = 1;
        }


        // With both the page and the count unknown, the rows must be walked once to the end. Only
        // the last page is kept, and the total row count comes from that walk.
        if (requestedPage == -1 && countRows == -1) {
            // Requires pageSize to be positive: the ring buffer is sized by it, and its index is
            // taken modulo it.
            countRows = addLastPageRecordsFromRowWalker(elementData, formatter, rowWalker, pageSize);
            requestedPage = RecordsetPager.getPageCount(pageSize, countRows);
        } else if (countRows != 0){
            // The helper returns the row count, which it works out itself when the count passed in
            // is -1.
            countRows = addRecordsFromRowWalkerHelper(elementData, formatter, rowWalker, pageSize, requestedPage, countRows);
            // -1, or a page past the end, is clamped to the last page once the real count is
            // known.
            if (requestedPage == -1 || requestedPage > RecordsetPager.getPageCount(pageSize, countRows))
                requestedPage = RecordsetPager.getPageCount(pageSize, countRows);
        }

        // With no rows at all, -1 and every positive page become 0. This keeps -1 from reaching
        // addMetaItem, which asserts against it; -2 is left as it is.
        if ((countRows == 0) && ((requestedPage == -1) || (requestedPage > 0))) {
            requestedPage = 0;
        }

        addMetaItem(elementData, pageSize, requestedPage, countRows);
        return elementData;
    }


    protected static int addRecordsFromRowWalkerHelper(Element elementData,
                                                       IFormatter formatter,
                                                       ResultSetRowWalker rowWalker,
                                                       int pageSize, int requestedPage, int countRows 
        ) throws SQLException, ApplicationException {

        // The first row index is treated as one-based; the assertion rules out 0 and negatives.
        int startRow = RecordsetPager.getFirstRowIndex(requestedPage, pageSize, countRows);
        assert (startRow > 0);

        // haveNext reports whether a row exists at the start position.
        boolean haveNext = rowWalker.skip(startRow);


        // A start row of 1 with no rows is just an empty result. Only a start beyond the data
        // counts as an out-of-range page.
        if (!haveNext && startRow > 1 ) {
            // only scrollable cursors can take us beyond our records!
            if (!rowWalker.isResultSetScrollCapable())
                throw new ApplicationException(-202);

            // adjust for a malformed page or inconsistent count of pages
            countRows = rowWalker.getRowCount(false);
            // Asking getFirstRowIndex for page -1 gives the first row of the last page, and
            // absolute moves the cursor to that row.
            startRow = RecordsetPager.getFirstRowIndex(-1, pageSize, countRows);
            haveNext = rowWalker.absolute(startRow);
        }

        // Because the loop tests for exactly zero, a negative quota never reaches zero, and every
        // remaining row is emitted.
        int countRowsToEmit = RecordsetPager.getCountRowsToEmit(requestedPage, pageSize);

        int lastRowNumber = 0;
        // The row number is read before next() moves the cursor, since it can no longer be read
        // once the walk runs past the end.
        while (haveNext && (countRowsToEmit-- != 0)) {
            lastRowNumber = rowWalker.getRowNumber();
            addItems(addRecordElement(elementData), formatter, rowWalker.getColumnNames(),
                     rowWalker.getRow());
            haveNext = rowWalker.next();
            //we can't getRowNumber if we've reached the end so save the current one!
        }

        if (countRows == -1) {
            // The quota is -1 only when the loop stopped because it ran out. The current row
            // number then seeds the count before the remaining rows are walked.
            if (countRowsToEmit==-1)
                lastRowNumber = rowWalker.getRowNumber(); // were on the last emitted record
            if (haveNext) {
                // count the remaining rows
                while (rowWalker.next()) {
                    lastRowNumber = rowWalker.getRowNumber();
                }
            }
            // The last row number seen becomes the row count. If no row was emitted or walked, the
            // count is 0.
            countRows = lastRowNumber;
        }

        return countRows;
    }

    // we have to use this technique for requested page = -1 and countRows = -1
    // and a forward-only JDBC resultset
    protected static int addLastPageRecordsFromRowWalker(Element elementData, IFormatter formatter,
                                               ResultSetRowWalker rowWalker,
                                               int rowsPerPage) throws SQLException, ApplicationException {
        // keep only the rows of the last page in a ring buffer
        int rows = 0;
        // The buffer keeps only the most recent rowsPerPage rows; older rows are overwritten.
        Object[][] aobjItemValues = new Object[rowsPerPage][];

        while (rowWalker.next()) {
            // For example, with 10 rows per page and 23 rows, slots 0 to 2 end up holding rows 21
            // to 23, and slots 3 to 9 hold rows 14 to 20.
            aobjItemValues[rows % rowsPerPage] = rowWalker.getRow();
            ++rows;
        }

        // (rows-1) % rowsPerPage is the slot of the last row read. With 23 rows that is 2, so rows
        // 21 to 23 are emitted in order. With 30 rows it is 9, so slots 0 to 9 are emitted. With
        // no rows, Java's -1 % rowsPerPage is -1, so nothing is emitted.
        for (int row = 0; row <= (rows-1) % rowsPerPage; ++row) {
            addItems(addRecordElement(elementData), formatter, rowWalker.getColumnNames(),
                     aobjItemValues[row]);
        }
        // The number of rows walked is the total row count, not the number of records emitted.
        return rows;
    }

    /**
     * Add a non-paged record from a procedure
     * 
     * @param elementData
     * @param formatter
     * @param database
     * @param connection
     * @param procedure
     * @param aobjParameters
     * @return - the data element (for convenience)
     * @throws SQLException
     * @throws ApplicationException
     */
    public static Element addRecordFromProcedure(Element elementData,
            IFormatter formatter, IDatabase database, Connection connection,
            Procedure procedure, Object[] aobjParameters)
            throws SQLException, ApplicationException {
        try {
            // The procedure is executed first, and only then is its result read.
            database.execute(connection, procedure, aobjParameters);

            ResultSetRowWalker rowWalker = procedure.getResultSetRowWalker(
                    database);

            // Only the first row is read, and an empty result is error -201. Its fields go
            // straight into elementData, with no kt:record element around them.
            if ( ! rowWalker.next()) {
                throw new ApplicationException(-201, "The queried item did not exist in the database.");
            }

            formatter.formatItems(elementData, rowWalker.getColumnNames(),
                                  rowWalker.getRow());
       }
        finally {
            // The procedure is closed on both success and failure, so callers must not reuse its
            // result set afterwards.
            if (procedure != null)
                procedure.close();
        }

        return elementData;
    }
    
    
    
    /**
     * Add records from a procedure
     * 
     * @param elementData
     * @param formatter
     * @param database
     * @param connection
     * @param procedure
     * @param nPageSize
     * @param nRequestedPage
     * @return - the data element (for convenience)
     * @throws SQLException
     * @throws ApplicationException
     */
    public static Element addRecordsFromProcedure(Element elementData,
                                                  com.valdalor.appserver.xmlgen.IFormatter formatter,
                                                  IDatabase database,
                                                  Connection connection,
                                                  Procedure procedure,
                                                  int nPageSize, int nRequestedPage)
            throws SQLException, ApplicationException {
        // There are no parameters and no count procedure, so the row count comes from
        // getRowCountFromProcedure with a null count procedure.
        return addRecordsFromProcedure(elementData, formatter, database, connection,
                                        procedure, null, nPageSize, nRequestedPage,null);
    }

    /**
     * This method is generally used as the instigator of running a procedure
     * This will handle any unexpected ApplicationException situations
     * arising from hitting an inconsistent number of pages
     *
     * @param elementData
     * @param formatter
     * @param database
     * @param connection
     * @param procedure
     * @param aobjParameters
     * @param nPageSize
     * @param nRequestedPage
     * @throws SQLException
     * @throws ApplicationException
     * @return - the data element (for convenience)
     */
    public static Element addRecordsFromProcedure(Element elementData,
            IFormatter formatter, IDatabase database, Connection connection,
            Procedure procedure, Object[] aobjParameters, int nPageSize,
            int nRequestedPage)
            throws SQLException, ApplicationException {
        // There is no count procedure; this is the overload the -202 retry uses.
        return addRecordsFromProcedure(elementData, formatter, database, connection,
                                        procedure, aobjParameters, nPageSize, nRequestedPage,null);
    }

    /**
     * This method is generally used as the instigator of running a procedure
     * This will handle any unexpected ApplicationException situations
     * arising from hitting an inconsistent number of pages
     *
     * @param elementData
     * @param formatter
     * @param database
     * @param connection
     * @param procedure
     * @param aobjParameters
     * @param nPageSize
     * @param nRequestedPage
     * @param procedureCount
     * @throws SQLException
     * @throws ApplicationException
     * @return - the data element (for convenience)
     */
    public static Element addRecordsFromProcedure(Element elementData,
                                                  IFormatter formatter, IDatabase database,
                                                  Connection connection, Procedure procedure,
                                                  Object[] aobjParameters, int nPageSize,
                                                  int nRequestedPage, Procedure procedureCount)
            throws SQLException, ApplicationException {
        // The count is taken before the main procedure runs. -1 means the count is not known yet.
        int countRecords = RecordsetPager.getRowCountFromProcedure(database, connection,
                                                                procedureCount,aobjParameters);

        try {
            try {
                database.execute(connection, procedure, aobjParameters);
                ResultSetRowWalker rowWalker = new ResultSetRowWalker(database, procedure.getResultSet());
                // An unknown count is worked out only when the cursor can scroll. beforeFirst then
                // rewinds it so that paging starts from the first row.
                if (countRecords == -1 && rowWalker.isResultSetScrollCapable()) {
                    countRecords = rowWalker.getRowCount(false);
                    rowWalker.beforeFirst();
                }
                // An unknown count that cannot be worked out here stays -1, and
                // addRecordsFromRowWalker works it out while walking.
                addRecordsFromRowWalker(elementData, formatter, rowWalker,
                                          nPageSize, nRequestedPage, countRecords);
            }
            finally {
                // The procedure is closed before the catch below runs, so the retry executes it
                // again from scratch.
                if (procedure != null)
                    procedure.close();
            }
        } catch (ApplicationException applicationException) {
            // handle any unexpected ApplicationException situations
            switch(applicationException.getErrorCode()) {
                // -202 means a forward-only cursor was asked for a page past its data. The retry
                // asks for the last page (-1) and passes no count procedure.
                case -202: {
                    // retry with the last page
                    addRecordsFromProcedure(elementData, formatter, database, connection,
                                                    procedure, aobjParameters, nPageSize,
                                                    -1);
                    break;
                }
                default: {
                    // Every other application error reaches the caller unchanged.
                    throw applicationException;
                }
            }
        }
        return elementData;
    }

    /**
     * This method is generally used as the instigator of running a procedure
     * This will handle any unexpected ApplicationException situations
     * arising from hitting an inconsistent number of pages
     *
     * @param elementData
     * @param formatter
     * @param database
     * @param connection
     * @param procedure
     * @param nPageSize
     * @param nRequestedPage
     * @param procedureCount
     * @throws SQLException
     * @throws ApplicationException
     * @return - the data element (for convenience)
     */
    public static Element addRecordsFromProcedure(Element elementData,
                                                  IFormatter formatter, IDatabase database,
                                                  Connection connection, Procedure procedure,
                                                  int nPageSize,
                                                  int nRequestedPage, Procedure procedureCount)
            throws SQLException, ApplicationException {
        return addRecordsFromProcedure(elementData, formatter, database, connection,
                                        procedure, null, nPageSize, nRequestedPage, procedureCount);
    }


    /**
     * Add the meta item based on the recordset's paged value (for default behaviour)
     * 
     * @param elementData
     * @param nRowsPerPage
     * @param nRequestedPage
     * @param nCountRows
     */    
    public static Element addMetaItem(Element elementData, int nRowsPerPage, int nRequestedPage, int nCountRows) {
        // Add a meta item to contain the record count.
        assert (nRequestedPage != -1);

        // -2 writes only the record count, with no paging attributes.
        if (nRequestedPage == REQUESTED_PAGE_DOES_NOT_EXIST) {
            addMetaItem(elementData, nCountRows);
            return elementData;
        }
        else {
			// when the query fits in one page, show it as page 1
			if ((nRequestedPage == 0) && ((nCountRows<=nRowsPerPage)) && (nCountRows > 0)) {
				// Page 0 with 1 to nRowsPerPage rows is reported as page 1. Zero rows, or more
				// than one page of rows, stays page 0.
				nRequestedPage = 1;
			}
        }

        int nCountPages = RecordsetPager.getPageCount(nRowsPerPage, nCountRows);
        // Callers must pass a page already clamped to the page count.
        assert (nRequestedPage <= nCountPages);
        boolean isFirstPage;
        boolean isLastPage;

        // Page 0 is an unpaged listing, so it is both the first and the last page.
        if (nRequestedPage == 0) {
            isFirstPage = true;
            isLastPage = true;
        } else {
            // For example, page 1 of a single page is both the first and the last page.
            isFirstPage = (nRequestedPage == 1);
            isLastPage = (nRequestedPage == nCountPages);
        }

        addMetaItem(elementData, nCountRows, nCountPages, nRequestedPage, isFirstPage, isLastPage);
        return elementData;
    }

    /**
     * Add a meta item to contain paging info.
     * @param elementData
     * @param countRecords
     * @param countPages
     * @param iRequestedPage
     * @param isFirstPage
     * @param isLastPage
     */
    public static void addMetaItem(Element elementData, int countRecords,
                                   int countPages, int iRequestedPage,
                                   boolean isFirstPage, boolean isLastPage) {
        // Add a meta item to contain paging info.
        Element elementMetaItem = addChild(elementData, "kt:meta");

        elementMetaItem.setAttribute("recordCount", String.valueOf(countRecords));
        // For -2 the page count and the first and last flags are ignored; only recordCount is
        // written.
        if (iRequestedPage != REQUESTED_PAGE_DOES_NOT_EXIST) {
            elementMetaItem.setAttribute("pageCount", String.valueOf(countPages));
            elementMetaItem.setAttribute("page", String.valueOf(iRequestedPage));
            elementMetaItem.setAttribute("firstPage", String.valueOf(isFirstPage));
            elementMetaItem.setAttribute("lastPage", String.valueOf(isLastPage));
        }
        // addChild has already appended the element, so this leaves it in place as the last child.
        elementData.appendChild(elementMetaItem);
    }

    /**
     * Add a meta item to contain the filter state.
     * 
     * @param e
     * @param Iisfiltered
     */
    public static void addFilteredMetaItem(Element e, boolean Iisfiltered) {
        // Add a meta item to contain the filter state.
        Element elementMetaItem = addChild(e, "kt:meta");
        // The flag is written as the text true or false.
        elementMetaItem.setAttribute("filtered", String.valueOf(Iisfiltered));
        e.appendChild(elementMetaItem);
    }

    /**
     * Add a meta item to contain the record count.
     * 
     * @param elementData
     * @param countRecords
     */
    public static void addMetaItem(Element elementData, int countRecords) {
        // -2 suppresses every paging attribute, so the 0 and the two flags passed here are never
        // written.
        addMetaItem(elementData, countRecords, 0, REQUESTED_PAGE_DOES_NOT_EXIST, true, true);
    }

    /**
     * Add a meta item with the given attribute.
     * 
     * @param elementData
     * @param attributeName
     * @param attributeValue
     */
    public static void addMetaItem(Element elementData, String attributeName, String attributeValue) {
        // Add a meta item with the given attribute.
        Element elementMetaItem = addChild(elementData, "kt:meta");

        // The attribute is set without a namespace; a later call with the same name adds a
        // separate meta element.
        elementMetaItem.setAttribute(attributeName, attributeValue);
        elementData.appendChild(elementMetaItem);
    }

}
