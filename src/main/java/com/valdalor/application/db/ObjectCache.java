/*
 * Keeps one shared instance per class and key of objects loaded from the database, and evicts them
 * when tables they depend on change. getObject creates a missing object under the cache lock and
 * registers it in a per-class map and in one dependency set per table-and-key it reports. It then
 * initializes the object under the object's own lock, so callers asking for the same key share a
 * single load. Writes do not evict at once: each connection queues table-and-key invalidations,
 * which commitQueuedInvalidations applies and rollbackQueuedInvalidations discards. A reverse
 * index from each object to the sets holding it lets removal clear the object from every set in
 * one pass.
 */
package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class ObjectCache 
{
    /**
     * Maps each concrete class to its keys and their single cached instance. Removal files by the
     * object's runtime class, which matches the class passed to getObject because newInstance
     * creates exactly that class.
     */
    private HashMap<Class<? extends ICacheableObject>, HashMap<Object, ICacheableObject>> m_mapCacheableObjectClassToMapKeyToCacheableObject = new HashMap<Class<? extends ICacheableObject>, HashMap<Object, ICacheableObject>>();
    /**
     * Invalidations waiting for their connection's commit or rollback, in queue order. A
     * connection has an entry only from its first queued invalidation until the next commit or
     * rollback.
     */
    private HashMap<Connection, ArrayList<QueuedInvalidation>> m_mapConnectionToQueuedInvalidations = new HashMap<Connection, ArrayList<QueuedInvalidation>>();
    /**
     * Maps a table name, then a dependency key (NO_KEY for a whole-table dependency), to the
     * objects to evict when that pair is invalidated. Sets are created on demand and stay in
     * place, possibly empty, after eviction.
     */
    private HashMap<String, HashMap<Object, HashSet<ICacheableObject>>> m_mapDependencyTableNameToMapKeyToSetOfCacheableObjects = new HashMap<String, HashMap<Object, HashSet<ICacheableObject>>>();
    /**
     * Reverse index of the dependency map above: each cached object lists every dependency set it
     * was added to, so removal need not scan all tables.
     */
    private HashMap<ICacheableObject, ArrayList<Set<ICacheableObject>>> m_mapCacheableObjectToListOfDependencySets = new HashMap<ICacheableObject, ArrayList<Set<ICacheableObject>>>();
    private static final boolean DEBUG = false;
    
    public ObjectCache()
    {
    }
    
    /**
     * Counts invalidations the connection has queued since its last commit or rollback, and
     * returns 0 when there are none.
     */
    public synchronized int getCountOfOutstandingInvalidations(final Connection conn)
    {
        ArrayList<QueuedInvalidation> list = m_mapConnectionToQueuedInvalidations.get(conn);
        
        if (list == null)
        {
            return 0;
        }
        
        return list.size();
    }
    
    /**
     * The cache lock is held only while finding or registering the instance. Initialization runs
     * under the object's own monitor, so a second caller for the same key blocks there and then
     * sees isInitialized true instead of loading again. If initialize throws SQLException or
     * ApplicationException, the object is unregistered and the exception rethrown, so the next
     * call starts over with a fresh instance.
     */
    public ICacheableObject getObject(final IDatabase db, final Connection conn, final Class<? extends ICacheableObject> classCacheableObjectClass, final Object objKey) throws SQLException, ApplicationException
    {
        ICacheableObject cache_obj = null;
        
        synchronized (this)
        {
            cache_obj = getMapObjectKeyToCacheableObjectForClass(classCacheableObjectClass).get(objKey);
          
            if (cache_obj == null)
            {
                try
                {
                    // Needs an accessible no-argument constructor; any reflective failure becomes
                    // ApplicationException -1.
                    cache_obj = classCacheableObjectClass.newInstance();
                }
                catch (Exception ex)
                {
                    throw new ApplicationException(-1, ex);
                }

                // The key must be set before addObject, which files the object under getKey().
                // addObject also calls getDependencies on this not-yet-initialized instance.
                cache_obj.setKey(objKey);

                addObject(cache_obj);
            }
        }

        // Locking the object rather than the cache lets loads of different keys run in parallel.
        synchronized (cache_obj)
        {
            try
            {
                if (!cache_obj.isInitialized())
                {
                    cache_obj.initialize(db, conn);
                }
            }

            catch (final SQLException ex)
            {
                synchronized (this)
                {
                    removeObject(cache_obj);
                }

                throw ex;
            }

            catch (final ApplicationException ex)
            {
                synchronized (this)
                {
                    removeObject(cache_obj);
                }

                throw ex;
            }
        }
        
        return cache_obj;        
    }
    
    /**
     * Queues eviction, at commit, of objects depending on any key of the table as well as
     * whole-table dependents.
     */
    public synchronized void queueInvalidationOfObjectsDependentUpon(final Connection conn, final String sTableName)
    {
        queueInvalidationOfObjectsDependentUpon(conn, sTableName, ICacheableObject.NO_KEY);
    }
    
    /**
     * Nothing is evicted yet; the pair is only recorded for conn. The key type is not checked
     * here: a key that is not NO_KEY, a String or an Integer is rejected only at commit, with
     * IllegalArgumentException. Duplicate pairs are kept, and the later one finds an already
     * emptied set.
     */
    public synchronized void queueInvalidationOfObjectsDependentUpon(final Connection conn, final String sTableName, final Object objKey)
    {
        ArrayList<QueuedInvalidation> list = m_mapConnectionToQueuedInvalidations.get(conn);
        
        if (list == null)
        {
            list = new ArrayList<QueuedInvalidation>(5);
            m_mapConnectionToQueuedInvalidations.put(conn, list);
        }
        
        list.add(list.size(), new QueuedInvalidation(sTableName, objKey));
    }
    
    protected synchronized void commitQueuedInvalidations(final Connection conn)
    {
        ArrayList<QueuedInvalidation> list = m_mapConnectionToQueuedInvalidations.get(conn);
        
        if (list == null)
        {
            return;
        }
        
        // Applies the queue newest first. Each step only removes objects, so a pair already
        // handled just finds an empty set.
        for (int i=list.size() - 1; i>=0; i--)
        {
            final QueuedInvalidation q = list.get(i);
            
            invalidateObjectsDependentUpon(q.m_sTableName, q.m_objKey);
        }
        
        // Reached only if every entry passed validation. An IllegalArgumentException from an entry
        // leaves this connection's whole list queued, including entries already applied.
        m_mapConnectionToQueuedInvalidations.remove(conn);
    }
    
    protected synchronized void rollbackQueuedInvalidations(final Connection conn)
    {
        // Drops the queue without evicting anything.
        m_mapConnectionToQueuedInvalidations.remove(conn);
    }
    
    /**
     * Caller holds the cache lock. For each dependency from getDependencies, the object joins that
     * table-and-key's set and the set is recorded in the reverse index.
     */
    private void addObject(final ICacheableObject cache_obj) 
    {
        getMapObjectKeyToCacheableObjectForClass(cache_obj.getClass()).put(cache_obj.getKey(), cache_obj);
        
        // For each dependency
        ObjectCacheDependency rgDependencies[] = cache_obj.getDependencies();
        
        for (int i=0; i<rgDependencies.length; i++)
        {
            // This is the set of all cached objects which are dependent upon this table and key.
            // When the table and key are invalidated, every object in the set is removed.
            HashSet<ICacheableObject> set = getSetCachedObjectsDependentUponTableAndKey(rgDependencies[i].getTableName(), rgDependencies[i].getKey());

            // Checked only when assertions are enabled: the set must not already hold an object of
            // the exact same class and key.
            assert(!doesSetContainObjectOfClassAndKey(set, cache_obj.getClass(), cache_obj.getKey()));
            
            set.add(cache_obj);

            addSetToListOfDependencySetsForObject(set, cache_obj);
        }
    }

    private void addSetToListOfDependencySetsForObject(final Set<ICacheableObject> set, final ICacheableObject cache_obj)
    {
        ArrayList<Set<ICacheableObject>> list = m_mapCacheableObjectToListOfDependencySets.get(cache_obj);

        if (list == null)
        {
            list = new ArrayList<Set<ICacheableObject>>(5);
            m_mapCacheableObjectToListOfDependencySets.put(cache_obj, list);
        }

        list.add(set);
    }
    
    /**
     * Undoes the dependency bookkeeping from addObject. An object without a reverse-index entry,
     * such as one with no dependencies, is left alone.
     */
    private void removeObjectFromItsDependencySets(final ICacheableObject cache_obj)
    {    
        final ArrayList<Set<ICacheableObject>> list = m_mapCacheableObjectToListOfDependencySets.get(cache_obj);

        if (list == null)
        {
            return;
        }

        for (final Set<ICacheableObject> set : list)
        {
            assert(set.contains(cache_obj));
            set.remove(cache_obj);
        }

        m_mapCacheableObjectToListOfDependencySets.remove(cache_obj);
    }
    
    /**
     * Creates and stores an empty per-table map on first request, so even a table-wide
     * invalidation of an unused table adds an entry for it.
     */
    private HashMap<Object, HashSet<ICacheableObject>> getMapDependencyKeyToSetOfCacheableObjects(final String sTableName)
    {
        HashMap<Object, HashSet<ICacheableObject>> map = m_mapDependencyTableNameToMapKeyToSetOfCacheableObjects.get(sTableName);
        
        if (map == null)
        {
            map = new HashMap<Object, HashSet<ICacheableObject>>();
            m_mapDependencyTableNameToMapKeyToSetOfCacheableObjects.put(sTableName, map);
        }
        
        return map;
    }
    
    private HashMap<Object, ICacheableObject> getMapObjectKeyToCacheableObjectForClass(final Class<? extends ICacheableObject> classCacheableObjectClass)
    {
        HashMap<Object, ICacheableObject> map = m_mapCacheableObjectClassToMapKeyToCacheableObject.get(classCacheableObjectClass);
        
        if (map == null)
        {
            map = new HashMap<Object, ICacheableObject>();
            m_mapCacheableObjectClassToMapKeyToCacheableObject.put(classCacheableObjectClass, map);
        }
        
        return map;
    }

    private HashSet<ICacheableObject> getSetCachedObjectsDependentUponTableAndKey(final String sTableName, final Object objKey)
    {
        // Get (and create if necessary) the map which maps keys to sets of dependent objects.
        final HashMap<Object, HashSet<ICacheableObject>> mapDependencyKeyToSetOfCacheableObjects = getMapDependencyKeyToSetOfCacheableObjects(sTableName);
        
        
        // This is the set of all cached objects which are dependent upon this table and key
        // (created if necessary).
        HashSet<ICacheableObject> set = mapDependencyKeyToSetOfCacheableObjects.get(objKey);
        
        if (set == null)
        {
            set = new HashSet<ICacheableObject>();
            mapDependencyKeyToSetOfCacheableObjects.put(objKey, set);
        }    
        
        return set;
    }
    
    /**
     * removeObject deletes each member from this very set through the reverse index, so the loop
     * walks a snapshot copy instead of the live set.
     */
    private void invalidate(final HashSet<ICacheableObject> set)
    {
        // By doing this, we get around "ConcurrentModificationException".
        for (final ICacheableObject o : new ArrayList<ICacheableObject>(set))
        {
            removeObject(o);
        }
        
        // Every member listed this set in its reverse index, so the set must now be empty.
        assert(set.size() == 0);
    }

    /**
     * Walks every key set of the table, including the NO_KEY set of whole-table dependents. For
     * example, invalidating table T evicts objects depending on T key 7, on T key 9 and on all of
     * T.
     */
    private void invalidateObjectsDependentUpon(final String sTableName)
    {
        final HashMap<Object, HashSet<ICacheableObject>> map = getMapDependencyKeyToSetOfCacheableObjects(sTableName);
        final Iterator<HashSet<ICacheableObject>> iter = map.values().iterator();
        
        while (iter.hasNext())
        {
            invalidate(iter.next());
        }
    }

    private void invalidateObjectsDependentUpon(final String sTableName, final Object objKey)
    {
        if ((sTableName == null) || (sTableName.length() == 0))
        {
            throw new IllegalArgumentException("sTableName must be a non-null and non-empty");
        }
        
        // An identity comparison against the NO_KEY constant selects the whole-table path.
        if (objKey == ICacheableObject.NO_KEY)
        {
            invalidateObjectsDependentUpon(sTableName);
        }
        
        else if (!((objKey instanceof String) || (objKey instanceof Integer)))
        {
            throw new IllegalArgumentException("objKey must be null, or a String or an Integer");
        }
        
        else
        {
            // Get the set of dependent objects, then invalidate them one by one.
            final HashSet<ICacheableObject> set = getSetCachedObjectsDependentUponTableAndKey(sTableName, objKey);
            // Only the set for this exact key is evicted; objects depending on the whole table sit
            // under NO_KEY and stay cached. Keys match by equals, so Integer 42 and String "42"
            // are separate sets.
            invalidate(set);
        }
    }

    /**
     * Used only by the assertion in addObject. It matches the exact runtime class, not subclasses.
     */
    private boolean doesSetContainObjectOfClassAndKey(final HashSet<ICacheableObject> set, final Class<? extends ICacheableObject> classCacheableObjectClass, final Object objKey)
    {
        for (final ICacheableObject o : set)
        {
            if (o.getClass() == classCacheableObjectClass)
            {
                if (o.getKey().equals(objKey))
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    // Removes the cacheable object from the object cache and from all of
    // its dependency sets.
    private void removeObject(final ICacheableObject cache_obj) 
    {
        getMapObjectKeyToCacheableObjectForClass(cache_obj.getClass()).remove(cache_obj.getKey());
        removeObjectFromItsDependencySets(cache_obj);
    }
    
    /**
     * One pending invalidation: the table and key given to
     * queueInvalidationOfObjectsDependentUpon, applied when the connection commits.
     */
    private static class QueuedInvalidation 
    {
        Object m_objKey = null;
        String m_sTableName = null;
        
        public QueuedInvalidation(final String sTableName, final Object objKey)
        {
            m_sTableName = sTableName;
            m_objKey = objKey;
        }
    }
}
