package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Alert.AlertSubscriptionState;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * Static helpers for form handling. Change detection compares each submitted field with a
 * "ktOrig"-prefixed parameter that carries the value the page was rendered with. Markup checking
 * validates text against an XML Schema. Only static members exist; the constructor is private.
 */
public class Utils {
    private static final String REQUEST_PARAMETER_NAME_ALERT_PARAMETER_1_PREFIX = "Parameter1_";
    private static final String REQUEST_PARAMETER_NAME_ALERT_PARAMETER_2_PREFIX = "Parameter2_";
    private static final String REQUEST_PARAMETER_PREFIX_FOR_ALERT_TYPES = "Alert_Type_";

	/**
	 * Compares values submitted for a group of text fields with the original values sent to the browser with the form prior to user interaction.
	 * 
	 * @param request the wrapped client request.
	 * @return the set of Integers (indices) that correspond to table rows whose values were changed.
	 * 
	 * @throws ApplicationException if the number of original values differs from the number of submitted field values.
	 */
	public static Set<Integer> getIndicesOfModifiedTableRows(HttpServletRequest request) throws ApplicationException
	{
		// A LinkedHashSet keeps row indices in the order first found and stores each once, even
		// when several fields of the same row changed.
		Set<Integer> setIndices = new LinkedHashSet<Integer>();

		Map<String, String[]> mapParameters = request.getParameterMap();
		for(Map.Entry<String, String[]> entry : mapParameters.entrySet()) {
			String sParameterName = entry.getKey();

			// Every "ktOrig<field>" parameter is paired with the plain "<field>" parameter; names
			// starting "ktOrigktSel" are left out of this comparison.
			if(sParameterName.startsWith("ktOrig") && !sParameterName.startsWith("ktOrigktSel")) {
				String sFieldName = sParameterName.substring("ktOrig".length());

				String[] asFieldValues = entry.getValue();
				String[] asOriginalValues = mapParameters.get(sFieldName);

				// Values are matched by position, so both arrays must hold one entry per row;
				// otherwise rows cannot be aligned and -10002 is thrown.
				if(asOriginalValues == null || asOriginalValues.length != asFieldValues.length) {
					throw new ApplicationException(-10002, "There should be the same number of original values as submitted field values");
				}

				// Index i is the table row. Example: Price=["5","7"] with ktOrigPrice=["5","8"]
				// adds only 1.
				for(int i = 0; i < asFieldValues.length; i++) {
					// Non-breaking spaces on both sides become ASCII spaces first, so values
					// differing only in that character do not count as changed.
					String sFieldValue = ValueVerifier.replaceNonBreakingSpacesWithASCIISpaces(asFieldValues[i]);
					String sOriginalValue = ValueVerifier.replaceNonBreakingSpacesWithASCIISpaces(asOriginalValues[i]);

					if(!(sFieldValue.equals(sOriginalValue))) {
						setIndices.add(i);
					}
				}
			}
		}

		return setIndices;
	}

	
	/**
	 * Validates sText as a markup fragment against fileSchema and returns the wrapper element on
	 * success. It returns null both for text with no '<' or '&' (buffer left empty) and for
	 * invalid text (buffer holds the messages), so callers must check sbErrorMessages to tell
	 * these apart.
	 */
	public static Element validateSafeHtml(String sText, File fileSchema, StringBuffer sbErrorMessages) throws ApplicationException
	{
		final String SCHEMA_URI_ATTRIBUTE_STRING = "http://www.w3.org/2001/XMLSchema-instance";
		// The fragment is parsed inside this root element, so the schema is applied with "comment"
		// as the document element.
		final String COMMENT_OPEN_ELEMENT = "<comment xmlns:xsi='" + SCHEMA_URI_ATTRIBUTE_STRING + "'>";
		final String COMMENT_CLOSE_ELEMENT = "</comment>";

		// first make sure we got input arguments:
		if(sText == null) {
			throw new NullPointerException("Argument sText must not be null.");
		}
		if(fileSchema == null) {
			throw new NullPointerException("Argument fileSchema must not be null.");
		}
		if(sbErrorMessages == null) {
			throw new NullPointerException("Argument sbErrorMessages must not be null.");
		}

		// callers are expected to pass an empty error buffer:
		assert sbErrorMessages.length() == 0;

		// for case where we only have plain characters (no markup and no entities) there is nothing to parse:
		if((-1 ==  sText.indexOf('<')) && (-1 ==  sText.indexOf('&'))) {
			return null;
		}

		// build buffer with text, prefixed with element to allow us to call the XML document parser...
		StringBuffer sbElement = new StringBuffer();
		// Wrapping gives the text exactly one root, which XML requires; "a <b>x</b> c" on its own
		// would not be a well-formed document.
		sbElement.append(COMMENT_OPEN_ELEMENT);
		sbElement.append(sText);
		sbElement.append(COMMENT_CLOSE_ELEMENT);

		// perform parsing and validation with preferred schema:
		DOMParser parser = getPreparedParser(fileSchema);
		ErrorHandler errorHandler = getErrorHandler(sbErrorMessages);
		// The handler records warnings as well as errors, so a warning alone also makes the result
		// null.
		parser.setErrorHandler(errorHandler);

		StringReader reader = null;
		try {
			reader = new StringReader(sbElement.toString());
			InputSource input = new InputSource(reader);
			// Recoverable validation errors go only to the handler and parsing continues; a
			// SAXException here follows a fatal error the handler has already recorded.
			parser.parse(input);
		} catch (IOException e) {
			// The input is an in-memory string, so an IOException here concerns reading the
			// schema.
			throw new ApplicationException(-10000, "Could not access schema file during parse.", e);
		} catch (SAXException e) {
			// will have already been captured by handler:
			e.printStackTrace();
		}
		// Success is decided by the buffer, not by whether parse threw.
		if(0 == sbErrorMessages.length()) {
			Document documentParsed = parser.getDocument();
			// The element returned is the wrapper itself; the submitted content is its children.
			Element elementWrapper = documentParsed.getDocumentElement();
			return elementWrapper;
		} else {
			return null;
		}
	}

	/**
	 * Builds a new parser on every call, set up to validate no-namespace documents against
	 * fileSchema. External general and parameter entities and external DTDs are not loaded, so
	 * entity references in submitted text are not resolved from files or URLs.
	 */
	private static DOMParser getPreparedParser(File fileSchema) throws ApplicationException
	{
		final String SCHEMA_NO_NAMESPACE_LOCATION_PROPERTY_URI = "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";
		final String NAMESPACES_FEATURE_URI = "http://xml.org/sax/features/namespaces";
		final String VALIDATION_FEATURE_URI = "http://xml.org/sax/features/validation";
		final String VALIDATION_SCHEMA_FEATURE_URI = "http://apache.org/xml/features/validation/schema";
		final String SCHEMA_FULLCHECKING_FEATURE_URI = "http://apache.org/xml/features/validation/schema-full-checking";
		final String EXTERNAL_GENERAL_ENTITIES_FEATURE_URI = "http://xml.org/sax/features/external-general-entities";
		final String EXTERNAL_PARAMETER_ENTITIES_FEATURE_URI = "http://xml.org/sax/features/external-parameter-entities";
		final String LOAD_EXTERNAL_DTD_FEATURE_URI = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

		DOMParser parser = new DOMParser();
		try {
			try {
				// This property takes a URI string, not a file path; getCanonicalFile can throw
				// IOException, hence the inner try.
				parser.setProperty(SCHEMA_NO_NAMESPACE_LOCATION_PROPERTY_URI, fileSchema.getCanonicalFile().toURI().toString());
			} catch (IOException e) {
				throw new ApplicationException(-10000, "Could not access schema file to get its canonical pathname.", e);
			}
			parser.setFeature(NAMESPACES_FEATURE_URI, true);
			// Schema validation needs both the general validation feature and the schema feature
			// turned on.
			parser.setFeature(VALIDATION_FEATURE_URI, true);
			parser.setFeature(VALIDATION_SCHEMA_FEATURE_URI, true);
			parser.setFeature(SCHEMA_FULLCHECKING_FEATURE_URI, true);
			parser.setFeature(EXTERNAL_GENERAL_ENTITIES_FEATURE_URI, false);
			parser.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE_URI, false);
			parser.setFeature(LOAD_EXTERNAL_DTD_FEATURE_URI, false);
		} catch (SAXNotRecognizedException e) {
			// A feature or property this parser does not recognise or support is reported as
			// -10000.
			throw new ApplicationException(-10000, e);
		} catch (SAXNotSupportedException e) {
			throw new ApplicationException(-10000, e);
		}
		return parser;
	}

	private static ErrorHandler getErrorHandler(final StringBuffer sbErrorMessages)
	{
		// No method rethrows, so every message reported during one parse is collected.
		ErrorHandler handler = new ErrorHandler() {

			@Override
			public void warning(SAXParseException exception) throws SAXException
			{
				appendErrorMessageToBuffer(sbErrorMessages, exception);
			}

			@Override
			public void error(SAXParseException exception) throws SAXException
			{
				appendErrorMessageToBuffer(sbErrorMessages, exception);				
			}

			@Override
			public void fatalError(SAXParseException exception) throws SAXException
			{
				appendErrorMessageToBuffer(sbErrorMessages, exception);				
			}
			
			private void appendErrorMessageToBuffer(StringBuffer sbErrorMessages, SAXParseException exception)
			{
				// A separator is added only after an earlier message, so the buffer never starts
				// with a space; two errors give "msgA msgB".
				if(sbErrorMessages.length() > 0) {
					sbErrorMessages.append(' ');
				}
				String sExceptionMessage = exception.getMessage();
				sbErrorMessages.append(sExceptionMessage);
			}
		};
		return handler;
	}

	/**
	 * True when the first '<' comes before the first '>'; later brackets are not examined.
	 * Example: "a > b <i>" gives false, since the first '>' (index 2) precedes the first '<'
	 * (index 6).
	 */
	public static boolean hasElements(String sText)
	{
		int nOpenBracketIndex = sText.indexOf('<');
		int nCloseBracketIndex = sText.indexOf('>');
		boolean isValidTag = (-1 != nOpenBracketIndex) && (-1 != nCloseBracketIndex) && (nCloseBracketIndex > nOpenBracketIndex);
		return isValidTag;
	}
	
	/**
	 * Checks only the first '&'. It is true when that '&' starts "&" plus one or more letters plus
	 * ";", or "&#" plus one or more digits plus ";". "&amp;" and "&#38;" give true; "&;", "&#;",
	 * "&#x41;" and "a & b &amp;" give false.
	 */
	public static boolean hasEntities(String sText)
	{
		boolean isValid = false;
		int ampIndex = sText.indexOf('&');
		// The pre-increment steps past '&' only when one was found; an '&' as the last character
		// yields false.
		if(-1 != ampIndex && ++ampIndex < sText.length()) {
			int digitCount = 0;
			if(sText.charAt(ampIndex) == '#') {
				ampIndex++;
				while(true) {
					if(ampIndex >= sText.length()) {
						break;
					}
					if(Character.isDigit(sText.charAt(ampIndex))) {
						digitCount++;
						ampIndex++;
					}
					else {
						break;
					}
				}
			}
			else {
				while(true) {
					if(ampIndex >= sText.length()) {
						break;
					}
					if(Character.isLetter(sText.charAt(ampIndex))) {
						// In this branch digitCount counts letters.
						digitCount++;
						ampIndex++;
					}
					else {
						break;
					}
				}
			}
			// The ';' must follow the run immediately.
			isValid = (digitCount > 0 && ampIndex < sText.length() && sText.charAt(ampIndex) == ';');
		}
		return isValid;
	}

	/**
	 * Generates information about which checkboxes in a group have changed state.
	 * 
	 * @param hmChangedCheckboxes - Information about which checkboxes have changed state, indexed by ID number. This function populates the hashmap with that information.
	 * @param sCheckboxParameter - The portion of the parameter name that is used by all the checkboxes in a group, in front of the ID of the item.
	 */
	public static void determineChangedCheckboxes(HttpServletRequest request, HashMap<Integer, Boolean> hmChangedCheckboxes, String sCheckboxParameter)
	{
		// The request parameters hold the values of all the checkboxes of the given type when the page was rendered.
		// If the value of a checkbox has changed, this is noted in the hashmap that is sent as an argument to the function.
		Set<Entry<String, String[]>> setParametersAndValues = request.getParameterMap().entrySet();
		// Browsers submit a checkbox only when it is checked, so the current state is whether
		// "<sCheckboxParameter><id>" is present. The original state is the first value of the
		// ktOrig parameter, true only for "true" in any case. Only changed IDs are stored, mapped
		// to the new state.
		for(Entry<String, String[]> entry : setParametersAndValues) {
			String sParameterName = entry.getKey();
			// Whatever follows this prefix must be an int ID, or Integer.valueOf at the put throws
			// NumberFormatException.
			if(sParameterName.startsWith("ktOrig" + sCheckboxParameter)) {
				Boolean isCheckboxChecked = Boolean.valueOf(entry.getValue()[0]);
				int nParameterNameLength = ("ktOrig" + sCheckboxParameter).length();
				String sIDNumber = sParameterName.substring(nParameterNameLength);

				// What is the state of the checkbox now?
				String sCheckboxParameterName = sCheckboxParameter + sIDNumber;
				boolean isPresentlyChecked = false;
				if(ValueVerifier.doesParameterExist(request, sCheckboxParameterName)) {
					isPresentlyChecked = true;
				}

				if(isCheckboxChecked.booleanValue() != isPresentlyChecked) {
					hmChangedCheckboxes.put(Integer.valueOf(sIDNumber), isPresentlyChecked);
				}
			}
		}
	}

	public static void determineChangedAlertSubscriptionStates(HttpServletRequest request, HashMap<Integer, AlertSubscriptionState> hmChangedAlertSubscriptionStates, Integer userID) throws ApplicationException
	{
		// The request parameters hold the values of all the alert checkboxes and alert parameters when the page was rendered.
		// If a value has changed, this is noted in the hashmap that is sent as an argument to the function.
		Set<Entry<String, String[]>> setParametersAndValues = request.getParameterMap().entrySet();
		// An alert counts as changed when its checked state, Parameter1_<id> or Parameter2_<id>
		// differs from its ktOrig copy. The map then receives the full current state, not only the
		// changed part.
		for(Entry<String, String[]> entry : setParametersAndValues) {
			String sParameterName = entry.getKey();
			if(sParameterName.startsWith("ktOrig" + REQUEST_PARAMETER_PREFIX_FOR_ALERT_TYPES)) {
				Boolean isOriginalAlertChecked = Boolean.valueOf(entry.getValue()[0]);
				int nParameterNameLength = ("ktOrig" + REQUEST_PARAMETER_PREFIX_FOR_ALERT_TYPES).length();
				String sAlertIDNumber = sParameterName.substring(nParameterNameLength);

				// Is the checkbox still checked?
				String sCheckboxParameterName = REQUEST_PARAMETER_PREFIX_FOR_ALERT_TYPES + sAlertIDNumber;
				boolean isAlertNowChecked = false;
				if(ValueVerifier.doesParameterExist(request, sCheckboxParameterName)) {
					isAlertNowChecked = true;
				}
				String sCurrentAlertParameter1 = null;
				// An absent parameter stays null; StringUtils.equals treats two nulls as equal, so
				// a parameter missing both now and originally is not a change.
				if(ValueVerifier.doesParameterExist(request, REQUEST_PARAMETER_NAME_ALERT_PARAMETER_1_PREFIX + sAlertIDNumber)) {
					sCurrentAlertParameter1 = ValueVerifier.parseParameterValueAsString(request, REQUEST_PARAMETER_NAME_ALERT_PARAMETER_1_PREFIX + sAlertIDNumber, 100, false, true);
				}
				String sOriginalAlertParameter1 = null;
				if(ValueVerifier.doesParameterExist(request, "ktOrig" + REQUEST_PARAMETER_NAME_ALERT_PARAMETER_1_PREFIX + sAlertIDNumber)) {
					sOriginalAlertParameter1 = ValueVerifier.parseParameterValueAsString(request, "ktOrig" + REQUEST_PARAMETER_NAME_ALERT_PARAMETER_1_PREFIX + sAlertIDNumber, 100, false, true);
				}
				String sCurrentAlertParameter2 = null;
				if(ValueVerifier.doesParameterExist(request, REQUEST_PARAMETER_NAME_ALERT_PARAMETER_2_PREFIX + sAlertIDNumber)) {
					sCurrentAlertParameter2 = ValueVerifier.parseParameterValueAsString(request, REQUEST_PARAMETER_NAME_ALERT_PARAMETER_2_PREFIX + sAlertIDNumber, 100, false, true);
				}
				String sOriginalAlertParameter2 = null;
				if(ValueVerifier.doesParameterExist(request, "ktOrig" + REQUEST_PARAMETER_NAME_ALERT_PARAMETER_2_PREFIX + sAlertIDNumber)) {
					sOriginalAlertParameter2 = ValueVerifier.parseParameterValueAsString(request, "ktOrig" + REQUEST_PARAMETER_NAME_ALERT_PARAMETER_2_PREFIX + sAlertIDNumber, 100, false, true);
				}
				// The state is built for every alert row but stored only when something changed.
				AlertSubscriptionState alertSubscriptionState = new AlertSubscriptionState(Integer.valueOf(sAlertIDNumber), userID, Boolean.valueOf(isAlertNowChecked), sCurrentAlertParameter1, sCurrentAlertParameter2);

				if((isOriginalAlertChecked.booleanValue() != isAlertNowChecked) || !(StringUtils.equals(sCurrentAlertParameter1, sOriginalAlertParameter1)) || !(StringUtils.equals(sCurrentAlertParameter2, sOriginalAlertParameter2))) {
					hmChangedAlertSubscriptionStates.put(Integer.valueOf(sAlertIDNumber), alertSubscriptionState);
				}
			}
		}
	}

	/**
	 * Prevents instantiation.
	 */
	private Utils()
	{}
}
