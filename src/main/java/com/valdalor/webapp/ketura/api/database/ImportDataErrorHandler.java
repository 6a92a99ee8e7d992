/*
 * Turns every SAX warning, recoverable error and fatal error into a thrown SAXException, so any
 * parse using this handler stops at the first problem of any severity.
 */
package com.valdalor.webapp.ketura.api.database;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A class to handle errors encountered by the XML reader.
 *
 */
public class ImportDataErrorHandler implements ErrorHandler {

    /* (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    public void warning(SAXParseException exception) throws SAXException {
    	// Even a warning aborts the parse; the original exception is kept as the cause, so its
    	// line and column survive.
    	throw new SAXException("There was a problem parsing the XML file.", exception);		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
	 */
	public void error(SAXParseException exception) throws SAXException {
    	// Throwing here stops parsing after a recoverable error instead of letting it continue.
    	throw new SAXException("There was a problem parsing the XML file.", exception);		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
    	// All three severities share one message, so the cause is what tells them apart.
    	throw new SAXException("There was a problem parsing the XML file.", exception);		
	}

}
