/*
 * A HashMap of parameters that can be frozen. After setLocked(true), clear, put, putAll and remove
 * throw IllegalStateException until the map is unlocked again, while reads still work.
 */
package com.valdalor.appserver.http;

import java.util.HashMap;
import java.util.Map;

public final class ParameterMap extends HashMap<Object, Object> {
	/**
	 * Starts false, so a new map, including one copied from another map, can be written to.
	 */
	private boolean locked = false;

	public ParameterMap() {
		super();
	}

	public ParameterMap(int initialCapacity) {
		super(initialCapacity);
	}

	public ParameterMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public ParameterMap(Map<?, ?> map) {
		super(map);
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * The lock is checked before delegating, so a locked map is left unchanged when the exception
	 * is thrown.
	 */
	public void clear() {
		if (locked) {
			throw new IllegalStateException("parameterMap.locked");
		}
		super.clear();
	}

	public Object put(Object key, Object value) {
		if (locked) {
			throw new IllegalStateException("parameterMap.locked");
		}
		return super.put(key, value);
	}

	public void putAll(Map<?, ?> map) {
		if (locked) {
			throw new IllegalStateException("parameterMap.locked");
		}
		super.putAll(map);
	}

	public Object remove(Object key) {
		if (locked) {
			throw new IllegalStateException("parameterMap.locked");
		}
		return super.remove(key);
	}
}
