package com.valdalor.webapp.ketura.licence.runtime;

import com.valdalor.application.ApplicationException;
import com.valdalor.xml.DOMDocumentFactory;
import com.valdalor.xml.NamespaceContextImpl;
import com.valdalor.xslt.StylesheetCache;
import com.valdalor.xslt.Transform;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds a signature-checked set of licence items (name to text value) and the Base64 signature for
 * them. Every constructor runs verifySignature, so an instance only exists for a map and signature
 * that passed it.
 */
public class LicenceFile
{
    /* beg member variables */

    private static StylesheetCache m_stylesheetCache;

    /**
     * Null until a constructor fills it. A TreeMap or a caller's SortedMap keeps keys ordered, so
     * the name=value string that is hashed is built in the same order every time.
     */
    private SortedMap<String, String> m_map = null;

    private String m_sBase64EncodedSignature = null;

    /* end member variables */

    /* constructor and initialiser */

    static
    {
        try
        {
            // If Saxon cannot be loaded, the trace is printed and the cache stays null. Parsing
            // and verification do not use the cache; only saveToFile and saveToString do.
            m_stylesheetCache = new StylesheetCache("net.sf.saxon.TransformerFactoryImpl");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /*
     * Creates a LicenceFile object using the XML licence file provided.
     * 
     * Parameter list: fileXMLLicence File object encapsulating the path of the XML licence file.
     * 
     * The XML Licence File contains a series of licence items and digital signature, these are parsed, validated and stored in a SortedMap named m_map. Any errors encountered whilst parsing will result in an
     * exception being thrown, including any errors that render the licence file invalid.
     * 
     * The signature for the licence is then verified against the SortedMap object previously extracted, ensuring both map and signature represent a valid and untampered with licence.
     */
    public LicenceFile(File fileXMLLicence) throws ApplicationException
    {
        // assertions
        if (fileXMLLicence == null)
        {
            throw new NullPointerException("fileXMLLicence must not be null");
        }

        // end asserions

        Document domLicenceFile = parseXMLFile(fileXMLLicence);
        // The map and signature must be read before verifySignature, because it checks the fields
        // this call sets.
        readLicenceFromDocumentObject(domLicenceFile);
        verifySignature(m_map, m_sBase64EncodedSignature);
    }

    public LicenceFile(InputStream instreamXMLLicence) throws ApplicationException
    {
        if (instreamXMLLicence == null)
        {
            throw new NullPointerException("instreamXMLLicence must not be null");
        }

        Document domLicenceFile = parseXMLInputStream(instreamXMLLicence);
        readLicenceFromDocumentObject(domLicenceFile);
        verifySignature(m_map, m_sBase64EncodedSignature);
    }

    /*
     * Creates a LicenceFile that contains previously encapsulated licence information - the data contained in the SortedMap and a Base64 enoded signature for the map.
     * 
     * This constructor bypasses the XML checks implemented in the XML licence file containing consructor.
     * 
     * The contents of the SortedMap are verified in combination with the signature, the licence file will not constructed if either SortedMap a or sig is invalid.
     * 
     * The LicenceFile is constructed as normal.
     */

    public LicenceFile(SortedMap<String, String> sortedMap, String sBase64EncodedSignature) throws ApplicationException
    {
        // Both arguments are checked before verification so that a null fails here, not inside the
        // signature check.
        if (sortedMap == null)
        {
            throw new NullPointerException("sortedMap must not be null");
        }
        if (sBase64EncodedSignature == null)
        {
            throw new NullPointerException("sBase64EncodedSignature must not be null");
        }

        verifySignature(sortedMap, sBase64EncodedSignature);

        // The fields are set only after verification succeeds. The caller's map is kept by
        // reference, so its contents should not change after this point.
        m_map = sortedMap;
        m_sBase64EncodedSignature = sBase64EncodedSignature;
    }

    /*
     * Creates a LicenseFile object using the XML licence provided in the given String.
     * 
     * The constructor parses, validates and extracts its licence data from the provided XML, then verifies the signature.
     * 
     * Parameter list: sXMLLicence String containing the XML licence.
     * 
     * Three areas of the XML licence are checked when the String is parsed.
     * 
     * 1. Licence Field Name: All licence items present in the XML file must have licence item names. A licence item name must be at least one character in length, and must not contain leading
     * and trailing whitespace characters (no special characters checks are made).
     * 
     * 2. Duplicate Licence Item Names: All licence items must have a unique licence item name. A licence item cannot have licence item name with exactly the same licence item name as another licence
     * item, such XML files are rejected for parsing.
     * 
     * 3. Signature String Presence: A licence must contain a digital signature in String form for that licence. A file without the signature is rejected.
     */
    public LicenceFile(String sXMLLicence) throws ApplicationException
    {
        if (sXMLLicence == null)
        {
            throw new NullPointerException("sXMLLicence must not be null.");
        }

        Document domLicenceFile = parseXMLString(sXMLLicence);
        readLicenceFromDocumentObject(domLicenceFile);
        verifySignature(m_map, m_sBase64EncodedSignature);
    }

    /**
     * Any failure from the identity transform, including one caused by a missing stylesheet cache,
     * is wrapped in ApplicationException with code -1.
     */
    private final static void serializeToStreamResult(Source source, StreamResult streamResult) throws ApplicationException
    {
        try
        {
            Transform.transform(m_stylesheetCache.getNewIdentityTransfomer(), source, streamResult, Transform.INDENT_OUTPUT, null);
        }
        catch (Exception thisException)
        {
            throw new ApplicationException(-1, thisException);
        }
    }

    /*
     * private final Methods
     */

    /*
     * Builds the XML licence document from the licence items and the signature held by this object.
     */
    private final Document createLicenceDOM() throws ApplicationException
    {
        DocumentBuilder documentBuilder = DOMDocumentFactory.getThreadLocalDocumentBuilder();
        DOMImplementation implementation = documentBuilder.getDOMImplementation();
        // These element names and the name attribute are the ones readLicenceFromDocumentObject
        // reads, so saveToString output can be passed back to the String constructor.
        Document document = implementation.createDocument("http://www.valdalor.com/2005/Licence", "al:licence", null);
        // Items are written in the map's key order, and the signature comes last.
        for (String licenceStringKey : m_map.keySet())
        {
            String s = m_map.get(licenceStringKey);
            Element e = document.createElementNS("http://www.valdalor.com/2005/Licence", "al:item");
            e.setAttributeNS(null, "name", licenceStringKey);
            Text t = document.createTextNode(s);
            e.appendChild(t);
            document.getDocumentElement().appendChild(e);
        }

        Element elementLicenceSignature = document.createElementNS("http://www.valdalor.com/2005/Licence", "al:signature");
        elementLicenceSignature.appendChild(document.createTextNode(m_sBase64EncodedSignature));
        document.getDocumentElement().appendChild(elementLicenceSignature);
        return document;
    }

    /* begin non private final methods */

    /*
     * Getters
     */

    /*
     * Returns the data element for the requested key. Throws no exceptions (but the underlying Map may).
     */
    public final String getLicenceField(String key)
    {
        // Returns null for a name that is not in the licence.
        return m_map.get(key);
    }

    /*
     * Returns the signature for the licence.
     */
    public final String getLicenceSignature()
    {
        return m_sBase64EncodedSignature;
    }

    /*
     * Checks whether there is a hash of this licence present with the file containing the binary hashes of withdrawn licences. Calls isHashInBinaryWithdrawnLicenceFile to perform the check.
     */
    public final boolean isLicenceWithdrawn(ServletContext servletContext) throws ApplicationException
    {
        // Builds the same sorted "name=value##name=value" string used for hashing, so the result
        // only matches a listed hash if the items and their order match exactly.
        String sLicenceDataMap = LicenceUtilities.convertMapToStringOfNameValuePairsSeparatedByDoubleHash(m_map);
        byte hash[] = LicenceUtilities.hashLicenceData(sLicenceDataMap);
        return isHashInBinaryWithdrawnLicenceFile(servletContext, hash);
    }

    /*
     * Finds whether the specified hash (byte[] hash) can be found in the file of 20-byte hashes of withdrawn licences. Returns true if found, false if not. Throws ApplicationException
     * if a file read error takes place.
     */
    private static boolean isHashInBinaryWithdrawnLicenceFile(ServletContext servletContext, byte hash[]) throws ApplicationException
    {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(servletContext.getResourceAsStream("/WEB-INF/bytes.dat"), 65536);
        try
        {
            // One record is 20 bytes, the size of the SHA-1 digest from hashLicenceData. The file
            // is read as back-to-back 20-byte records.
            byte buffer[] = new byte[20];
            // Counts the bytes of the current record already in the buffer. read may return fewer
            // bytes than asked for, so a record can take several reads.
            int iBytesToSkip = 0;
            do
            {
                int iBytesRead = bufferedInputStream.read(buffer, iBytesToSkip, buffer.length - iBytesToSkip);
                if (iBytesRead == -1)
                {
                    // End of stream with no match, including a trailing partial record shorter
                    // than 20 bytes, means the licence is not withdrawn.
                    return false;
                }
                iBytesToSkip += iBytesRead;
                if (iBytesToSkip >= buffer.length)
                {
                    if (Arrays.equals(buffer, hash))
                    {
                        return true;
                    }
                    // The full record did not match, so the next one is read from the start of the
                    // buffer.
                    iBytesToSkip = 0;
                }
            } while (true);
        }
        catch (IOException thisIOException)
        {
            throw new ApplicationException("A problem has occurred while attempting to check whether the licence is withdrawn.", thisIOException);
        }
        finally
        {
            // The stream is closed on every path, including after a match or an early end of
            // stream.
            try
            {
                bufferedInputStream.close();
            }
            catch (IOException thisIOException)
            {
                throw new ApplicationException("A problem has occurred while attempting to check whether the licence is withdrawn.", thisIOException);
            }
        }
    }

    /*
     * Parses the XML-form Licence File specified by the File object and returns an XML document suitable for further processing by the standard XPath and XSLT modules. Throws ApplicationException if an
     * error is encountered whilst parsing.
     */
    private final Document parseXMLFile(File fileXML) throws ApplicationException
    {
        Document document = null;

        DocumentBuilder documentBuilder = DOMDocumentFactory.getThreadLocalDocumentBuilder();
        // The al: prefixed XPath lookups in readLicenceFromDocumentObject need a namespace-aware
        // parse.
        assert documentBuilder.isNamespaceAware();

        try
        {
            document = documentBuilder.parse(fileXML);
        }
        catch (SAXException thisSAXException)
        {
            throw new ApplicationException(-1, "Unexpected  SAXException occurred whilst parsing licence file.", thisSAXException);
        }
        catch (IOException thisIOException)
        {
            throw new ApplicationException(-1, "Unexpected IOException occurred whilst attepting to access file for parsing.", thisIOException);
        }

        return document;
    }

    /*
     * Parses the XML-form Licence File specified by the InputStream object and returns an XML document suitable for further processing by the standard XPath and XSLT modules. Throws ApplicationException
     * if an error is encountered whilst parsing.
     */
    private final Document parseXMLInputStream(InputStream inputStreamXML) throws ApplicationException
    {
        Document document = null;

        DocumentBuilder documentBuilder = DOMDocumentFactory.getThreadLocalDocumentBuilder();
        assert documentBuilder.isNamespaceAware();

        try
        {
            document = documentBuilder.parse(inputStreamXML);
        }
        catch (SAXException thisSAXException)
        {
            throw new ApplicationException(-1, "Unexpected  SAXException occurred whilst parsing licence file.", thisSAXException);
        }
        catch (IOException thisIOException)
        {
            throw new ApplicationException(-1, "Unexpected IOException occurred whilst attepting to access file for parsing.", thisIOException);
        }

        return document;
    }

    /*
     * Parses the XML-form Licence File encapsulated in the String and returns an XML document suitable for further processing by the standard XPath and XSLT modules. Throws ApplicationException if an
     * error is encountered whilst parsing.
     */
    private final Document parseXMLString(String sXMLLicence) throws ApplicationException
    {
        Document document = null;

        DocumentBuilder documentBuilder = DOMDocumentFactory.getThreadLocalDocumentBuilder();
        assert documentBuilder.isNamespaceAware();

        try
        {
            document = documentBuilder.parse(new InputSource(new StringReader(sXMLLicence)));
        }
        catch (SAXException thisSAXException)
        {
            throw new ApplicationException(-1, "Unexpected  SAXException occurred whilst parsing licence file.", thisSAXException);
        }
        catch (IOException thisIOException)
        {
            throw new ApplicationException(-1, "Unexpected IOException occurred whilst attempting to access file for parsing.", thisIOException);
        }
        return document;
    }

    /*
     * Reads the licence in document object form passed in and turns it into a data element name-value pair map that can be retrieved by the getLicenceField method. The document object can be built from a file
     * or generated in-program. The signature is also read. Throws ApplicationException if an error is encountered whilst reading the licence from the file.
     */
    private void readLicenceFromDocumentObject(Document sourceDocument) throws ApplicationException
    {
        // get the xpath
        XPath xpath = NamespaceContextImpl.getNewXPath();

        // extract the name of the element and its value
        NodeList nodeListLicenceFields = null;
        try
        {
            nodeListLicenceFields = (NodeList) xpath.evaluate("/al:licence/al:item", sourceDocument, XPathConstants.NODESET);
        }
        catch (XPathExpressionException thisXPathExpressionException)
        {
            throw new ApplicationException(-1, "Problem occurred evaluating xpath to items in licence XML", thisXPathExpressionException);
        }
        // The NODESET result is not expected to be null. This check turns that case into an
        // ApplicationException rather than a NullPointerException below.
        if (nodeListLicenceFields == null)
        {
            throw new ApplicationException(-1, "Unexpected null returned by evaluate(String, Object, XPathConstants.NODESET)");
        }

        // A licence with no items is rejected before the map is created.
        if (nodeListLicenceFields.getLength() == 0)
        {
            throw new ApplicationException(
                -1,
                "Problem occurred whilst reading licence. Licence does not contain any items. A licence is required to contain at least one item.");
        }

        m_map = new TreeMap<String, String>();
        for (int i = 0; i < nodeListLicenceFields.getLength(); i++)
        {
            assert (nodeListLicenceFields.item(i) instanceof Element);
            if (nodeListLicenceFields.item(i) instanceof Element)
            {
                Element licenceElement = (Element) nodeListLicenceFields.item(i);

                // hasAttribute is checked first because getAttribute returns "" both for an absent
                // attribute and for an empty one.
                if (!licenceElement.hasAttribute("name"))
                {
                    throw new ApplicationException(
                        -1,
                        "Problem occurred whilst reading licence. A licence item element does not have a name attribute. All licence items must have a name attribute.");
                }

                String sElementName = licenceElement.getAttribute("name");
                if (sElementName.length() == 0)
                {
                    throw new ApplicationException(
                        -1,
                        "Problem occurred whilst reading licence. A licence item has a name attribute that is empty. All licence items must have name attributes that are non-empty strings.");
                }

                // Rejects names such as " expiry" or "expiry ", so the key stored and hashed is
                // exactly the name as written.
                if (!sElementName.equals(sElementName.trim()))
                {
                    throw new ApplicationException(
                        -1,
                        "Problem occurred whilst reading licence. A licence item has a name attribute that has leading whitespace characters and/or trailing whitespace characters. All licence items must have name attributes that do not have leading or trailing whitespace characters.");
                }

                // Rejects a duplicate name instead of letting put silently replace the earlier
                // value.
                if (m_map.containsKey(sElementName))
                {
                    throw new ApplicationException(
                        -1,
                        "Problem occurred whilst reading licence. More than one licence item has the same name. All licence item names must be unique within the licence.");
                }

                // merge adjacent text nodes so that a text-only item holds at most one text node
                licenceElement.normalize();

                assert ((licenceElement.getFirstChild() == null) || (licenceElement.getFirstChild() instanceof Text));
                // Only the first child is checked. A CDATA section passes, because it is a Text
                // node.
                if ((licenceElement.getFirstChild() != null) && !(licenceElement.getFirstChild() instanceof Text))
                {
                    throw new ApplicationException(-1, "Problem occurred whilst reading licence. Licence item named \"" + sElementName
                        + "\" does not contain text only. All licence items are expected to contain text only.");
                }

                Text licenceElementTextNode = (Text) licenceElement.getFirstChild();
                String sTextNodeValue;
                // An empty element, such as <al:item name="x"/>, gives the empty string as its
                // value.
                if ((licenceElementTextNode == null) || (licenceElementTextNode.getNodeValue() == null))
                {
                    sTextNodeValue = "";
                }
                else
                {
                    sTextNodeValue = licenceElementTextNode.getNodeValue();
                }

                m_map.put(sElementName, sTextNodeValue);
            }
            else
            {
                // if we are here it means that a licence item node is not an XML element
                throw new ApplicationException(
                    -1,
                    "Problem occurred whilst reading licence. A licence item org.w3c.dom.Element was expected but something else was present.");
            }
        }

        // extract the signature
        String sLicenceSignature = null;
        try
        {
            // string() gives the text of the first signature element, or "" if none exists.
            // Trimming turns a whitespace-only signature into "", which is rejected below.
            sLicenceSignature = xpath.evaluate("string(/al:licence/al:signature)", sourceDocument).trim();
        }
        catch (XPathExpressionException thisXPathExpressionException)
        {
            throw new ApplicationException(-1, "Problem occurred evaluating xpath to signature in licence XML", thisXPathExpressionException);
        }

        // an absent or blank signature element yields the empty String
        if (sLicenceSignature.length() == 0)
        {
            throw new ApplicationException(
                -1,
                "Problem occurred whilst reading licence. Licence does not contain a signature. A licence is required to contain a signature.");
        }

        m_sBase64EncodedSignature = sLicenceSignature;
    }

    /*
     * Writes the XML licence file to a file specified by a path String. Throws ApplicationException if a file write error takes place.
     */
    public final void saveToFile(String sCanonicalizedPathName) throws ApplicationException
    {
        File licenceFile = new File(sCanonicalizedPathName);
        saveToFile(licenceFile);
    }

    /*
     * Writes the XML licence file to a file specified by a File object. Throws ApplicationException if a file write error takes place.
     */
    public final void saveToFile(File licenceFile) throws ApplicationException
    {
        Document document = createLicenceDOM();
        serializeToStreamResult(new DOMSource(document), new StreamResult(licenceFile));
    }

    public final String saveToString() throws ApplicationException
    {
        Document document = createLicenceDOM();
        // 2048 is only the initial capacity; the writer grows for larger licences.
        StringWriter stringWriter = new StringWriter(2048);
        serializeToStreamResult(new DOMSource(document), new StreamResult(stringWriter));
        return stringWriter.toString();
    }

    /*
     * Verifies signature by taking the Licence Data and checking it matches the signature. Throws ApplicationException if signature is invalid.
     */
    private void verifySignature(SortedMap<String, String> sortedMap, String sBase64EncodedSignature) throws ApplicationException
    {
        // Signature checking itself is done by VerifySignature. Here a false result just becomes
        // an ApplicationException.
        if (!VerifySignature.isSignatureValid(sortedMap, sBase64EncodedSignature))
        {
            throw new ApplicationException(-1, "LicenceSignature is invalid");
        }
    }
}
