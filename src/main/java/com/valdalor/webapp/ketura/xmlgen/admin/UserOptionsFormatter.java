package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.L10n;

import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * User options formatter.  Takes the data from the userOption query and identifies if the user is currently an active member ofthe system or if their status is inactive. 
 * 
 */
public class UserOptionsFormatter extends ItemFormatterImpl {
	
    /**
     * Used only to look up the localized grouping labels.
     */
    private Locale m_locale;
    
	/**
	 * Constructor.
     *
     * <p>
     * @param objLocale the Locale for the this request
	 * @throws SQLException A database error has occurred whilst generating this XML.
	 * @throws ApplicationException An application exception has occurred.
	 */
	public UserOptionsFormatter(Locale objLocale) throws SQLException, ApplicationException {
	    m_locale = objLocale;
	}

	/**
	 * Formats each item of the record, then adds an active grouping item and a combined user name item.
	 * <p>
	 * @param objRecord Record element tag.
	 * @param asItemNames The names of the items that are being added to the record.
	 * @param aobjItemValues The values of the items that are being added to the record.
	 * @throws SQLException A database error has occurred whilst generating this XML.
	 * @throws ApplicationException An application exception has occurred.
	 * <p>
	 * @see #formatItem(Element, int, String, Object) 
	 */
	@Override
	public void formatItems(final Element objRecord, final String asItemNames[], final Object[] aobjItemValues) throws SQLException, ApplicationException {

		//Variables for storing the values that are read from the Database
		String sLastName = "", sFirstName = "", sUserName = "";
		Boolean Active = null;

		// Names and values are paired by index, so a length mismatch would attach values to the
		// wrong names.
		if (asItemNames.length != aobjItemValues.length) {
			throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
		}

		// Names are matched case-insensitively. A missing name leaves its part as the empty
		// string, and a null value becomes the text "null" through String.valueOf.
		for (int i = 0; i < asItemNames.length; i++) {
			if ( asItemNames[i].equalsIgnoreCase("LastName") ) {
				sLastName = String.valueOf(aobjItemValues[i]);
			}
			if ( asItemNames[i].equalsIgnoreCase("FirstName") ) {
				sFirstName = String.valueOf(aobjItemValues[i]);
			}
			if ( asItemNames[i].equalsIgnoreCase("UserName") ) {
				sUserName = String.valueOf(aobjItemValues[i]);
			}
			if ( asItemNames[i].equalsIgnoreCase("Active")) {
				// The Active value must arrive as a Boolean; any other type throws
				// ClassCastException.
				Active = (Boolean)aobjItemValues[i];
			}
			// Each item is still formatted normally. formatItem takes 1-based positions, hence i +
			// 1.
			formatItem(objRecord, i + 1, asItemNames[i], aobjItemValues[i]);
		}
		
		if (Active) {
			XMLAddData.addDataItem(objRecord,"ActiveGrouping", L10n.getResourceString(m_locale,"4000")); //Active User
		}
		else {
			XMLAddData.addDataItem(objRecord,"ActiveGrouping", L10n.getResourceString(m_locale, "4001")); //Inactive User
		}
		
		// For example, UserName "ab", FirstName "C" and LastName "D" give "ab [C D]".
		XMLAddData.addDataItem( objRecord, "UserFirstAndLastName", sUserName + " [" + sFirstName + " " + sLastName + "]");
	}
}
