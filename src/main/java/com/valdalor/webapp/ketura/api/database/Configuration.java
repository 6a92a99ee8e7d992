package com.valdalor.webapp.ketura.api.database;

import com.valdalor.application.ApplicationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * <p>
 * This class is primarily responsible for maintaining the setting contained in
 * the Database.properties file.
 * </p>
 * <p>
 * The setting held in this property file identifies which database (the
 * example database or the normal database) to use.
 * </p>
 */
public class Configuration
{
    /** Is the actual properties map to the key and value pairs. */
    private Properties mproperties;
    /** The single shared instance of this class. */
    private static final Configuration DATABASE_CONFIGURATION = new Configuration();
    /** Is the name of the property entry for the type of database in use. */
    private static final String CURRENT_DATABASE_PROPERTY_NAME = "CurrentDatabase";
    /**
     * Is the value of the key-value pair in the properties entry; it represents
     * the example database being in use.
     *
     * @see #CURRENT_DATABASE_PROPERTY_NAME
     * @see #setCurrentDatabase(ServletContext, String)
     */
    public static final String CURRENT_DATABASE_PROPERTY_VALUE_FOR_EXAMPLE = "Example";
    /**
     * Is the value of the key-value pair in the properties entry; it represents
     * the normal database being in use.
     *
     * @see #CURRENT_DATABASE_PROPERTY_NAME
     * @see #setCurrentDatabase(ServletContext, String)
     */
    public static final String CURRENT_DATABASE_PROPERTY_VALUE_FOR_NORMAL = "Normal";
    /** This is the name of the configuration file itself. */
    private static final String PROPERTY_FILE_NAME = "Database.properties";
    /**
     * Is the fixed absolute path of the configuration file used on Mac OS X
     * when the RelativePathAdjusterFragment init parameter is "/.".
     */
    private static final String PROPERTY_FILE_ABSOLUTE_PATH_FOR_MAX_OS_X = "/Library/Valdalor/Ketura/Databases/Database.properties";
    /**
     * Is the path fragment, appended to the adjusted context path, that points
     * to the properties file.
     */
    private static final String PROPERTY_FILE_PATH_FRAGMENT = File.separator
            + "Database" + File.separator + PROPERTY_FILE_NAME;

    /**
     * Initializes the properties member in preparation of it being otherwise
     * manipulated.
     *
     * @see #getConfiguration()
     * @see #load(String)
     */
    private Configuration()
    {
        // The properties start empty. Until load or setCurrentDatabase sets CurrentDatabase,
        // getCurrentDatabase returns null and isNormalDatabaseCurrent cannot be called.
        this.mproperties = new Properties();
    }

    /**
     * Returns the absolute path to the Database.properties file.
     *
     * @param context
     *            Is the ServletContext of the web application, whose real path
     *            and RelativePathAdjusterFragment init parameter are used to
     *            build the path.
     * @see #PROPERTY_FILE_ABSOLUTE_PATH_FOR_MAX_OS_X
     * @see #PROPERTY_FILE_PATH_FRAGMENT
     */
    private String getAbsolutePathToPropertyFile(ServletContext context)
    {
        if (com.valdalor.webapp.ketura.api.Utils.isRunningMacOSX())
        {
            // The init parameter must be set on Mac OS X, because equals is called on it directly.
            if(context.getInitParameter("RelativePathAdjusterFragment").equals("/."))
            {
                /* The "/." fragment selects the fixed Mac OS X path. */
                return PROPERTY_FILE_ABSOLUTE_PATH_FOR_MAX_OS_X;
            }
        }
        // The fragment is appended directly after "..", so it must begin with a separator.
        // With real path R and fragment "/data", the result is
        // R/../../data/Database/Database.properties, two levels above the web application
        // directory.
        return context.getRealPath("")
                + File.separatorChar + ".."
                + File.separatorChar + ".."
                + context.getInitParameter("RelativePathAdjusterFragment")
                + PROPERTY_FILE_PATH_FRAGMENT;
    }

    /**
     * Loads the properties from the property file located through the given
     * servlet context. This should be called before the other methods of this
     * class are used.
     *
     * @see #load(String)
     * @see #getConfiguration()
     */
    public void load(ServletContext context) throws ApplicationException
    {
        load(getAbsolutePathToPropertyFile(context));
    }

    /**
     * Loads the properties from the given property file. If the file does not
     * exist, it is created with the example database selected.
     *
     * @see #load(ServletContext)
     * @see #getConfiguration()
     */
    public void load(String absolutePathToPropertyFile)
            throws ApplicationException
    {
        File extraneousFile;
        FileInputStream fs;

        try
        {
            extraneousFile = new File(absolutePathToPropertyFile);
            // Only FileNotFoundException leads to creating the file; a failure while reading an
            // existing file raises ApplicationException below.
            fs = new FileInputStream(extraneousFile);
        }
        catch (FileNotFoundException e)
        {
            /* No property file yet: create one that selects the example database. */
            this.setCurrentDatabase(absolutePathToPropertyFile,
                    CURRENT_DATABASE_PROPERTY_VALUE_FOR_EXAMPLE);
            // The created file selects Example, and that value is now also in memory; the return
            // skips reading back the file just written.
            return;
        }
        try
        {
            try
            {
                // Properties.load adds to the entries already in memory without clearing them, so
                // a later load keeps keys that are absent from the file.
                this.mproperties.load(fs);
            }
            catch (IOException e)
            {
                throw new ApplicationException(-1, e);
            }
        }
        finally
        {
            try
            {
                // The stream is closed whether or not load succeeded.
                fs.close();
            }
            catch (IOException e)
            {
                throw new ApplicationException(-1, e);
            }
        }
    }

    /**
     * Writes the properties held in memory to the given property file.
     *
     * @see #load(String)
     * @see #getConfiguration()
     * @see #setCurrentDatabase(String, String)
     */
    public void store(String absolutePathToPropertyFile)
            throws ApplicationException
    {
        FileOutputStream fs;

        try
        {
            // FileOutputStream truncates an existing file, so its previous contents are gone even
            // if the write below fails.
            fs = new FileOutputStream(absolutePathToPropertyFile);
        }
        catch (FileNotFoundException e)
        {
            throw new ApplicationException(-1,
                    "Unable to open property file for writing:"
                            + absolutePathToPropertyFile);
        }
        try
        {
            try
            {
                // A null comment writes no descriptive comment line. Every in-memory property is
                // written, not only CurrentDatabase.
                this.mproperties.store(fs, null);
            }
            catch (IOException e)
            {
                throw new ApplicationException(-1,
                        "Unable save changes to property file.");
            }
        }
        finally
        {
            try
            {
                fs.close();
            }
            catch (IOException e)
            {
                throw new ApplicationException(-1, e);
            }
        }
    }

    /**
     * Sets the database to be used by the web application and stores the
     * setting in the property file located through the given servlet context.
     *
     * @param context
     *            Is the servlet context used to locate the Database.properties
     *            file.
     * @param sSelectedDatabase
     *            Must be the value of one of two constants
     *            ({@link #CURRENT_DATABASE_PROPERTY_VALUE_FOR_NORMAL} or
     *            {@link #CURRENT_DATABASE_PROPERTY_VALUE_FOR_EXAMPLE}).
     * @throws ApplicationException
     *             If the property file cannot be written.
     * @see #load(String)
     * @see #store(String)
     */
    public void setCurrentDatabase(ServletContext context,
            String sSelectedDatabase) throws ApplicationException
    {
        this.setCurrentDatabase(getAbsolutePathToPropertyFile(context), sSelectedDatabase);
    }

    /**
     * Sets the value of the attribute {@value #CURRENT_DATABASE_PROPERTY_NAME}
     * and stores the properties in the given property file.
     *
     * @param absolutePathToPropertyFile
     *            Is the path to the Database.properties file. May not be null.
     * @param sSelectedDatabase
     *            Must be the value of one of two constants
     *            ({@link #CURRENT_DATABASE_PROPERTY_VALUE_FOR_NORMAL} or
     *            {@link #CURRENT_DATABASE_PROPERTY_VALUE_FOR_EXAMPLE}).
     * @throws IllegalArgumentException
     *             If sSelectedDatabase is neither of the two values.
     * @throws ApplicationException
     *             If the property file cannot be written.
     * @see #load(String)
     * @see #store(String)
     */
    public void setCurrentDatabase(String absolutePathToPropertyFile,
            String sSelectedDatabase) throws ApplicationException
    {
        // The comparison is case-sensitive, so "normal" is rejected; a null sSelectedDatabase
        // throws NullPointerException here.
        if (sSelectedDatabase.equals(CURRENT_DATABASE_PROPERTY_VALUE_FOR_EXAMPLE)
                || sSelectedDatabase.equals(CURRENT_DATABASE_PROPERTY_VALUE_FOR_NORMAL))
        {
            // The value is set in memory before it is stored, so if store fails the in-memory
            // setting already differs from the file.
            this.mproperties.setProperty(CURRENT_DATABASE_PROPERTY_NAME,
                    sSelectedDatabase);
            this.store(absolutePathToPropertyFile);
            return;
        }
        throw new IllegalArgumentException(
                "sSelectedDatabase must be either CURRENT_DATABASE_PROPERTY_VALUE_FOR_EXAMPLE"
                        + " or CURRENT_DATABASE_PROPERTY_VALUE_FOR_NORMAL");
    }

    /**
     * Determines whether the database to use is the normal database, by
     * inspecting the "CurrentDatabase" property held in memory.
     *
     * @return true if the current database setting is the normal database.
     *         false Otherwise.
     * @see #load(String)
     * @see #setCurrentDatabase
     */
    public boolean isNormalDatabaseCurrent()
    {
        // The property must be present, since equals is called on its value. Any value other than
        // "Normal", including "Example", gives false.
        return this.mproperties.getProperty(CURRENT_DATABASE_PROPERTY_NAME).equals(
                CURRENT_DATABASE_PROPERTY_VALUE_FOR_NORMAL);
    }

    /**
     * Returns the literal value of the "CurrentDatabase" property held in
     * memory.
     *
     * @return the literal value of the "CurrentDatabase" property.
     *
     * @see #load(String)
     * @see #setCurrentDatabase
     * @see #isNormalDatabaseCurrent()
     */
    public String getCurrentDatabase()
    {
        // This is null until load or setCurrentDatabase has set the property.
        return this.mproperties.getProperty(CURRENT_DATABASE_PROPERTY_NAME);
    }

    /**
     * Returns the single shared instance of this class.
     *
     * @return The shared instance of this class.
     * @see #Configuration()
     */
    public static Configuration getConfiguration()
    {
        // Every caller shares this instance and its in-memory properties, so a load or
        // setCurrentDatabase by one caller is seen by all.
        return DATABASE_CONFIGURATION;
    }
}
