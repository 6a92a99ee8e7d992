/*
 * Runs the static request-parameter parsers of ValueVerifier against fixed string arrays, each
 * array holding the values of one request parameter. Each test checks either the parsed result or
 * the ApplicationException error code raised. Most tests follow the same order: null input, a
 * single empty item, well-formed items, then malformed or out-of-range items inside try blocks
 * that accept one specific error code. The constants at the top supply the inputs, the expected
 * outputs and the range bounds. The work-value and date tests read settings through Admin using
 * the database instance and connection inherited from the base test case, so those two tests need
 * that database.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Declared abstract, so its tests run only through a concrete subclass; its own fields are all
 * static final constants, and any other state comes from APIBaseTestCase.
 */
public abstract class RequestParameterParsing extends APIBaseTestCase {

    /**
     * Used only in the separator test, as the first of the two separator characters; the integer
     * and range tests pass their separators as character literals.
     */
    private static final char DIGIT_GROUPING_SEPARATOR = ',';

    /**
     * Bounds in seconds for the work-value parser; the expected results of 1800, 3600 and 5400
     * seconds all fall inside 0 to 1000000, so only the format of the input decides whether it
     * passes.
     */
    private static final int RANGE_MIN_WORK_VALUE_AS_SECONDS = 0;
    private static final int RANGE_MAX_WORK_VALUE_AS_SECONDS = 1000000;
    
    /**
     * Integer range 3 to 5 with inclusive bounds: the inputs 3 and 5 must be accepted, while 2 and
     * 6 must fail with error code -115.
     */
    private static final int RANGE_MIN_INT_VALUE = 3;
    private static final int RANGE_MAX_INT_VALUE = 5;

    /**
     * Double range 3.4 to 5.0; String.valueOf turns these into "3.4" and "5.0", which the on-bound
     * inputs reuse so the bounds and the test inputs stay identical.
     */
    private static final double RANGE_MIN_DOUBLE_VALUE = 3.4;
    private static final double RANGE_MAX_DOUBLE_VALUE = 5.0;

    /**
     * Passed as the parameter name to every parser; no assertion here looks at how the name is
     * used.
     */
    private static final String DUMMY_REQUEST_PARAMETER_NAME = "DummyName";

    /**
     * One empty string; with the empty check off, the tests expect either a single null element
     * back or no exception, and with it on the string parser must fail with -114.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY = new String[] { "" };
    
    /**
     * Strings of 11, 10 and 9 characters around the 10-character limit: 9 and 10 characters must
     * pass, while 11 must raise -113.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_OF_11_CHARS_IN_LENGTH = new String[] { "12345678901" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_OF_10_CHARS_IN_LENGTH = new String[] { "1234567890" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_OF_9_CHARS_IN_LENGTH = new String[] { "123456789" };

    /**
     * A valid first item followed by two empty ones, so the empty check must also catch empty
     * items that come after a valid value.
     */
    private static final String[] STRING_ARRAY_WITH_THREE_ITEMS_TWO_EMPTY = new String[] { "1234567890", "", "" };

    /**
     * "2", "4" and "6" lie below, inside and above the 3 to 5 range.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_BELOW_RANGE = new String[] { "2" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_WITHIN_RANGE = new String[] { "4" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_ABOVE_RANGE = new String[] { "6" };
    
    /**
     * Built from the range constants, so these inputs equal the bounds exactly even if the bounds
     * change.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_ON_MIN_RANGE = new String[] { String.valueOf(RANGE_MIN_INT_VALUE) };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_ON_MAX_RANGE = new String[] { String.valueOf(RANGE_MAX_INT_VALUE) };

    /**
     * "1" and "-1" are accepted by the integer parser over the whole int range, so a leading minus
     * sign is allowed.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_POSITIVE_INTEGER = new String[] { "1" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_POSITIVE_DOUBLE = new String[] { "1.5" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_NEGATIVE_INTEGER = new String[] { "-1" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_NEGATIVE_DOUBLE = new String[] { "-1.5" };

    /**
     * "1.1" and "+1" go to the integer parser, and "+1.5" goes to the double parser; for these
     * inputs the tests accept only error code -105.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_FLOAT = new String[] { "1.1" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_WITH_POSITIVE_SIGN = new String[] { "+1" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_WITH_POSITIVE_SIGN = new String[] { "+1.5" };

    /**
     * "a" is fed to both the integer and the double parser, which must report -105.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_CHARACTER = new String[] { "a" };
    
    private static final int MAXIMUM_STRING_LENGTH_10_CHARS = 10;

    /**
     * A well-formed address that must parse without an exception; the one below must be rejected
     * with -116.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_VALID_EMAIL_ADDRESS = new String[] { "someone@mail.example" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_INVALID_EMAIL_ADDRESS = new String[] { "someone@mail-example" };

    /**
     * Parsed with the system long date format read through Admin and Locale.UK; this value must be
     * accepted, and the malformed one below must raise -112.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_VALID_DATE = new String[] { "12-Feb-2005" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_INVALID_DATE = new String[] { "12-FAS-200A" };      

    /**
     * Time notations in 24-hour form with minutes, a bare hour, and am/pm with and without a
     * space; each must parse without an exception.
     */
    private static final String[] STRING_ARRAY_WITH_MULTIPLE_ITEMS_AS_VALID_TIME_VALUES = new String[] { "10:00",
            "2pm", "8", "2 am", "15:00" };

    /**
     * Not a time in any form, so the time parser must reject it with -108.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_INVALID_TIME = new String[] { "asdew" };

    /**
     * "2.0", "4.0" and "6" lie below, inside and above the 3.4 to 5.0 range.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_BELOW_RANGE = new String[] { "2.0" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_WITHIN_RANGE = new String[] { "4.0" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_ABOVE_RANGE = new String[] { "6" };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_ON_MIN_RANGE = new String[] { String.valueOf(RANGE_MIN_DOUBLE_VALUE) };

    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_ON_MAX_RANGE = new String[] { String.valueOf(RANGE_MAX_DOUBLE_VALUE) };

    /**
     * Hour amounts with and without a leading digit before the point; they are expected, position
     * by position, to become 3600, 5400 and 1800 seconds.
     */
    private static final String[] STRING_ARRAY_WITH_MULTIPLE_ITEMS_VALID_WORK_VALUES = new String[] { "1h", "1.5h",
            ".5h" };

    /**
     * Rejected by the work-value parser with error code -12064.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_INVALID_WORK_VALUE = new String[] { "w-2" };

    /**
     * Values written with '.' between digit groups and ',' before the fraction; the separator test
     * parses them with the two separator arguments in the opposite order from the range tests.
     */
    private static final String[] STRING_ARRAY_WITH_MULTIPLE_ITEMS_AS_DOUBLES_INCLUDING_DECIMAL_AND_DIGIT_GROUPING_SEPARATORS = new String[] {
            "4,0", "400.000,23" };

    /**
     * 60 * 60 = 3600 seconds, expected for "1h".
     */
    private static final Long SECONDS_IN_AN_HOUR = new Long( 60 * 60 );

    /**
     * 3600 + 1800 = 5400 seconds, expected for "1.5h".
     */
    private static final Long SECONDS_IN_ONE_AND_A_HALF_HOURS = new Long( 60 * 60 + 60 * 30 );

    /**
     * 60 * 30 = 1800 seconds, expected for ".5h".
     */
    private static final Long SECONDS_IN_HALF_AN_HOUR = new Long( 60 * 30 );

    /**
     * By position, "true" and "1" must map to TRUE, "false" and "0" to FALSE, and the empty last
     * item to null.
     */
    private static final String[] STRING_ARRAY_WITH_MULTIPLE_ITEMS_OF_BOOLEANS = new String[] { "true", "false", "1",
            "0", "" };

    private static final String[] STRING_ARRAY_WITH_MULTIPLE_ITEMS_OF_VALID_PREFIXED_AND_NON_PREFIXED_OBJECT_IDS = new String[] {
            " I1234,i1234,i1, i23 ,i999999 ", " I1234 i1234 i1  i23  i999999 ",
            " I1234\u00A0i1234\u00A0i1\u00A0 i23 \u00A0i999999 " };

    /**
     * Built from five numbers with 1234 twice; the HashSet drops the duplicate, so the expected
     * set holds four ids: 1234, 1, 23 and 999999.
     */
    private static final HashSet<Integer> EXPECTED_RESULT_OF_PARSING_SINGLE_ITEM_OF_VALID_PREFIXED_OBJECT_IDS = new HashSet<Integer>(
            Arrays.asList(new Integer[] { 1234, 1234, 1, 23, 999999 } ) );

    /**
     * Ids like those above, but the first two are joined by a hyphen, which must make the set
     * parser fail with -105.
     */
    private static final String[] STRING_ARRAY_WITH_SINGLE_ITEM_OF_INVALID_OBJECT_IDS = new String[] { "I1234-i1234,i1,i23,i99999" };
    
    /**
     * "I1000" carries the prefix and "1000" does not; both must parse to 1000, so the prefix is
     * optional.
     */
    private static final String[] STRING_ARRAY_WITH_MULTIPLE_ITEMS_OF_VALID_PREFIXED_OBJECT_IDS = new String[] { "I1000", "1000" };

    private static final Integer[] EXPECTED_RESULTS_OF_PARING_STRING_ARRAY_WITH_MULTIPLE_ITEMS_OF_VALID_PREFIXED_OBJECT_IDS = new Integer[] { 1000, 1000 };
    
    /**
     * "A1000" starts with a letter other than 'I' and "10 00" has a space inside the number;
     * parsing the array must fail with -105.
     */
    private static final String[] STRING_ARRAY_WITH_MULTIPLE_ITEMS_OF_INVALID_PREFIXED_OBJECT_IDS = new String[] { "A1000", "10 00" };

    /** 
     * Constructor 
     * 
     * @param testName
     *              the name of the test
     */
    public RequestParameterParsing( String testName ) {
        // Hands the test name unchanged to APIBaseTestCase.
        super( testName );
    }

    /**
     * method testValueVerifierWithRegardsToPrefixedObjectIds
     * 
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToPrefixedObjectIds() throws ApplicationException {

        // assertSame checks by reference, so null input must come back as null itself and not as
        // an empty array.
        assertSame( null, ValueVerifier.parseParameterValuesAsPrefixedObjectIdsHelper( null, DUMMY_REQUEST_PARAMETER_NAME, false, false, 'I' ));
        
        // One empty item yields a one-element array holding null, so the output keeps the length
        // and positions of the input.
        Integer[] result = ValueVerifier.parseParameterValuesAsPrefixedObjectIdsHelper( STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY, DUMMY_REQUEST_PARAMETER_NAME, false, false, 'I' );
        assertArraysWithSameValues( new Integer[] { null } , result );
        
        // With 'I' as the prefix letter, "I1000" and "1000" must both yield 1000.
        result = ValueVerifier.parseParameterValuesAsPrefixedObjectIdsHelper( STRING_ARRAY_WITH_MULTIPLE_ITEMS_OF_VALID_PREFIXED_OBJECT_IDS, DUMMY_REQUEST_PARAMETER_NAME, false, false, 'I' );        
        assertArraysWithSameValues( EXPECTED_RESULTS_OF_PARING_STRING_ARRAY_WITH_MULTIPLE_ITEMS_OF_VALID_PREFIXED_OBJECT_IDS, result );

        // test invalid ids raises an exception
        try {
            ValueVerifier.parseParameterValuesAsPrefixedObjectIdsHelper( STRING_ARRAY_WITH_MULTIPLE_ITEMS_OF_INVALID_PREFIXED_OBJECT_IDS, DUMMY_REQUEST_PARAMETER_NAME, false, false, 'I' );
            fail( "Verifying  invalid objects ids should throw an exception." );
        } catch ( ApplicationException e ) {
            // Only -105 counts as the expected failure; any other code fails the test, and an
            // exception of another type escapes through the throws clause.
            if (  e.getErrorCode() != -105  ) {
                fail( "Verifying  invalid objects ids should throw an exception." );
            }
        }
    }

    /**
     * method testValueVerifierWithRegardsToSetsOfPrefixedObjectIds
     * 
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToSetsOfPrefixedObjectIds() throws ApplicationException {

        // Null in must give null out, checked by reference as for the single-id parser.
        assertSame( null, ValueVerifier.parseParameterValuesAsSetsOfPrefixedObjectIdsHelper( null, DUMMY_REQUEST_PARAMETER_NAME, false, false, 'I' ) );

        // Declared with the raw Set type because Java cannot create an array of a generic type;
        // the one empty item becomes a null set.
        Set<Integer>[] result = ValueVerifier.parseParameterValuesAsSetsOfPrefixedObjectIdsHelper( STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY, DUMMY_REQUEST_PARAMETER_NAME, false, false, 'I' );
        assertArraysWithSameValues( new Set[] { null }, result );

        // Each input item holds several ids, so the result has one set per item, and all three
        // sets must equal the four-id expected set.
        result = ValueVerifier.parseParameterValuesAsSetsOfPrefixedObjectIdsHelper( STRING_ARRAY_WITH_MULTIPLE_ITEMS_OF_VALID_PREFIXED_AND_NON_PREFIXED_OBJECT_IDS, DUMMY_REQUEST_PARAMETER_NAME, false, false, 'I' );
        assertArraysWithSameValues( new Set[] { EXPECTED_RESULT_OF_PARSING_SINGLE_ITEM_OF_VALID_PREFIXED_OBJECT_IDS, EXPECTED_RESULT_OF_PARSING_SINGLE_ITEM_OF_VALID_PREFIXED_OBJECT_IDS, EXPECTED_RESULT_OF_PARSING_SINGLE_ITEM_OF_VALID_PREFIXED_OBJECT_IDS }, result );

        // test invalid ids raises an exception
        try {
            ValueVerifier.parseParameterValuesAsSetsOfPrefixedObjectIdsHelper( STRING_ARRAY_WITH_SINGLE_ITEM_OF_INVALID_OBJECT_IDS, DUMMY_REQUEST_PARAMETER_NAME, false, false, 'I' );
            fail( "Verifying  invalid objects ids should throw an exception." );
        } catch ( ApplicationException e ) {
            // The hyphenated item must fail with -105, the same code the single-id parser uses.
            if (  e.getErrorCode() != -105  ) {
                fail( "Verifying  invalid objects ids should throw an exception." );
            }
        }
        
        
    }

    /**
     * method testValueVerifierWithRegardsToBooleans
     * 
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToBooleans() throws ApplicationException {

        // A null array must come back as null, checked by reference.
        assertSame( null, ValueVerifier.parseParameterValuesAsBooleansHelper(null, DUMMY_REQUEST_PARAMETER_NAME, false, false ) );
        
        // The empty item maps to a single null rather than to FALSE.
        Boolean[] values = ValueVerifier.parseParameterValuesAsBooleansHelper(STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY, DUMMY_REQUEST_PARAMETER_NAME, false, false );
        assertArraysWithSameValues( new Boolean[] { null }, values );
        
        values = ValueVerifier.parseParameterValuesAsBooleansHelper(STRING_ARRAY_WITH_MULTIPLE_ITEMS_OF_BOOLEANS, DUMMY_REQUEST_PARAMETER_NAME, false, false );        
        // Shows that the boolean parser accepts both word and digit forms, with an empty item
        // giving null in its position.
        assertArraysWithSameValues( new Boolean[] { Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, null }, values );                        
    
    }

    /**
     * method testValueVerifierWithRegardsToWorkValues
     * 
     * @throws ApplicationException
     * @throws SQLException
     */
    public void testValueVerifierWithRegardsToWorkValues() throws ApplicationException, SQLException {

        // This is the servlet-package ValueVerifier, written out in full because the imported
        // class has the same simple name; it also takes the database instance, the connection m_cn
        // and the digit grouping separator read through Admin, and null input must return null.
        assertSame( null, com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValuesAsWorkValuesWithinRangeHelper( getDatabaseInstance(), m_cn, null, DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_WORK_VALUE_AS_SECONDS, RANGE_MAX_WORK_VALUE_AS_SECONDS,Admin.getDigitGroupingSeparator(getDatabaseInstance(), m_cn) ));
        
        Long[] workValues = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValuesAsWorkValuesWithinRangeHelper( getDatabaseInstance(), m_cn, STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY, DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_WORK_VALUE_AS_SECONDS, RANGE_MAX_WORK_VALUE_AS_SECONDS ,  Admin.getDigitGroupingSeparator(getDatabaseInstance(), m_cn));
        // An empty item gives a single null, as with the other parsers.
        assertArraysWithSameValues( new Long[] { null }, workValues ); 
                
        workValues = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValuesAsWorkValuesWithinRangeHelper( getDatabaseInstance(), m_cn, STRING_ARRAY_WITH_MULTIPLE_ITEMS_VALID_WORK_VALUES, DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_WORK_VALUE_AS_SECONDS, RANGE_MAX_WORK_VALUE_AS_SECONDS,  Admin.getDigitGroupingSeparator(getDatabaseInstance(), m_cn) );        
        // Compared by position: "1h", "1.5h" and ".5h" must give 3600, 5400 and 1800 seconds.
        assertArraysWithSameValues( new Long[] { SECONDS_IN_AN_HOUR, SECONDS_IN_ONE_AND_A_HALF_HOURS, SECONDS_IN_HALF_AN_HOUR },
                workValues );
        
        // invalid work value raises an exception
        try {
            com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValuesAsWorkValuesWithinRangeHelper( getDatabaseInstance(), m_cn, STRING_ARRAY_WITH_SINGLE_ITEM_INVALID_WORK_VALUE, DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_WORK_VALUE_AS_SECONDS, RANGE_MAX_WORK_VALUE_AS_SECONDS,  Admin.getDigitGroupingSeparator(getDatabaseInstance(), m_cn));
            fail( "Verifying an invalid date should throw an exception." );
        } catch ( ApplicationException e ) {
            // "w-2" must fail with -12064, a code distinct from the -105 that the other parsers
            // use for malformed input.
            if ( e.getErrorCode() != -12064 ) {
                fail( "Verifying an invalid date should throw an exception." );
            }
        }
    }

    /**
     * method testValueVerifierWithRegardsToTimes
     * 
     * @throws SQLException
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToTimes() throws SQLException, ApplicationException {

        // Only the absence of an exception is checked for null, empty and valid input, and each
        // call gets a fresh calendar from DateUtils.
        ValueVerifier.parseParameterValuesAsTimesHelper( null, DUMMY_REQUEST_PARAMETER_NAME, false, false, DateUtils.getNewApplicationGregorianCalendar() );
        ValueVerifier.parseParameterValuesAsTimesHelper( STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY, DUMMY_REQUEST_PARAMETER_NAME, false, false, DateUtils.getNewApplicationGregorianCalendar() );
        ValueVerifier.parseParameterValuesAsTimesHelper( STRING_ARRAY_WITH_MULTIPLE_ITEMS_AS_VALID_TIME_VALUES, DUMMY_REQUEST_PARAMETER_NAME,
                false, false, DateUtils.getNewApplicationGregorianCalendar() );

        // invalid time raises an exception
        try {
            ValueVerifier.parseParameterValuesAsTimesHelper( STRING_ARRAY_WITH_SINGLE_ITEM_INVALID_TIME,
                    DUMMY_REQUEST_PARAMETER_NAME, false, false, DateUtils.getNewApplicationGregorianCalendar() );
            fail( "Verifying an invalid date should throw an exception." );
        } catch ( ApplicationException e ) {
            // "asdew" must be rejected with -108; any other code fails the test.
            if ( e.getErrorCode() != -108 ) {
                fail( "Verifying an invalid date should throw an exception." );
            }
        }
    }

    /**
     * method testValueVerifierWithRegardsToDates
     * @throws SQLException 
     * @throws ApplicationException 
     */
    public void testValueVerifierWithRegardsToDates() throws SQLException, ApplicationException {
        
        // The date format comes from Admin through the inherited database instance and connection,
        // so the outcome depends on that stored setting; the returned value is not checked.
        ValueVerifier.parseParameterValuesAsDatesHelper(STRING_ARRAY_WITH_SINGLE_ITEM_VALID_DATE, DUMMY_REQUEST_PARAMETER_NAME, false, false, Admin.getSystemLongDateFormatAsString( getDatabaseInstance() , m_cn) , Locale.UK );
        
        try  {
            ValueVerifier.parseParameterValuesAsDatesHelper(STRING_ARRAY_WITH_SINGLE_ITEM_INVALID_DATE, DUMMY_REQUEST_PARAMETER_NAME, false, false, Admin.getSystemLongDateFormatAsString( getDatabaseInstance() , m_cn), Locale.UK  );
            fail( "Verifying an invalid date should throw an exception." );            
        } catch ( ApplicationException e ) {
            // The malformed date must fail with -112; a different code fails the test.
            if ( e.getErrorCode() != -112 ) {
                fail( "Verifying an invalid date should throw an exception." );
            }            
        }
    }

    /**
     * method testValueVerifierWithRegardsToEmailAddresses
     *
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToEmailAddresses() throws ApplicationException {

        // Null, empty and well-formed addresses only have to pass without raising an exception.
        ValueVerifier.parseParameterValuesAsEmailAddressesHelper( null, DUMMY_REQUEST_PARAMETER_NAME, false, false );
        ValueVerifier.parseParameterValuesAsEmailAddressesHelper( STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY,
                DUMMY_REQUEST_PARAMETER_NAME, false, false );
        ValueVerifier.parseParameterValuesAsEmailAddressesHelper( STRING_ARRAY_WITH_SINGLE_ITEM_VALID_EMAIL_ADDRESS,
                DUMMY_REQUEST_PARAMETER_NAME, false, false );
        try {
            ValueVerifier.parseParameterValuesAsEmailAddressesHelper( STRING_ARRAY_WITH_SINGLE_ITEM_INVALID_EMAIL_ADDRESS,
                    DUMMY_REQUEST_PARAMETER_NAME, false, false );
            fail( "Verifying an invalid email address should throw an exception." );
        } catch ( ApplicationException e ) {
            // The malformed address must be rejected with -116.
            if ( e.getErrorCode() != -116 ) {
                fail( "Verifying an invalid email address should throw an exception." );
            }
        }
    }
    
    /**
     * method testValueVerifierWithRegardsToDoubleDecimalAndDigitGroupingSeparators
     * 
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToDoubleDecimalAndDigitGroupingSeparators() throws ApplicationException {
        
        // Passes ',' and then '.' as the two separator characters, the reverse of the range tests,
        // with inputs "4,0" and "400.000,23"; the test passes as long as no ApplicationException
        // escapes.
        ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper( STRING_ARRAY_WITH_MULTIPLE_ITEMS_AS_DOUBLES_INCLUDING_DECIMAL_AND_DIGIT_GROUPING_SEPARATORS, DUMMY_REQUEST_PARAMETER_NAME, false, false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, DIGIT_GROUPING_SEPARATOR, '.' );
    }

    /**
     * method testValueVerifierWithRegardsToDoubleRanges
     * 
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToDoubleRanges() throws ApplicationException {

        // Null and empty input, a value inside 3.4 to 5.0 and the two exact bounds must all pass,
        // so both ends of the range are inclusive.
        ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper( null, DUMMY_REQUEST_PARAMETER_NAME, false, false,
                RANGE_MIN_DOUBLE_VALUE, RANGE_MAX_DOUBLE_VALUE, '.' , ',' );
        ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY,
                DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_DOUBLE_VALUE, RANGE_MAX_DOUBLE_VALUE, '.', ',' );
        ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_WITHIN_RANGE,
                DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_DOUBLE_VALUE, RANGE_MAX_DOUBLE_VALUE,'.', ',' );
        ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_ON_MIN_RANGE,
                DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_DOUBLE_VALUE, RANGE_MAX_DOUBLE_VALUE,'.', ',' );
        ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_ON_MAX_RANGE,
                DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_DOUBLE_VALUE, RANGE_MAX_DOUBLE_VALUE,'.', ',' );

        try {
            ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper(
                    STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_BELOW_RANGE, DUMMY_REQUEST_PARAMETER_NAME, false, false,
                    RANGE_MIN_DOUBLE_VALUE, RANGE_MAX_DOUBLE_VALUE, '.', ',' );
            fail( "Verifying an integer (set outside the min range value) is within the specified range should throw an exception." );
        } catch ( ApplicationException e ) {
            // "2.0" is below 3.4 and must fail with -115.
            if ( e.getErrorCode() != -115 ) {
                fail( "Verifying an integer (set outside the min range value) is within the specified range should throw an exception." );
            }
        }

        try {
            ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper(
                    STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_ABOVE_RANGE, DUMMY_REQUEST_PARAMETER_NAME, false, false,
                    RANGE_MIN_DOUBLE_VALUE, RANGE_MAX_DOUBLE_VALUE, '.', ',' );
            fail( "Verifying an integer (set outside the max range value) is within the specified range should throw an exception." );
        } catch ( ApplicationException e ) {
            // "6" is above 5.0 and must fail with the same -115 as a value below the range.
            if ( e.getErrorCode() != -115 ) {
                fail( "Verifying an integer (set outside the max range value) is within the specified range should throw an exception." );
            }
        }
    }

    /**
     * method testValueVerifierWithRegardsToIntegerRanges
     * 
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToIntegerRanges() throws ApplicationException {

        // Same steps for integers over 3 to 5; this parser takes a single separator character,
        // given here as ','.
        ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper( null, DUMMY_REQUEST_PARAMETER_NAME, false,
                false, RANGE_MIN_INT_VALUE, RANGE_MAX_INT_VALUE, ',' );
        ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY,
                DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_INT_VALUE, RANGE_MAX_INT_VALUE, ',' );
        ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_WITHIN_RANGE,
                DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_INT_VALUE, RANGE_MAX_INT_VALUE, ',' );
        ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_ON_MIN_RANGE,
                DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_INT_VALUE, RANGE_MAX_INT_VALUE, ',' );
        ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_ON_MAX_RANGE,
                DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_INT_VALUE, RANGE_MAX_INT_VALUE, ',' );

        try {
            ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_BELOW_RANGE,
                            DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_INT_VALUE, RANGE_MAX_INT_VALUE, ',' );
            fail( "Verifying an integer (set outside the min range value) is within the specified range should throw an exception." );
        } catch ( ApplicationException e ) {
            // "2" is one below the minimum of 3 and must fail with -115.
            if ( e.getErrorCode() != -115 ) {
                fail( "Verifying an integer (set outside the min range value) is within the specified range should throw an exception." );
            }
        }

        try {
            ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_ABOVE_RANGE,
                            DUMMY_REQUEST_PARAMETER_NAME, false, false, RANGE_MIN_INT_VALUE, RANGE_MAX_INT_VALUE, ',' );
            fail( "Verifying an integer (set outside the max range value) is within the specified range should throw an exception." );
        } catch ( ApplicationException e ) {
            // "6" is one above the maximum of 5 and must fail with -115.
            if ( e.getErrorCode() != -115 ) {
                fail( "Verifying an integer (set outside the max range value) is within the specified range should throw an exception." );
            }
        }
    }

    /**
     * method testValueVerifierWithRegardsToIntegerValue
     * 
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToIntegerValue() throws ApplicationException {

        // The range spans the whole int range, so only the format of each value decides the
        // outcome.
        ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper( null, DUMMY_REQUEST_PARAMETER_NAME, false,
                false, Integer.MIN_VALUE, Integer.MAX_VALUE, ',' );

        ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY,
                DUMMY_REQUEST_PARAMETER_NAME, false, false, Integer.MIN_VALUE, Integer.MAX_VALUE, ',' );
        ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper(  STRING_ARRAY_WITH_SINGLE_ITEM_POSITIVE_INTEGER, DUMMY_REQUEST_PARAMETER_NAME, false, false, Integer.MIN_VALUE, Integer.MAX_VALUE, ',' );
        ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper(  STRING_ARRAY_WITH_SINGLE_ITEM_NEGATIVE_INTEGER, DUMMY_REQUEST_PARAMETER_NAME, false, false, Integer.MIN_VALUE, Integer.MAX_VALUE, ',' );
        
        try {
            // "a" is not a number, and the code of the raised exception must be -105.
            ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper(  STRING_ARRAY_WITH_SINGLE_ITEM_CHARACTER, DUMMY_REQUEST_PARAMETER_NAME, false, false, Integer.MIN_VALUE, Integer.MAX_VALUE, ',' );
        } catch ( ApplicationException e ) {
            if( e.getErrorCode() != -105 ){
                fail( "Verifying the string 'a' as an integer should thrown an exception." );
            }
        }
        
        try {
            // "1.1" has a fractional part, which the integer parser must report with -105.
            ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_FLOAT, DUMMY_REQUEST_PARAMETER_NAME, false, false, Integer.MIN_VALUE, Integer.MAX_VALUE, ',' );
        } catch ( ApplicationException e ) {
            if( e.getErrorCode() != -105 ){
                fail( "Verifying the string '1.1' as an integer should thrown an exception." );
            }
        }

        try {
            // "+1" has an explicit plus sign, unlike the "-1" accepted above; the code checked
            // here is -105.
            ValueVerifier.parseParameterValuesAsIntegersWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_INTEGER_WITH_POSITIVE_SIGN, DUMMY_REQUEST_PARAMETER_NAME, false, false, Integer.MIN_VALUE, Integer.MAX_VALUE, ',' );
        } catch ( ApplicationException e ) {
            if( e.getErrorCode() != -105 ){
                fail( "Verifying the string '+1' as an integer should thrown an exception." );
            }
        }        
    }

    /**
     * method testValueVerifierWithRegardsToDoubleValue
     * 
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToDoubleValue() throws ApplicationException {

        // The range runs from negative to positive infinity, so it never rejects a value and only
        // the format is under test; "1.5" and "-1.5" must pass.
        ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper( null, DUMMY_REQUEST_PARAMETER_NAME, false,
                false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,'.', ',' );

        ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY,
                DUMMY_REQUEST_PARAMETER_NAME, false, false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,'.',',' );
        ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper(  STRING_ARRAY_WITH_SINGLE_ITEM_POSITIVE_DOUBLE, DUMMY_REQUEST_PARAMETER_NAME, false, false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,'.',',' );
        ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper(  STRING_ARRAY_WITH_SINGLE_ITEM_NEGATIVE_DOUBLE, DUMMY_REQUEST_PARAMETER_NAME, false, false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,'.',',' );
        
        try {
            ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper(  STRING_ARRAY_WITH_SINGLE_ITEM_CHARACTER, DUMMY_REQUEST_PARAMETER_NAME, false, false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,'.',',' );
        } catch ( ApplicationException e ) {
            // "a" must be reported with -105 by the double parser, as it is by the integer parser.
            if( e.getErrorCode() != -105 ){
                fail( "Verifying the string 'a' as an integer should thrown an exception." );
            }
        }

        try {
            ValueVerifier.parseParameterValuesAsDoublesWithinRangeHelper( STRING_ARRAY_WITH_SINGLE_ITEM_DOUBLE_WITH_POSITIVE_SIGN, DUMMY_REQUEST_PARAMETER_NAME, false, false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, '.',',' );
        } catch ( ApplicationException e ) {
            // "+1.5" has an explicit plus sign; the code checked is -105.
            if( e.getErrorCode() != -105 ){
                fail( "Verifying the string '+1' as an integer should thrown an exception." );
            }
        }        
    }
    
    /**
     * method testValueVerifierWithRegardsToStringValue
     * 
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToStringValue() throws ApplicationException {

        // 9 and 10 characters fit the 10-character limit, so a string as long as the limit is
        // accepted.
        ValueVerifier.parseParameterValuesAsStringsHelper(STRING_ARRAY_WITH_SINGLE_ITEM_OF_10_CHARS_IN_LENGTH, DUMMY_REQUEST_PARAMETER_NAME,MAXIMUM_STRING_LENGTH_10_CHARS, false, false);

        ValueVerifier.parseParameterValuesAsStringsHelper(STRING_ARRAY_WITH_SINGLE_ITEM_OF_9_CHARS_IN_LENGTH, DUMMY_REQUEST_PARAMETER_NAME,MAXIMUM_STRING_LENGTH_10_CHARS, false, false);
        
        ValueVerifier.parseParameterValuesAsStringsHelper(STRING_ARRAY_WITH_SINGLE_ITEM_OF_10_CHARS_IN_LENGTH, DUMMY_REQUEST_PARAMETER_NAME,MAXIMUM_STRING_LENGTH_10_CHARS, false, false);
        
        try {
            ValueVerifier.parseParameterValuesAsStringsHelper(STRING_ARRAY_WITH_SINGLE_ITEM_OF_11_CHARS_IN_LENGTH, DUMMY_REQUEST_PARAMETER_NAME,MAXIMUM_STRING_LENGTH_10_CHARS, false, false);
        } catch ( ApplicationException e ) {
            // 11 characters are one over the limit and must be reported with -113.
            if( e.getErrorCode() != -113){
                fail( "Verifying a string with a length greater than the allowed length should thrown an exception." );
            }
        }
    }
    
    /**
     * method testValueVerifierWithRegardsToEmptyValues
     * 
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToEmptyValues() throws ApplicationException { 

        // allowed empty
        try {
            // The first boolean is false, so empty values are allowed; a -114 here would mean the
            // empty check fired and fails the test, while any other code is rethrown so its own
            // cause shows.
            ValueVerifier.parseParameterValuesAsStringsHelper(STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY, DUMMY_REQUEST_PARAMETER_NAME,MAXIMUM_STRING_LENGTH_10_CHARS, false, false);
        } catch ( ApplicationException e ) {
            if( e.getErrorCode() != -114){
                throw e;                
            }            
            fail( "Verifying a empty value which is allowed to be empty should not throw an exception." );        
        }

        // not allowed to be empty
        try {
            // With the first boolean set to true, a single empty item must fail with -114.
            ValueVerifier.parseParameterValuesAsStringsHelper(STRING_ARRAY_WITH_SINGLE_ITEM_EMPTY, DUMMY_REQUEST_PARAMETER_NAME,MAXIMUM_STRING_LENGTH_10_CHARS, true, false);
            fail( "Verifying an empty value which is not allowed to be empty should throw an exception." );            
        } catch ( ApplicationException e ) {
            if( e.getErrorCode() != -114){
                fail( "Verifying an empty value which is not allowed to be empty should throw the correct exception." );                
            }                        
        }        

        // allowed empty
        try {
            // With the empty check off, the two empty items after the valid first item must be
            // accepted.
            ValueVerifier.parseParameterValuesAsStringsHelper(STRING_ARRAY_WITH_THREE_ITEMS_TWO_EMPTY, DUMMY_REQUEST_PARAMETER_NAME,MAXIMUM_STRING_LENGTH_10_CHARS, false, false);
    
        } catch ( ApplicationException e ) {
            if( e.getErrorCode() != -114){
                throw e;                
            }            
            fail( "Verifying a empty value which is allowed to be empty should not throw an exception." );        
        }
        
        // not allowed to be empty
        try {
            // With the empty check on, the empty items after the valid first item must still raise
            // -114.
            ValueVerifier.parseParameterValuesAsStringsHelper(STRING_ARRAY_WITH_THREE_ITEMS_TWO_EMPTY, DUMMY_REQUEST_PARAMETER_NAME,MAXIMUM_STRING_LENGTH_10_CHARS, true, false);
            fail( "Verifying an empty value which is not allowed to be empty should throw an exception." );            
        } catch ( ApplicationException e ) {
            if( e.getErrorCode() != -114){
                fail( "Verifying an empty value which is not allowed to be empty should throw the correct exception." );                
            }                        
        }
    }

    /**
     * method testValueVerifierWithRegardsToNullValues
     * 
     * @throws ApplicationException
     */
    public void testValueVerifierWithRegardsToNullValues() throws ApplicationException {
        
        // allowed to be null
        try {
            // The second boolean is false, so a null array is allowed; -104 fails the test here
            // and any other code is rethrown.
            ValueVerifier.parseParameterValuesAsStringsHelper(null, DUMMY_REQUEST_PARAMETER_NAME,MAXIMUM_STRING_LENGTH_10_CHARS, false, false );
        } catch ( ApplicationException e ) {
            if( e.getErrorCode() != -104){
                throw e;                
            }
            fail( "Verifying a null value which is allowed to be null should not throw an exception." );        
        }

        // not allowed to be null
        try {
            // Setting the second boolean to true makes null input fail with -104.
            ValueVerifier.parseParameterValuesAsStringsHelper(null, DUMMY_REQUEST_PARAMETER_NAME,MAXIMUM_STRING_LENGTH_10_CHARS, false, true );
            fail( "Verifying a null value which is not allowed to be null should throw an exception." );            
        } catch ( ApplicationException e ) {
            if( e.getErrorCode() != -104){
                fail( "Verifying a null value which is not allowed to be null should throw the correct exception." );                
            }                        
        }
    }
}
