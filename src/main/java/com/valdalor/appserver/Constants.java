package com.valdalor.appserver;

/**
 * This class serves as a repository for constants common to the application.
 * There are some constants that are used extensively throughout the application
 * and this class will gather them together in one central location.
 * 
 */
public class Constants
{
	/**
	 * Limit for NVARCHAR string lengths. USER_PROPERTIES_MAX_VALUE_LENGTH repeats the literal 4000
	 * instead of referring to this constant, so changing one does not change the other.
	 */
	public static final int MAX_NVARCHAR_LENGTH = 4000;
	/**
	 * This stays below Integer.MAX_VALUE (2^31 - 1), so it fits an int without overflow.
	 */
	public static final int MAX_NTEXT_LENGTH = 1073741823; // 2^30 - 1
	
	// Maximum number of rows to return in a paged result set.
	public static final int MAX_RESULTSET_ROWS = 1500;

	// The index of the first row for a result set.
	public static final int MIN_RESULSET_ROW = 1;

	// The default number of rows to include in a paged result set.
	public static final int DEFAULT_RESULTSET_ROWS = 15;

	// This lists the name of the <init-param> for the KT directive servlet that
	// specifies the error XSLT file that should be used to generate a well
	// formatted HTML error page.
	public static final String SERVLET_INIT_PARAM_ERROR_PAGE_FILE = "KtErrorPageFile";

	// The name of the <init-param> for the KT servlet that specifies the
	// default XSLT file used when serving XML data.
	public static final String SERVLET_INIT_PARAM_DEFAULT_XSLT_FILE = "KtDefaultXsltFile";
	/**
	 * Separator between an XSLT file name and a locale, as the name states. It is a literal
	 * string, not a regular expression.
	 */
	public static final String SERVLET_INIT_PARAM_XSLT_FILE_LOCALE_SEPARATOR = "-";

	/**
	 * The name of the servlet parameter that indicates whether the KT servlet
	 * should always serve XML that contains no XSLT directives.
	 */
	public static final String SERVLET_INIT_PARAM_ALWAYS_SERVE_XML = "AlwaysServeXML";

	/**
	 * A switch that indicates to the servlet if it should cache a compiled XSLT
	 * stylesheet or to rebuild the compiled Xslt stylesheet for every incoming
	 * request.
	 * 
	 * @see Constants#SERVLET_INIT_PARAM_ALWAYS_SERVE_XML
	 */
	public static final String CONTEXT_PARAM_CACHE_XSLT = "CacheXSLT";

	/**
	 * A switch that indicates to the servlet if it should cache the XML that
	 * it generates.
	 */
	public static final String CONTEXT_PARAM_CACHE_XML = "CacheXML";

	/**
	 * The maximum lengths of the location, name and value of a user property.
	 */
	public static final int USER_PROPERTIES_MAX_LOCATION_LENGTH = 255;
	/**
	 * Location and name share the 255 limit, but each is a separate constant and can be changed
	 * alone.
	 */
	public static final int USER_PROPERTIES_MAX_NAME_LENGTH = 255;
	/**
	 * Same value as MAX_NVARCHAR_LENGTH but written separately; keep the two in step if the column
	 * limit changes.
	 */
	public static final int USER_PROPERTIES_MAX_VALUE_LENGTH = 4000;

	/**
	 * This is the prefix common to all URI request parameters used by the
	 * application to select a record for further processing; the suffix of
	 * the parameter name is the OID of the record, for example,
	 * "ktSel2364567=on".
	 */
	public static final String REQUEST_PARAMETER_NAME_SELECTION_PREFIX = "ktSel";
	
	/**
	 * This is the prefix common to all URI parameters used by the application
	 * to sort the records that are returned. The rest of the parameter name
	 * identifies the sort key and order, for example, "ktSortI_OIDDesc=on",
	 * where <code>I_OID</code> identifies the column to be sorted and
	 * <code>Desc</code> identifies the order.
	 */
	public static final String REQUEST_PARAMETER_NAME_SORT_PREFIX = "ktSort";
	
	/**
	 * This is the prefix common to all URI parameters used by the application
	 * to filter a set of persistent records. The name of the parameter taken
	 * in concert with its value suggests the column to filter and the filter
	 * operation to use, for example, "ktFilterLkDescription=Description",
	 * where <code>Lk</code> is the operation to use in the filtering.
	 */
	public static final String REQUEST_PARAMETER_NAME_FILTER_PREFIX = "ktFilter";
	
	/**
	 * This is the prefix common to all URI parameters used by the application
	 * to indicate the records that should be included in a set of paged
	 * records.
	 */
	public static final String REQUEST_PARAMETER_NAME_NP_PREFIX = "np";
	
	/**
	 * The element attribute name from the XML schema that indicates to the
	 * application that the {@link Constants#REQUEST_PARAMETER_NAME_SORT_PREFIX 
	 * sort} or {@link Constants#REQUEST_PARAMETER_NAME_FILTER_PREFIX filter}
	 * parameters should be used to provide a default ordering or filtering of
	 * the records retrieved.
	 */
	public static final String KT_XML_ELEMENT_ATTRIBUTE_DEFAULT_SORT = "defaultSort";

	/**
	 * The pattern that defines a string representation of the JDBC timestamp.
	 */
	public static final String SIMPLE_DATE_FORMAT_PATTERN_FOR_TIMESTAMP = "yyyy-MM-dd HH:mm:ss.SSS";
	
	/**
	 * The pattern that defines a string representation of the ISO 8601 compliant
	 * timestamp as required by the RFC 3339 standard. An example of a date that
	 * will be used to produce same is, 2006-02-20T15:23:12Z.
	 */
	public static final String RFC_3339_FORMAT_PATTERN_FOR_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Array of all of the filter HTTP parameter prefixes.
	 */
	public static final String[] FILTER_PREFIXES =
	{ REQUEST_PARAMETER_NAME_FILTER_PREFIX, REQUEST_PARAMETER_NAME_NP_PREFIX };

	/**
	 * If a HTTP request parameter is to be rejected and returned to the user
	 * interface for further operation then it will be returned in the response
	 * with a name that is prefixed with this constant.
	 */
	public static final String ORIGINAL_REQUEST_PARAMETER_NAME_PREFIX = "ktOrig";
	
	// Attributes
	public static final String SET_OF_LANGUAGE_CODES_SUPPORTED_BY_WEB_APPLICATION_ATTRIBUTE_NAME =
		"SetOfLanguageCodesSupportedByWebApplication";
	
}
