/*
 * Callback told, for each executed procedure class, whether it was a cache hit.
 */
package com.valdalor.application.db;

public interface IResultSetCacheListener
{
    void procedureExecuted(final Class<?> clazz,final boolean fWasCacheHit);
}
