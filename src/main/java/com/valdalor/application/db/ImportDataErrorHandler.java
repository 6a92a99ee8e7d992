/*
 * Each callback rethrows the parser's SAXParseException, wrapped in a SAXException with one fixed
 * message, so parsing stops at the first report and the cause keeps its line and column details.
 */
package com.valdalor.application.db;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Treats every SAX warning and error as a failure of the import.
 */
public class ImportDataErrorHandler implements ErrorHandler
{

    public void warning(SAXParseException e) throws SAXException
    {

        throw new SAXException("There was a problem parsing the XML file.", e);
    }

    public void error(SAXParseException e) throws SAXException
    {

        throw new SAXException("There was a problem parsing the XML file.", e);
    }

    public void fatalError(SAXParseException e) throws SAXException
    {

        throw new SAXException("There was a problem parsing the XML file.", e);
    }
}
