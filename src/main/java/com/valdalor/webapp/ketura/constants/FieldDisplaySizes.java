package com.valdalor.webapp.ketura.constants;

import com.valdalor.appserver.http.request.ValueVerifier;

/**
 * Callers can read these limits by name through getFieldDisplaySize, so renaming a public field
 * breaks any caller still passing the old name.
 */
public class FieldDisplaySizes
{
    /** The extra long string is used for those fields that have a value larger than 255. */
    public static final int SIZE_EXTRA_LONG_STRING              = 4000;
    /**
     * 15 * 1024 * 1024 = 15,728,640.
     */
    public static final int SIZE_TEXT_STRING                    = 15 * 1024 * 1024; // 15MB

    public static final int SIZE_BOOLEAN                        = 1;
    /**
     * The example has 23 characters: 10 for the date, 1 space, 8 for the time and 4 for ".000".
     */
    public static final int SIZE_TIMESTAMP                      = 23; // example 1996-08-31 07:04:19.000
    public static final int SIZE_DATE                           = 19;
    public static final int SIZE_TIME                           = 8;  // example 07:04:19    
    public static final int SIZE_INTEGER                        = ValueVerifier.MAX_ALLOWED_LENGTH_OF_INTEGER;
    public static final int SIZE_TINY_STRING                    = 32;
    public static final int SIZE_SMALL_STRING                   = 64;
    public static final int SIZE_MEDIUM_STRING                  = 100;
    public static final int SIZE_LONG_STRING                    = 255;
    
    //
    // names can not exceed this many characters
    //
    public static final int SIZE_NAME_STRING                    = 64;
    //
    // abbreviations can not exceed this many characters
    //
    public static final int SIZE_ABBREVIATION_STRING            = 3;
    
    public static final int SIZE_TBL_EVENTS_COL_FIELD_NAME      = 128;
    public static final int SIZE_TBL_COMPONENTS_COL_NAME        = 128;
    public static final int SIZE_TBL_GLOBAL_PROPERTIES_COL_VALUE = 2048;
    
    public static final int SIZE_SINGLE_CHARACTER               = 1;
    /**
     * 10 * 1024 * 1024 = 10,485,760.
     */
    public static final int SIZE_FILE_ATTACHMENT                = 10 * 1024 * 1024; // 10MB
    public static final int SIZE_SCM_PATH_STRING                = 2048;
   
    /**
     * Looks up the value of the size constant with the given name by reflection.
     */
    public static int getFieldDisplaySize(String fieldName) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException
    {
        if (fieldName == null)
            throw new NullPointerException ("Field name argument must not be null.");
        // getField sees only public fields, and an unknown name throws NoSuchFieldException. For a
        // static field getInt ignores its object argument.
        return FieldDisplaySizes.class.getField(fieldName).getInt(FieldDisplaySizes.class);
    }
}
