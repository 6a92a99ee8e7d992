package com.valdalor.application.db;

/*
 * This class captures a single item that a cached object might be dependent upon.
 * It is returned from ICacheableObject.getDependencies().
 */
public final class ObjectCacheDependency 
{
    // The name of the table being depended on.
    private final String m_sTableName;

    // The key of the table the object depends on, or ICacheableObject.NO_KEY if the object depends
    // on the entire contents of the table.
    private final Object m_objKey;

    /**
     * Depends on the whole table rather than one key.
     */
    public ObjectCacheDependency(final String sTableName) 
    {
        // Delegate to other more general constructor.
        this(sTableName, ICacheableObject.NO_KEY);
    }

    public ObjectCacheDependency(final String sTableName, final Object objKey) 
    {
        if ((sTableName == null) || (sTableName.length() == 0))
        {
            throw new IllegalArgumentException("sTableName must be a non-null and non-empty");
        }
        
        // NO_KEY is checked by reference. Keys are limited to String and Integer, whose equals and
        // hashCode compare values, so equal keys find the same dependency set.
        if (!((objKey == ICacheableObject.NO_KEY) || (objKey instanceof String) || (objKey instanceof Integer))) 
        {
            throw new IllegalArgumentException("objKey must be ICacheableObject.NO_KEY, a String or an Integer");
        }

        m_sTableName = sTableName;
        m_objKey     = objKey;
    }
    
    public String getTableName() 
    {
        return m_sTableName;
    }
    
    public Object getKey() 
    {
        return m_objKey;
    }
}
