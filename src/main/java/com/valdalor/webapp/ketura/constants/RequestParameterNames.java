package com.valdalor.webapp.ketura.constants;

/**
 * This class contains request parameter name constant values.
 */
public class RequestParameterNames {

    /**
     * Original prefix.
     */
    public static final String ORIGINAL_PREFIX = "ktOrig";

    /**
     * Show last Page ID
     */
    public static final String SHOW_LAST_PAGE = "npShowLastPage";

    /**
     * Date Range Control from date.
     */
    public static final String DATE_RANGE_CONTROL_FROM = "ktFilterFromDate";

    /**
     * Date Range Control to date.
     */
    public static final String DATE_RANGE_CONTROL_TO = "ktFilterToDate";

    /**
     * Date Range Control Range Type.
     */
    public static final String DATE_RANGE_CONTROL_RANGE_TYPE = "ktFilterDuration";

    /**
     * Date Range Control Show button id.
     */
    public static final String DATE_RANGE_CONTROL_SHOW = "ktButtonShow";

    /**
     * When the entry start date time is not displayed because it is outside of the period range.
     */
    public static final String ENTRY_START_DATE_TIME_OUTSIDE_FILTER_PERIOD_RANGE = "npOutsidePeriodRange";
}
