package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.SQLException;

public interface ICacheableObject
{
	/**
	 * This is a shared marker object. It equals only itself, so compare it by reference to detect
	 * an object without a key.
	 */
	public final static Object NO_KEY = new Object();
	
	public void initialize(IDatabase db, Connection cn) throws SQLException, ApplicationException;

	public boolean isInitialized();

	public ObjectCacheDependency[] getDependencies();
	
	/**
	 * Sets the key of the cacheable object.
	 * The key is a reference or information about an entity in the repository.
	 * 
	 * Through the key an ICacheableObject can retrieve its properties from the repository.
	 * An ObjectCache might use the keys to compare objects.
	 * 
	 * @param key
	 */
	public void setKey(Object key);

	/**
	 * Gets the key of the cacheable object.
	 * The key is a reference or information about an entity in a ObjectCache Repository.
	 */
	public Object getKey();
}
