package com.valdalor.webapp.ketura.api.database;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A handler class for SAX document handling.
 *
 */
public class ImportDataHandler extends DefaultHandler {
	
    /**
     * The count of number of records in the dataset.
     */
    int m_iRecordCount = 0;
    /**
     * The expected schema version for all record sets.
     */
    int m_iExpectedSchemaVersion;
    
	public ImportDataHandler(int iExpectedSchemaVersion) {
		super();
		m_iExpectedSchemaVersion = iExpectedSchemaVersion;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		//there are only five possible elements allowed to exist within a .xml file.
		if (localName.equals("meta")) {
			String sCurName = "recordCount";
			// A missing attribute gives null, and parseInt(null) throws NumberFormatException, so
			// it is reported like a malformed value.
			String sVal = atts.getValue(sCurName);
			try {
				// Each meta element overwrites the count, so the last one in the document wins.
				m_iRecordCount = Integer.parseInt(sVal);
			} catch (NumberFormatException e) {
				throw new SAXException("There was a problem accessing the meta element "+sCurName+" attribute value.");					
			}
		} else if (localName.equals("recordset")) {			
			String sCurName = "schemaVersion";
			String sVal = atts.getValue(sCurName);	
				
			try {				
				int iSchemaVersion = Integer.parseInt(sVal);		
				// This SAXException is not caught by the NumberFormatException handler below, so
				// it ends the parse.
				if (iSchemaVersion != m_iExpectedSchemaVersion) {
					throw new SAXException("The actual schema version does not match the expected schema version.");	
				} 
			} catch (NumberFormatException e) {
				throw new SAXException("There was a problem accessing "+" the recordSet element "+sCurName+" attribute value.");					
			}			
		} else if (localName.equals("item") 
					|| localName.equals("null") 
					|| localName.equals("record")) {
			// Allowed elements with nothing to check.
		} else {
			// Elements are matched by local name, so any prefix is ignored. Any name not listed
			// above rejects the whole document.
			throw new SAXException("There was a problem importing the data. An unexpected element "+" existed.");				
		}
	}	
	
	public int getRecordCount() {
		return m_iRecordCount;
	}

}
