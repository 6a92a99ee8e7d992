/*
 * Integer constants for search: an issue object type code and three word-location codes, 1, 8 and
 * 64.
 */
package com.valdalor.webapp.ketura.constants;

public class Search {


    public static final Integer SEARCH_OBJECT_TYPE_ISSUE = 1;
    public static final Integer SEARCH_WORD_LOCATION_COMMENT = 1;
    public static final Integer SEARCH_WORD_LOCATION_DESCRIPTION = 8;
    public static final Integer SEARCH_WORD_LOCATION_SUMMARY = 64;

}
