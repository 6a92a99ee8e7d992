package com.valdalor.appserver.session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A structure describing a single recently visited page: its path,
 * request parameters, title and hint.
 */
public class RecentPage
{
	/**
	 * The fields are set once, but the params map is the caller's own map after filtering, not a
	 * copy.
	 */
	private final String m_sPath;
	private final HashMap<String, ?> m_mapParams;
	private final String m_sTitle;
	private final String m_sHint;

	/**
	 * Constructor
	 * @param sPath A string path to put in a link.
	 * @param mapParams The request parameters, or null. Some parameters
	 *	are filtered out using the filterParameters() method.
	 */
	public RecentPage(String sPath,
					  HashMap<String, Object> mapParams,
					  String sTitle,
					  String sHint)
	{
		m_sPath = sPath;
		// Filtering changes the caller's map. A map left empty becomes null, so a page with only
		// 'kt'/'np' parameters equals one with none.
		m_mapParams = filterParameters(mapParams);
		m_sTitle = sTitle;
		m_sHint = sHint;
	}

	/**
	 * Removes from the given map all parameters whose keys start
	 * with 'kt' or 'np'. The map is modified in place.
	 *
	 * @return The filtered mapParams, or null if it was null or
	 * is empty after filtering.
	 */
	private static HashMap<String, Object> filterParameters(HashMap<String, Object> mapParams)
	{
		if(mapParams == null)
			return null;

		// Removing through the iterator avoids a ConcurrentModificationException while the map is
		// being walked.
		for(Iterator iter = mapParams.entrySet().iterator() ; iter.hasNext() ;)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String sKey = (String) entry.getKey();

			if(sKey.startsWith("kt") || sKey.startsWith("np"))
				iter.remove();
		}

		if(mapParams.size() == 0)
			return null;

		return mapParams;
	}

	/**
	 * If two RecentPage objects have identical paths and identical parameter
	 * key/value pairs, they are considered equal.  Parameter order is not relevant.
	 */
	public boolean equals(Object oCompare)
	{
		if(oCompare == null)
			return false;

		if (this == oCompare)
			return true;

		if (!(oCompare instanceof RecentPage))
			return false;

		// Equality uses path and parameters only; title and hint are ignored, so a page revisited
		// with a new title still matches.
		return arePathsEqual((RecentPage) oCompare) &&
			   areRequestParametersEqual((RecentPage) oCompare);
	}

	private boolean areRequestParametersEqual(RecentPage pageCompare)
	{
		// Catches both-null (no parameters) as well as the same map instance.
		if(pageCompare.getParams() == getParams())
			return true;

		if(getParams() == null)
			return false;

		// HashMap equality compares key/value pairs regardless of insertion order.
		return getParams().equals(pageCompare.getParams());
	}

	private boolean arePathsEqual(RecentPage pageCompare)
	{
		// Assumes a non-null path; a null path here throws NullPointerException.
		return getPath().equals(pageCompare.getPath());
	}

	public int hashCode()
	{
		throw new UnsupportedOperationException();
	}

    public String getPath()
	{
		return m_sPath;
	}

	public String getTitle()
	{
		return m_sTitle;
	}

    public String getHint()
	{
		return m_sHint;
	}

	public HashMap<String, ?> getParams()
	{
		return m_mapParams;
	}
}
