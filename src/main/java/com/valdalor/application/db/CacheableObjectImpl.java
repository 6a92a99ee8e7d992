package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Abstract implementation of the {@link ICacheableObject} interface, containing
 * utility methods used by most objects.
 *
 */
public abstract class CacheableObjectImpl implements ICacheableObject
{
    Object m_objKey = null;
    boolean m_fInitialized = false;
    final ObjectCacheDependency[] m_arrObjCacheDependencies;

    public CacheableObjectImpl (ObjectCacheDependency[] arrObjCacheDependencies)
    {
        // The array is stored as given and getDependencies returns that same array, so later
        // changes by the caller are visible here.
        m_arrObjCacheDependencies = arrObjCacheDependencies;
    }

    public ObjectCacheDependency[] getDependencies()
    {
        return m_arrObjCacheDependencies;
    }

    public final Object getKey()
    {
        return m_objKey;
    }

    public void initialize(final IDatabase db, final Connection cn) throws SQLException, ApplicationException
    {
        // A subclass that overrides this must call super, or isInitialized() keeps returning
        // false.
        m_fInitialized = true;
    }

    public final boolean isInitialized()
    {
        return m_fInitialized;
    }

    public final void setKey(final Object objKey)
    {
        m_objKey = objKey;
    }
}
