package com.valdalor.webapp.ketura.setup;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * Resolves every external entity to empty input, so no external DTD is read.
 */

class ExternalDTDResolver implements EntityResolver {

	/**
	 * 
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String,
	 *      java.lang.String)
	 */
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {

		// Empty input stands in for every external DTD or entity, so parsing never opens a file or
		// network location for it.
		return new InputSource(new StringReader(""));
	}
}
