/*
 * Collects the string names of application-wide settings as constants, so all code that uses a
 * setting spells its name the same way. Three constants among them hold default values instead of
 * names.
 */
package com.valdalor.webapp.ketura.constants;

public class GlobalPropertyNames
{
    /**
     * The quoted string, not the constant's name, is the setting's name, and the two can differ.
     * DATABASE_DAYS_OF_BACKUPS_TO_KEEP maps to "DaysOfDatabaseBackupsToKeep", so search by the
     * string when tracing a setting.
     */
    public static final String DATABASE_BACKUP_TIME               = "DatabaseBackupTime";
    public static final String DATABASE_SHOULD_BACKUP             = "DatabaseShouldBackup";
    public static final String DATABASE_DAYS_OF_BACKUPS_TO_KEEP   = "DaysOfDatabaseBackupsToKeep";
    public static final String DATABASE_BACKUP_LOCATION           = "DatabaseBackupLocation";
    public static final String DATABASE_SCHEMA_VERSION            = "DatabaseSchemaVersion";    
    public static final String WORK_EFFORT_DISPLAY_UNITS          = "WorkEffortDisplayUnits";
    
    public static final String MINUTE_ABBREVIATION                = "MinuteAbbreviation";
    public static final String MONTH_ABBREVIATION                 = "MonthAbbreviation";
    public static final String DAY_ABBREVIATION                   = "DayAbbreviation";
    public static final String WEEK_ABBREVIATION                  = "WeekAbbreviation";
    public static final String HOUR_ABBREVIATION                  = "HourAbbreviation";
    
    public static final String HOURS_PER_DAY                      = "HoursPerDay";
    public static final String DAYS_PER_MONTH                     = "DaysPerMonth";
    public static final String HOURS_PER_WEEK                     = "HoursPerWeek";
    
    /**
     * These three are values, not names: the defaults for HOURS_PER_WEEK, HOURS_PER_DAY and
     * DAYS_PER_MONTH. At 40 hours a week and 8 a day, a week has 5 working days, and 20 days a
     * month makes four such weeks.
     */
    public static final String DEFAULT_HOURS_PER_WEEK             = "40";
    public static final String DEFAULT_HOURS_PER_DAY              = "8";
    public static final String DEFAULT_DAYS_PER_MONTH             = "20";
    
    /**
     * This holds the same string as MINIMUM_DICT_WORD_LENGTH below, so both constants name one
     * setting. Changing only one of the two strings would split it into two separate settings.
     */
    public static final String MINIMUM_DICTIONARY_WORD_LENGTH     = "MinimumDictWordLength";
    
    public static final String REGIONAL_SETTING_DIGIT_GROUPING_SEPARATOR  = "DigitGroupingSeparator";
    
    public static final String DATABASE_CREATION_TIME_IN_MILLISECONDS     = "DatabaseCreationTimeInMilliseconds";
    
    
    public static final String EMAILER_EVENT_LISTENER_IMPL_SMTP_SERVER    = "EmailerEventListenerImplSmtpServer";
    
    
    public static final String CURRENCY                                   = "Currency";
    public static final String CURRENCY_POSITION                          = "CurrencyPosition";
    public static final String CURRENCY_ACCURACY                          = "CurrencyAccuracy";
    public static final String DECIMAL_SEPARATOR                          = "DecimalSeparator";
    
    public static final String TIME_FORMAT                                = "TimeFormat";
    public static final String DATE_FORMAT_SEPARATOR                      = "DateFormatSeparator";
    public static final String SHORT_DATE_FORMAT                          = "ShortDateFormat";
    public static final String LONG_DATE_FORMAT                           = "LongDateFormat";
    
    public static final String MINIMUM_DICT_WORD_LENGTH                   = "MinimumDictWordLength";
    
    public static final String APPLICATION_TITLE                          = "ApplicationTitle";
    
    public static final String DEFAULT_TABLE_PAGE_SIZE                    = "DefaultTablePageSize";
    
    /**
     * The constant says NEW_TOPIC, but the string leaves out "New". Code that uses this setting
     * gets the string.
     */
    public static final String AUTOMATICALLY_CREATE_NEW_TOPIC_FOR_NEW_PROJECTS = "AutomaticallyCreateTopicForNewProjects";
}
