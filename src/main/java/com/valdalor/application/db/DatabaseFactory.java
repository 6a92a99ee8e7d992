package com.valdalor.application.db;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

public class DatabaseFactory
{

    private HashMap<String, IDatabase> m_map;

    /**
     * Creates a new database factory.
     */
    public DatabaseFactory() {
        m_map = new HashMap<String, IDatabase>();
    }

    /**
     * Creates a new <code>IDatabase</code> instance and stores it under the given key.
     */
    public synchronized void createNewDatabaseInstance(final String sDatabaseClassName,
                                          final String sKey, final String sConnectURI,
                                          final String sUser, final String sPassword,
                                          final Boolean fConnectionPoolingSupport)
        throws InstantiationException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException,
            ClassNotFoundException
    {
        if (sDatabaseClassName == null || sDatabaseClassName.length() == 0)
        {
            throw new IllegalArgumentException("sDatabaseClassName must not be null or an empty string.");
        }
        else if (sKey == null || sKey.length() == 0)
        {
            throw new IllegalArgumentException("sKey must not be null or an empty string.");
        }
        else if (sConnectURI == null || sConnectURI.length() == 0)
        {
            throw new IllegalArgumentException("sConnectURI must not be null or an empty string.");
        }
        else if (sUser == null)
        {
            throw new IllegalArgumentException("sUser must not be null.");
        }
        else if (sPassword == null)
        {
            throw new IllegalArgumentException("sPassword must not be null.");
        }

        // The named class must declare a public constructor taking (String, String, String,
        // Boolean), in this order: connect URI, user, password and pooling flag.
        final Class[] aClass =
        {
            String.class, String.class, String.class, Boolean.class
        };
        // fConnectionPoolingSupport is not checked, so null is passed through to the constructor.
        // User and password may be empty strings but not null.
        final Object[] ao =
        {
            sConnectURI, sUser, sPassword, fConnectionPoolingSupport
        };
        IDatabase db = (IDatabase) Class.forName(sDatabaseClassName).getConstructor(
                aClass).newInstance(ao);

        assert db != null;
        // An existing entry under the same key is replaced without being closed.
        m_map.put(sKey, db);
    }

    /**
     * Returns a previous-created <code>IDatabase</code> instance, or <code>null</code> if
     * not found.
     */
    public synchronized IDatabase getDatabaseInstance(final String sKey)
    {
        // Returns null for keys never created and for all keys after close().
        return m_map.get(sKey);
    }

    /**
     * Closes this resource.
     */
    public synchronized void close() throws SQLException
    {
        // close the registered database objects
        Iterator i = m_map.keySet().iterator();
        // Each instance is closed and then removed, so the map is empty afterwards. If one close
        // throws, that entry and those not yet visited stay in the map.
        while (i.hasNext())
        {
        	// The nested synchronized call is allowed because the lock is re-entrant and this
        	// thread already holds it.
        	getDatabaseInstance((String)i.next()).close();
        	i.remove();
        }
    }

    /**
     * Key into the servlet context attributes to obtain a database factory instance.
     */
    public static final String SERVLET_CONTEXT_DATABASE_FACTORY_ATTRIBUTE_NAME =
        DatabaseFactory.class.getName();


    /**
     * Key to be used where a database instance is not necessary and the default database instance
     * will suffice
     */
    public static final String DEFAULT_DATABASE_KEY =
    		"Default";


}
