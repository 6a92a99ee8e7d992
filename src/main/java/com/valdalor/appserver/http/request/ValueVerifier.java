package com.valdalor.appserver.http.request;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.SessionUtilities;
import com.valdalor.appserver.session.UserProperties;

import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/** A class providing static methods that verify and parse the values of HTTP request parameters.
 * <p>
 * Most methods take two flags, in this order: <code>blnValueRequired</code>, which makes an empty value fail with error -114, and
 * <code>blnParameterRequired</code>, which makes a parameter that is absent from the request fail with error -104. With both flags
 * <code>false</code>, an absent parameter gives <code>null</code> and an empty value gives an empty string (strings) or a <code>null</code> element
 * (all other types). The methods that parse a single value verify every submitted value and return the first.
 * </p>
 * <p>
 * The <code>parseOriginalParameter…</code> methods read the control <code>name="ktOrig&lt;parameter name&gt;"</code>, which carries the value
 * the form was filled with. The <code>parseParameterOrUserProperty…</code> methods read the request parameter and store it as a user property
 * of the page, or, when the request does not carry the parameter, read the value stored before.
 * </p>
 * Errors: -102 selection required, -104 parameter absent, -105 value invalid, -108 time, -112 date, -113 too long, -114 empty,
 * -115 not within range, -116 e-mail address.
 */
public class ValueVerifier {

	/** The longest string accepted as an integer: the 11 characters of <code>-2147483648</code> and three digit grouping separators. */
	public static final int MAX_ALLOWED_LENGTH_OF_INTEGER = 14;

	/** The prefix of the name of the control that carries the original value of a field. */
	private static final String ORIGINAL_PARAMETER_NAME_PREFIX = "ktOrig";

	private static final Pattern PATTERN_INTEGER = Pattern.compile("-?[0-9]+");

	private static final Pattern PATTERN_DOUBLE = Pattern.compile("-?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");

	private static final Pattern PATTERN_EMAIL_ADDRESS = Pattern.compile("[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+");

	private static final Pattern PATTERN_SPACE_BEFORE_AM_PM = Pattern.compile("\\s+([AaPp][Mm])$");

	/** Separators between the object ids of a set: comma and white space (non-breaking spaces are turned into spaces first). */
	private static final String OBJECT_ID_SET_SEPARATORS = ", \t\r\n";


	protected ValueVerifier() {
		super();
	}




	/** Returns <code>true</code> if the request carries a parameter of the given name, whatever its value. */
	public static boolean doesParameterExist(final HttpServletRequest request, final String sParameterName) {
		return request.getParameterValues(sParameterName) != null;
	}




	/** Returns <code>true</code> if there are no values to verify. If the parameter must exist and does not, error -104 is thrown.
	 * @param asValues the values of the parameter, <code>null</code> when the request does not carry it.
	 * @param sParameterName the name of the parameter, for the error message.
	 * @param blnParameterRequired whether the parameter must exist.
	 */
	protected static boolean shouldStopVerifiying(final String asValues[], final String sParameterName, final boolean blnParameterRequired) throws ApplicationException {
		if (asValues == null || asValues.length == 0) {
			if (blnParameterRequired) {
				throw new ApplicationException(-104, "Expected request parameter \"" + sParameterName + "\" was not received.");
			}
			return true;
		}
		return false;
	}




	/** Checks one value of a parameter: a <code>null</code> value fails with -104 if the parameter is required, an empty value fails with -114 if a value is required.
	 * @param sParameterName the name of the parameter, for the error message.
	 * @param sValue the value.
	 * @param blnValueRequired whether the value must not be empty.
	 * @param blnParameterRequired whether the value must not be <code>null</code>.
	 */
	protected static void checkNullAndEmptyStringState(final String sParameterName, final String sValue, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		if (sValue == null) {
			if (blnParameterRequired) {
				throw new ApplicationException(-104, "Expected request parameter \"" + sParameterName + "\" was not received.");
			}
		} else if (sValue.length() == 0 && blnValueRequired) {
			throw new ApplicationException(-114, "Parameter \"" + sParameterName + "\" has one or more values that are unexpectedly empty.");
		}
	}




	/** Returns the string with each non-breaking space (U+00A0) replaced by an ASCII space, or <code>null</code> if the string is <code>null</code>. */
	public static String replaceNonBreakingSpacesWithASCIISpaces(final String sValue) {
		if (sValue == null) {
			return null;
		}
		return sValue.replace('\u00A0', ' ');
	}




	/** Removes, in place, every character that XML 1.0 does not allow from each string of the array, and trims the strings. <code>null</code> elements stay <code>null</code>. */
	public static void stripInvalidXMLCharactersFromStringsAndTrim(final String asValues[]) {
		if (asValues == null) {
			return;
		}
		for (int i = 0; i < asValues.length; i++) {
			if (asValues[i] != null) {
				asValues[i] = stripInvalidXMLCharacters(asValues[i]).trim();
			}
		}
	}




	/** Returns the string without the characters that XML 1.0 does not allow (control characters other than tab, line feed and carriage return, lone surrogates, U+FFFE and U+FFFF). */
	private static String stripInvalidXMLCharacters(final String sValue) {
		final StringBuilder sb = new StringBuilder(sValue.length());
		for (int j = 0; j < sValue.length(); j++) {
			final int iCodePoint = sValue.codePointAt(j);
			if (Character.isSupplementaryCodePoint(iCodePoint)) {
				j++;
			}
			if (iCodePoint == 0x9 || iCodePoint == 0xA || iCodePoint == 0xD || (iCodePoint >= 0x20 && iCodePoint <= 0xD7FF) || (iCodePoint >= 0xE000 && iCodePoint <= 0xFFFD) || (iCodePoint >= 0x10000 && iCodePoint <= 0x10FFFF)) {
				sb.appendCodePoint(iCodePoint);
			}
		}
		return sb.toString();
	}




	/** Returns a copy of the values, trimmed, so that the caller's array is left as it is. */
	private static String[] getTrimmedCopy(final String asValues[]) {
		final String asResult[] = new String[asValues.length];
		for (int i = 0; i < asValues.length; i++) {
			asResult[i] = asValues[i] == null ? null : asValues[i].trim();
		}
		return asResult;
	}




	/** Returns the first element of the array, or <code>null</code> if the array is <code>null</code>. */
	private static <T> T getFirst(final T aValues[]) {
		return aValues == null ? null : aValues[0];
	}




	/* ---------------------------------------------------------------- Strings */

	/** Verifies the values as strings: characters that XML does not allow are removed (the value is not trimmed), and a value longer than <code>iMaxLength</code> fails with -113.
	 * An empty value stays an empty string.
	 */
	public static String[] parseParameterValuesAsStringsHelper(final String asValues[], final String sParameterName, final int iMaxLength, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		if (shouldStopVerifiying(asValues, sParameterName, blnParameterRequired)) {
			return null;
		}
		final String asResult[] = new String[asValues.length];
		for (int i = 0; i < asResult.length; i++) {
			asResult[i] = asValues[i] == null ? null : stripInvalidXMLCharacters(asValues[i]);
			checkNullAndEmptyStringState(sParameterName, asResult[i], blnValueRequired, blnParameterRequired);
			if (asResult[i] != null && asResult[i].length() > iMaxLength) {
				throw new ApplicationException(-113, "Parameter \"" + sParameterName + "\" has one or more values greater than the maximum permitted length of " + iMaxLength + ".");
			}
		}
		return asResult;
	}

	public static String[] parseParameterValuesAsStrings(final HttpServletRequest request, final String sParameterName, final int iMaxLength, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		return parseParameterValuesAsStringsHelper(request.getParameterValues(sParameterName), sParameterName, iMaxLength, blnValueRequired, blnParameterRequired);
	}

	public static String parseParameterValueAsString(final HttpServletRequest request, final String sParameterName, final int iMaxLength, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		return getFirst(parseParameterValuesAsStrings(request, sParameterName, iMaxLength, blnValueRequired, blnParameterRequired));
	}

	public static String[] parseOriginalParameterValuesAsStrings(final HttpServletRequest request, final String sParameterName, final int iMaxLength, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		return parseParameterValuesAsStrings(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, iMaxLength, blnValueRequired, blnParameterRequired);
	}

	public static String parseOriginalParameterValueAsString(final HttpServletRequest request, final String sParameterName, final int iMaxLength, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		return parseParameterValueAsString(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, iMaxLength, blnValueRequired, blnParameterRequired);
	}

	public static String parseParameterOrUserPropertyValueAsString(final HttpServletRequest request, final String sParameterName, final int iMaxLength, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		final String sLocation = RequestUtilities.getLocation(request);
		final String asValues[] = getParameterOrUserPropertyValues(request, sParameterName, sLocation);
		final String sResult = getFirst(parseParameterValuesAsStringsHelper(asValues, sParameterName, iMaxLength, blnValueRequired, blnParameterRequired));
		storeParameterAsUserProperty(request, sParameterName, sLocation);
		return sResult;
	}




	/* ---------------------------------------------------------------- Integers */

	/** Parses one value as an integer: digit grouping separators are removed, an optional minus sign and digits only (a plus sign, a decimal point or a letter fails with -105). */
	private static int parseInteger(final String sValue, final String sParameterName, final char cGroupingSeparator) throws ApplicationException {
		if (sValue.length() > MAX_ALLOWED_LENGTH_OF_INTEGER) {
			throw new ApplicationException(-113, "Parameter \"" + sParameterName + "\" has one or more values greater than the maximum permitted length of an integer.");
		}
		final String sStripped = StringUtils.remove(replaceNonBreakingSpacesWithASCIISpaces(sValue), cGroupingSeparator).trim();
		if (!PATTERN_INTEGER.matcher(sStripped).matches()) {
			throw new ApplicationException(-105, "Parameter \"" + sParameterName + "\" has one or more values that are not integers.");
		}
		try {
			return Integer.parseInt(sStripped);
		} catch (final NumberFormatException e) {
			throw new ApplicationException(-105, "Parameter \"" + sParameterName + "\" has one or more values that are not integers.", e);
		}
	}

	/** Verifies the values as integers within the inclusive range; a value outside it fails with -115. An empty value gives a <code>null</code> element. */
	public static Integer[] parseParameterValuesAsIntegersWithinRangeHelper(final String asValues[], final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final int iMinValue, final int iMaxValue, final char cGroupingSeparator) throws ApplicationException {
		if (iMinValue > iMaxValue) {
			throw new IllegalArgumentException("iMinValue must not be greater than iMaxValue");
		}
		if (shouldStopVerifiying(asValues, sParameterName, blnParameterRequired)) {
			return null;
		}
		final String asTrimmed[] = getTrimmedCopy(asValues);
		final Integer aiResult[] = new Integer[asTrimmed.length];
		for (int i = 0; i < asTrimmed.length; i++) {
			checkNullAndEmptyStringState(sParameterName, asTrimmed[i], blnValueRequired, blnParameterRequired);
			if (asTrimmed[i] == null || asTrimmed[i].length() == 0) {
				continue;
			}
			final int iValue = parseInteger(asTrimmed[i], sParameterName, cGroupingSeparator);
			if (iValue < iMinValue || iValue > iMaxValue) {
				throw new ApplicationException(-115, "Parameter \"" + sParameterName + "\" has one or more values that are not within the permitted range.");
			}
			aiResult[i] = Integer.valueOf(iValue);
		}
		return aiResult;
	}

	public static Integer[] parseParameterValuesAsIntegersWithinRange(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final int iMinValue, final int iMaxValue, final char cGroupingSeparator) throws ApplicationException {
		return parseParameterValuesAsIntegersWithinRangeHelper(request.getParameterValues(sParameterName), sParameterName, blnValueRequired, blnParameterRequired, iMinValue, iMaxValue, cGroupingSeparator);
	}

	public static Integer parseParameterValueAsIntegerWithinRange(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final int iMinValue, final int iMaxValue, final char cGroupingSeparator) throws ApplicationException {
		return getFirst(parseParameterValuesAsIntegersWithinRange(request, sParameterName, blnValueRequired, blnParameterRequired, iMinValue, iMaxValue, cGroupingSeparator));
	}

	public static Integer[] parseOriginalParameterValuesAsIntegersWithinRange(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final int iMinValue, final int iMaxValue, final char cGroupingSeparator) throws ApplicationException {
		return parseParameterValuesAsIntegersWithinRange(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired, iMinValue, iMaxValue, cGroupingSeparator);
	}

	public static Integer parseOriginalParameterValueAsIntegerWithinRange(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final int iMinValue, final int iMaxValue, final char cGroupingSeparator) throws ApplicationException {
		return parseParameterValueAsIntegerWithinRange(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired, iMinValue, iMaxValue, cGroupingSeparator);
	}

	public static Integer[] parseParameterValuesAsIntegers(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final char cGroupingSeparator) throws ApplicationException {
		return parseParameterValuesAsIntegersWithinRange(request, sParameterName, blnValueRequired, blnParameterRequired, Integer.MIN_VALUE, Integer.MAX_VALUE, cGroupingSeparator);
	}

	public static Integer parseParameterValueAsInteger(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final char cGroupingSeparator) throws ApplicationException {
		return getFirst(parseParameterValuesAsIntegers(request, sParameterName, blnValueRequired, blnParameterRequired, cGroupingSeparator));
	}

	public static Integer[] parseOriginalParameterValuesAsIntegers(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final char cGroupingSeparator) throws ApplicationException {
		return parseParameterValuesAsIntegers(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired, cGroupingSeparator);
	}

	public static Integer parseOriginalParameterValueAsInteger(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final char cGroupingSeparator) throws ApplicationException {
		return parseParameterValueAsInteger(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired, cGroupingSeparator);
	}

	public static Integer parseParameterOrUserPropertyValueAsInteger(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final char cGroupingSeparator) throws ApplicationException {
		final String sLocation = RequestUtilities.getLocation(request);
		final String asValues[] = getParameterOrUserPropertyValues(request, sParameterName, sLocation);
		final Integer iResult = getFirst(parseParameterValuesAsIntegersWithinRangeHelper(asValues, sParameterName, blnValueRequired, blnParameterRequired, Integer.MIN_VALUE, Integer.MAX_VALUE, cGroupingSeparator));
		storeParameterAsUserProperty(request, sParameterName, sLocation);
		return iResult;
	}




	/* ---------------------------------------------------------------- Object ids and options */

	/** Verifies the values as integer object ids (an optional minus sign and digits, no digit grouping). A required id must exist and not be empty. */
	private static Integer[] parseParameterValuesAsIntegerObjectIdsHelper(final String asValues[], final String sParameterName, final boolean blnRequired) throws ApplicationException {
		return parseParameterValuesAsIntegersWithinRangeHelper(asValues, sParameterName, blnRequired, blnRequired, Integer.MIN_VALUE, Integer.MAX_VALUE, '\uFFFF');
	}

	public static Integer[] parseParameterValuesAsIntegerObjectIds(final HttpServletRequest request, final String sParameterName, final boolean blnRequired) throws ApplicationException {
		return parseParameterValuesAsIntegerObjectIdsHelper(request.getParameterValues(sParameterName), sParameterName, blnRequired);
	}

	public static Integer parseParameterValueAsIntegerObjectId(final HttpServletRequest request, final String sParameterName, final boolean blnRequired) throws ApplicationException {
		return getFirst(parseParameterValuesAsIntegerObjectIds(request, sParameterName, blnRequired));
	}

	public static Integer parseOriginalParameterValueAsIntegerObjectId(final HttpServletRequest request, final String sParameterName, final boolean blnRequired) throws ApplicationException {
		return parseParameterValueAsIntegerObjectId(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnRequired);
	}

	public static Integer parseParameterOrUserPropertyValueAsIntegerObjectId(final HttpServletRequest request, final String sParameterName, final boolean blnRequired, final String sLocation) throws ApplicationException {
		final String asValues[] = getParameterOrUserPropertyValues(request, sParameterName, sLocation);
		final Integer iResult = getFirst(parseParameterValuesAsIntegerObjectIdsHelper(asValues, sParameterName, blnRequired));
		storeParameterAsUserProperty(request, sParameterName, sLocation);
		return iResult;
	}

	/** Verifies the values of a selection (for example the check boxes <code>ktSel</code>) as integer object ids. If a selection is required and
	 * nothing is selected, error -102 is thrown; otherwise no selection gives an empty array.
	 */
	public static Integer[] parseParameterValuesAsSelectedIntegerObjectIds(final HttpServletRequest request, final String sParameterName, final boolean blnSelectionRequired) throws ApplicationException {
		final String asValues[] = request.getParameterValues(sParameterName);
		if (asValues == null || asValues.length == 0) {
			if (blnSelectionRequired) {
				throw new ApplicationException(-102, "No item was selected in \"" + sParameterName + "\".");
			}
			return new Integer[0];
		}
		return parseParameterValuesAsIntegerObjectIdsHelper(asValues, sParameterName, true);
	}

	/** Verifies the values of a selection list as options: an empty value (no option chosen) gives a <code>null</code> element, any other value must be an integer.
	 * If the option is required, the parameter must exist.
	 */
	private static Integer[] parseParameterValuesAsOptionsHelper(final String asValues[], final String sParameterName, final boolean blnRequired) throws ApplicationException {
		return parseParameterValuesAsIntegersWithinRangeHelper(asValues, sParameterName, false, blnRequired, Integer.MIN_VALUE, Integer.MAX_VALUE, '\uFFFF');
	}

	public static Integer[] parseParameterValuesAsOptions(final HttpServletRequest request, final String sParameterName, final boolean blnRequired) throws ApplicationException {
		return parseParameterValuesAsOptionsHelper(request.getParameterValues(sParameterName), sParameterName, blnRequired);
	}

	public static Integer parseParameterValueAsOption(final HttpServletRequest request, final String sParameterName, final boolean blnRequired) throws ApplicationException {
		return getFirst(parseParameterValuesAsOptions(request, sParameterName, blnRequired));
	}

	public static Integer[] parseOriginalParameterValuesAsOptions(final HttpServletRequest request, final String sParameterName, final boolean blnRequired) throws ApplicationException {
		return parseParameterValuesAsOptions(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnRequired);
	}

	public static Integer parseOriginalParameterValueAsOption(final HttpServletRequest request, final String sParameterName, final boolean blnRequired) throws ApplicationException {
		return parseParameterValueAsOption(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnRequired);
	}

	public static Integer parseParameterOrUserPropertyValueAsOption(final HttpServletRequest request, final String sParameterName, final boolean blnRequired) throws ApplicationException {
		return parseParameterOrUserPropertyValueAsOption(request, sParameterName, blnRequired, RequestUtilities.getLocation(request));
	}

	public static Integer parseParameterOrUserPropertyValueAsOption(final HttpServletRequest request, final String sParameterName, final boolean blnRequired, final String sLocation) throws ApplicationException {
		final String asValues[] = getParameterOrUserPropertyValues(request, sParameterName, sLocation);
		final Integer iResult = getFirst(parseParameterValuesAsOptionsHelper(asValues, sParameterName, blnRequired));
		storeParameterAsUserProperty(request, sParameterName, sLocation);
		return iResult;
	}




	/* ---------------------------------------------------------------- Prefixed object ids */

	/** Parses one object id that may carry the prefix letter, in either case: for prefix <code>I</code>, <code>I12</code>, <code>i12</code> and <code>12</code> all give 12. */
	private static Integer parsePrefixedObjectId(final String sValue, final String sParameterName, final char cPrefix) throws ApplicationException {
		String sDigits = sValue;
		if (sDigits.length() > 0 && Character.toUpperCase(sDigits.charAt(0)) == Character.toUpperCase(cPrefix)) {
			sDigits = sDigits.substring(1);
		}
		if (sDigits.length() == 0 || sDigits.length() > MAX_ALLOWED_LENGTH_OF_INTEGER || !StringUtils.isNumeric(sDigits)) {
			throw new ApplicationException(-105, "Parameter \"" + sParameterName + "\" has one or more values that are not valid object ids.");
		}
		try {
			return Integer.valueOf(sDigits);
		} catch (final NumberFormatException e) {
			throw new ApplicationException(-105, "Parameter \"" + sParameterName + "\" has one or more values that are not valid object ids.", e);
		}
	}

	/** Verifies each value as one object id with an optional prefix letter. An empty value gives a <code>null</code> element. */
	public static Integer[] parseParameterValuesAsPrefixedObjectIdsHelper(final String asValues[], final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final char cPrefix) throws ApplicationException {
		if (shouldStopVerifiying(asValues, sParameterName, blnParameterRequired)) {
			return null;
		}
		final String asTrimmed[] = getTrimmedCopy(asValues);
		final Integer aiResult[] = new Integer[asTrimmed.length];
		for (int i = 0; i < asTrimmed.length; i++) {
			checkNullAndEmptyStringState(sParameterName, asTrimmed[i], blnValueRequired, blnParameterRequired);
			if (asTrimmed[i] == null || asTrimmed[i].length() == 0) {
				continue;
			}
			aiResult[i] = parsePrefixedObjectId(asTrimmed[i], sParameterName, cPrefix);
		}
		return aiResult;
	}

	public static Integer[] parseParameterValuesAsPrefixedObjectIds(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final char cPrefix) throws ApplicationException {
		return parseParameterValuesAsPrefixedObjectIdsHelper(request.getParameterValues(sParameterName), sParameterName, blnValueRequired, blnParameterRequired, cPrefix);
	}

	public static Integer[] parseOriginalParameterValuesAsPrefixedObjectIds(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final char cPrefix) throws ApplicationException {
		return parseParameterValuesAsPrefixedObjectIds(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired, cPrefix);
	}

	/** Verifies each value as a set of object ids with optional prefix letters, separated by commas or white space (including non-breaking spaces);
	 * any other character between the ids fails with -105. An empty value gives a <code>null</code> element.
	 */
	@SuppressWarnings("unchecked")
	public static Set<Integer>[] parseParameterValuesAsSetsOfPrefixedObjectIdsHelper(final String asValues[], final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final char cPrefix) throws ApplicationException {
		if (shouldStopVerifiying(asValues, sParameterName, blnParameterRequired)) {
			return null;
		}
		final String asTrimmed[] = getTrimmedCopy(asValues);
		final Set<Integer> aResult[] = new Set[asTrimmed.length];
		for (int i = 0; i < asTrimmed.length; i++) {
			checkNullAndEmptyStringState(sParameterName, asTrimmed[i], blnValueRequired, blnParameterRequired);
			if (asTrimmed[i] == null || asTrimmed[i].length() == 0) {
				continue;
			}
			final String asIds[] = StringUtils.split(replaceNonBreakingSpacesWithASCIISpaces(asTrimmed[i]), OBJECT_ID_SET_SEPARATORS);
			final Set<Integer> setIds = new HashSet<Integer>();
			for (int j = 0; j < asIds.length; j++) {
				setIds.add(parsePrefixedObjectId(asIds[j], sParameterName, cPrefix));
			}
			aResult[i] = setIds;
		}
		return aResult;
	}

	public static Set<Integer> parseParameterValueAsSetOfPrefixedObjectIds(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final char cPrefix) throws ApplicationException {
		return getFirst(parseParameterValuesAsSetsOfPrefixedObjectIdsHelper(request.getParameterValues(sParameterName), sParameterName, blnValueRequired, blnParameterRequired, cPrefix));
	}

	public static Set<Integer> parseParameterOrUserPropertyValueAsSetOfPrefixedObjectIds(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final char cPrefix) throws ApplicationException {
		final String sLocation = RequestUtilities.getLocation(request);
		final String asValues[] = getParameterOrUserPropertyValues(request, sParameterName, sLocation);
		final Set<Integer> setResult = getFirst(parseParameterValuesAsSetsOfPrefixedObjectIdsHelper(asValues, sParameterName, blnValueRequired, blnParameterRequired, cPrefix));
		storeParameterAsUserProperty(request, sParameterName, sLocation);
		return setResult;
	}




	/* ---------------------------------------------------------------- Booleans and check boxes */

	/** Verifies the values as booleans: <code>true</code> and <code>1</code> give TRUE, <code>false</code> and <code>0</code> give FALSE (ignoring case), an empty value gives
	 * a <code>null</code> element, and anything else fails with -105.
	 */
	public static Boolean[] parseParameterValuesAsBooleansHelper(final String asValues[], final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		if (shouldStopVerifiying(asValues, sParameterName, blnParameterRequired)) {
			return null;
		}
		final String asTrimmed[] = getTrimmedCopy(asValues);
		final Boolean abResult[] = new Boolean[asTrimmed.length];
		for (int i = 0; i < asTrimmed.length; i++) {
			checkNullAndEmptyStringState(sParameterName, asTrimmed[i], blnValueRequired, blnParameterRequired);
			if (asTrimmed[i] == null || asTrimmed[i].length() == 0) {
				continue;
			}
			if (asTrimmed[i].equalsIgnoreCase("true") || asTrimmed[i].equals("1")) {
				abResult[i] = Boolean.TRUE;
			} else if (asTrimmed[i].equalsIgnoreCase("false") || asTrimmed[i].equals("0")) {
				abResult[i] = Boolean.FALSE;
			} else {
				throw new ApplicationException(-105, "Parameter \"" + sParameterName + "\" has one or more values that are not booleans.");
			}
		}
		return abResult;
	}

	public static Boolean[] parseParameterValuesAsBooleans(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		return parseParameterValuesAsBooleansHelper(request.getParameterValues(sParameterName), sParameterName, blnValueRequired, blnParameterRequired);
	}

	public static Boolean parseParameterValueAsBoolean(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		return getFirst(parseParameterValuesAsBooleans(request, sParameterName, blnValueRequired, blnParameterRequired));
	}

	public static Boolean[] parseOriginalParameterValuesAsBooleans(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		return parseParameterValuesAsBooleans(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired);
	}

	public static Boolean parseOriginalParameterValueAsBoolean(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		return parseParameterValueAsBoolean(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired);
	}

	/** Parses the value of a check box: a browser sends a check box only when it is checked, so an absent parameter gives FALSE and a present one with an empty value TRUE; a value is read as a boolean. */
	public static Boolean parseParameterValueAsCheckbox(final HttpServletRequest request, final String sParameterName) throws ApplicationException {
		final String asValues[] = request.getParameterValues(sParameterName);
		if (asValues != null && asValues.length != 0 && asValues[0] != null && asValues[0].trim().length() == 0) {
			return Boolean.TRUE;
		}
		final Boolean bResult = parseParameterValueAsBoolean(request, sParameterName, false, false);
		return bResult == null ? Boolean.FALSE : bResult;
	}

	/** The original value of a check box, as the form carried it: an absent or empty value gives FALSE. */
	public static Boolean parseOriginalParameterValueAsCheckbox(final HttpServletRequest request, final String sParameterName) throws ApplicationException {
		final Boolean bResult = parseOriginalParameterValueAsBoolean(request, sParameterName, false, false);
		return bResult == null ? Boolean.FALSE : bResult;
	}




	/* ---------------------------------------------------------------- Doubles */

	/** Verifies the values as decimal numbers within the inclusive range: digit grouping separators are removed and the decimal separator read as the decimal point;
	 * a value that is not a number (including one with a plus sign) fails with -105, one outside the range with -115. An empty value gives a <code>null</code> element.
	 */
	public static Double[] parseParameterValuesAsDoublesWithinRangeHelper(final String asValues[], final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final double dblMinValue, final double dblMaxValue, final char cDecimalSeparator, final char cGroupingSeparator) throws ApplicationException {
		if (dblMinValue > dblMaxValue) {
			throw new IllegalArgumentException("dblMinValue must not be greater than dblMaxValue");
		}
		if (shouldStopVerifiying(asValues, sParameterName, blnParameterRequired)) {
			return null;
		}
		final String asTrimmed[] = getTrimmedCopy(asValues);
		final Double adblResult[] = new Double[asTrimmed.length];
		for (int i = 0; i < asTrimmed.length; i++) {
			checkNullAndEmptyStringState(sParameterName, asTrimmed[i], blnValueRequired, blnParameterRequired);
			if (asTrimmed[i] == null || asTrimmed[i].length() == 0) {
				continue;
			}
			final String sStripped = StringUtils.remove(replaceNonBreakingSpacesWithASCIISpaces(asTrimmed[i]), cGroupingSeparator).trim().replace(cDecimalSeparator, '.');
			if (!PATTERN_DOUBLE.matcher(sStripped).matches()) {
				throw new ApplicationException(-105, "Parameter \"" + sParameterName + "\" has one or more values that are not numbers.");
			}
			final double dblValue = Double.parseDouble(sStripped);
			if (dblValue < dblMinValue || dblValue > dblMaxValue) {
				throw new ApplicationException(-115, "Parameter \"" + sParameterName + "\" has one or more values that are not within the permitted range.");
			}
			adblResult[i] = Double.valueOf(dblValue);
		}
		return adblResult;
	}

	public static Double[] parseParameterValuesAsDoublesWithinRange(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final double dblMinValue, final double dblMaxValue, final char cDecimalSeparator, final char cGroupingSeparator) throws ApplicationException {
		return parseParameterValuesAsDoublesWithinRangeHelper(request.getParameterValues(sParameterName), sParameterName, blnValueRequired, blnParameterRequired, dblMinValue, dblMaxValue, cDecimalSeparator, cGroupingSeparator);
	}

	public static Double parseParameterValueAsDoubleWithinRange(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final double dblMinValue, final double dblMaxValue, final char cDecimalSeparator, final char cGroupingSeparator) throws ApplicationException {
		return getFirst(parseParameterValuesAsDoublesWithinRange(request, sParameterName, blnValueRequired, blnParameterRequired, dblMinValue, dblMaxValue, cDecimalSeparator, cGroupingSeparator));
	}

	public static Double parseOriginalParameterValueAsDoubleWithinRange(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final double dblMinValue, final double dblMaxValue, final char cDecimalSeparator, final char cGroupingSeparator) throws ApplicationException {
		return parseParameterValueAsDoubleWithinRange(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired, dblMinValue, dblMaxValue, cDecimalSeparator, cGroupingSeparator);
	}




	/* ---------------------------------------------------------------- E-mail addresses */

	/** Verifies the values as e-mail addresses (a local part, <code>@</code>, and a domain of at least two labels, nothing around them); any other non-empty value fails with -116.
	 * An empty value stays an empty string.
	 */
	public static String[] parseParameterValuesAsEmailAddressesHelper(final String asValues[], final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		if (shouldStopVerifiying(asValues, sParameterName, blnParameterRequired)) {
			return null;
		}
		final String asResult[] = asValues.clone();
		for (int i = 0; i < asResult.length; i++) {
			checkNullAndEmptyStringState(sParameterName, asResult[i], blnValueRequired, blnParameterRequired);
			if (asResult[i] == null || asResult[i].length() == 0) {
				continue;
			}
			if (!PATTERN_EMAIL_ADDRESS.matcher(asResult[i]).matches()) {
				throw new ApplicationException(-116, "Parameter \"" + sParameterName + "\" has one or more values that are not valid e-mail addresses.");
			}
		}
		return asResult;
	}

	public static String parseParameterValueAsEmailAddress(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		return getFirst(parseParameterValuesAsEmailAddressesHelper(request.getParameterValues(sParameterName), sParameterName, blnValueRequired, blnParameterRequired));
	}

	public static String parseOriginalParameterValueAsEmailAddress(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		return parseParameterValueAsEmailAddress(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired);
	}




	/* ---------------------------------------------------------------- Dates, times and timestamps */

	/** Verifies the values as dates, read with the given date format pattern (and the other patterns <code>DateUtils.parseDate</code> tries) in the given locale;
	 * a value that does not parse fails with -112. Each date is midnight UTC. An empty value gives a <code>null</code> element.
	 */
	public static GregorianCalendar[] parseParameterValuesAsDatesHelper(final String asValues[], final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final String sDateFormatPattern, final Locale locale) throws ApplicationException {
		if (shouldStopVerifiying(asValues, sParameterName, blnParameterRequired)) {
			return null;
		}
		final String asTrimmed[] = getTrimmedCopy(asValues);
		final GregorianCalendar acalResult[] = new GregorianCalendar[asTrimmed.length];
		for (int i = 0; i < asTrimmed.length; i++) {
			checkNullAndEmptyStringState(sParameterName, asTrimmed[i], blnValueRequired, blnParameterRequired);
			if (asTrimmed[i] == null || asTrimmed[i].length() == 0) {
				continue;
			}
			acalResult[i] = DateUtils.parseDate(replaceNonBreakingSpacesWithASCIISpaces(asTrimmed[i]), sDateFormatPattern, locale);
		}
		return acalResult;
	}

	public static GregorianCalendar[] parseParameterValuesAsDates(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final String sDateFormatPattern, final Locale locale) throws ApplicationException {
		return parseParameterValuesAsDatesHelper(request.getParameterValues(sParameterName), sParameterName, blnValueRequired, blnParameterRequired, sDateFormatPattern, locale);
	}

	public static GregorianCalendar parseParameterValueAsDate(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final String sDateFormatPattern, final Locale locale) throws ApplicationException {
		return getFirst(parseParameterValuesAsDates(request, sParameterName, blnValueRequired, blnParameterRequired, sDateFormatPattern, locale));
	}

	public static GregorianCalendar[] parseOriginalParameterValuesAsDates(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final String sDateFormatPattern, final Locale locale) throws ApplicationException {
		return parseParameterValuesAsDates(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired, sDateFormatPattern, locale);
	}

	public static GregorianCalendar parseOriginalParameterValueAsDate(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final String sDateFormatPattern, final Locale locale) throws ApplicationException {
		return parseParameterValueAsDate(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired, sDateFormatPattern, locale);
	}

	public static GregorianCalendar parseParameterOrUserPropertyValueAsDate(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final String sDateFormatPattern, final String sLocation, final Locale locale) throws ApplicationException {
		final String asValues[] = getParameterOrUserPropertyValues(request, sParameterName, sLocation);
		final GregorianCalendar calResult = getFirst(parseParameterValuesAsDatesHelper(asValues, sParameterName, blnValueRequired, blnParameterRequired, sDateFormatPattern, locale));
		storeParameterAsUserProperty(request, sParameterName, sLocation);
		return calResult;
	}

	/** Verifies the values as times of day on the date of <code>calDate</code>, read in the application timezone (<code>DateUtils.parseTime</code>);
	 * a value that does not parse fails with -108. An empty value gives a <code>null</code> element.
	 */
	public static GregorianCalendar[] parseParameterValuesAsTimesHelper(final String asValues[], final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final GregorianCalendar calDate) throws ApplicationException {
		if (shouldStopVerifiying(asValues, sParameterName, blnParameterRequired)) {
			return null;
		}
		final String asTrimmed[] = getTrimmedCopy(asValues);
		final GregorianCalendar acalResult[] = new GregorianCalendar[asTrimmed.length];
		for (int i = 0; i < asTrimmed.length; i++) {
			checkNullAndEmptyStringState(sParameterName, asTrimmed[i], blnValueRequired, blnParameterRequired);
			if (asTrimmed[i] == null || asTrimmed[i].length() == 0) {
				continue;
			}
			// DateUtils.parseTime reads "2pm" but would read "2 pm" as 02:00, so the space before am/pm is removed.
			acalResult[i] = DateUtils.parseTime(calDate, PATTERN_SPACE_BEFORE_AM_PM.matcher(replaceNonBreakingSpacesWithASCIISpaces(asTrimmed[i])).replaceFirst("$1"), true);
		}
		return acalResult;
	}

	public static GregorianCalendar[] parseParameterValuesAsTimes(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final GregorianCalendar calDate) throws ApplicationException {
		return parseParameterValuesAsTimesHelper(request.getParameterValues(sParameterName), sParameterName, blnValueRequired, blnParameterRequired, calDate);
	}

	public static GregorianCalendar parseParameterValueAsTime(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final GregorianCalendar calDate) throws ApplicationException {
		return getFirst(parseParameterValuesAsTimes(request, sParameterName, blnValueRequired, blnParameterRequired, calDate));
	}

	public static GregorianCalendar[] parseOriginalParameterValuesAsTimes(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final GregorianCalendar calDate) throws ApplicationException {
		return parseParameterValuesAsTimes(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired, calDate);
	}

	public static GregorianCalendar parseOriginalParameterValueAsTime(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired, final GregorianCalendar calDate) throws ApplicationException {
		return parseParameterValueAsTime(request, ORIGINAL_PARAMETER_NAME_PREFIX + sParameterName, blnValueRequired, blnParameterRequired, calDate);
	}

	/** Verifies the values as UTC timestamps of the form <code>yyyy-MM-dd HH:mm:ss.SSS</code> (<code>DateUtils.parseUTCTimestamp</code>);
	 * a value that does not parse fails with -112. An empty value gives a <code>null</code> element.
	 */
	public static GregorianCalendar[] parseParameterValuesAsTimestamps(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		final String asValues[] = request.getParameterValues(sParameterName);
		if (shouldStopVerifiying(asValues, sParameterName, blnParameterRequired)) {
			return null;
		}
		final String asTrimmed[] = getTrimmedCopy(asValues);
		final GregorianCalendar acalResult[] = new GregorianCalendar[asTrimmed.length];
		for (int i = 0; i < asTrimmed.length; i++) {
			checkNullAndEmptyStringState(sParameterName, asTrimmed[i], blnValueRequired, blnParameterRequired);
			acalResult[i] = DateUtils.parseUTCTimestamp(asTrimmed[i]);
		}
		return acalResult;
	}

	public static GregorianCalendar parseParameterValueAsTimestamp(final HttpServletRequest request, final String sParameterName, final boolean blnValueRequired, final boolean blnParameterRequired) throws ApplicationException {
		return getFirst(parseParameterValuesAsTimestamps(request, sParameterName, blnValueRequired, blnParameterRequired));
	}




	/* ---------------------------------------------------------------- User properties */

	/** Returns the values of the parameter if the request carries it, otherwise the value stored as the user property of that name at the location, or <code>null</code>. */
	private static String[] getParameterOrUserPropertyValues(final HttpServletRequest request, final String sParameterName, final String sLocation) {
		final String asValues[] = request.getParameterValues(sParameterName);
		if (asValues != null) {
			return asValues;
		}
		final String sValue = SessionUtilities.getUserProperties(request.getSession()).getLocalProperty(sLocation, sParameterName, null);
		return sValue == null ? null : new String[] { sValue };
	}

	/** Stores the first value of the parameter, once verified, as the user property of that name at the location, if the request carries the parameter. */
	private static void storeParameterAsUserProperty(final HttpServletRequest request, final String sParameterName, final String sLocation) {
		final String asValues[] = request.getParameterValues(sParameterName);
		if (asValues != null) {
			final UserProperties userProperties = SessionUtilities.getUserProperties(request.getSession());
			userProperties.setLocalProperty(sLocation, sParameterName, asValues[0]);
		}
	}

}
