package com.valdalor.appserver.session;

import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.xml.AppServerKtDataCollection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * This class contains the per-session set of recent
 * pages. It is stored as a session attribute.
 */
public class RecentPages
{
    /**
     * Newest page is at index 0; the list never holds more than MAX_NUMBER_OF_RECENT_PAGE_ENTRIES
     * pages.
     */
    private Vector<RecentPage> m_vRecentPages = new Vector<RecentPage>();
    /**
     * Seven entries are kept but only six are shown as links, see
     * getMaxNumberOfRecentPageLinksToShow().
     */
    public static final int MAX_NUMBER_OF_RECENT_PAGE_ENTRIES = 7;
    public static final String RECENT_PAGES_ATTRIBUTE_NAME = RecentPages.class.getName();

    private void add(RecentPage rp)
    {
    	// Uses RecentPage.equals, so revisiting a page moves it to the front rather than adding a
    	// duplicate.
    	if(m_vRecentPages.contains(rp))
    		m_vRecentPages.remove(m_vRecentPages.indexOf(rp));

        m_vRecentPages.add(0, rp);

        // At most one entry is over the cap here. For example, with 7 entries a new page makes 8
        // and the oldest (index 7) is dropped.
        if(m_vRecentPages.size() > MAX_NUMBER_OF_RECENT_PAGE_ENTRIES )
            m_vRecentPages.remove(m_vRecentPages.size() -1) ;
    }

    /**
     * Adds the current page to the front of the session's recent pages,
     * removing an equal earlier entry and dropping the oldest entry
     * when the list grows too long.
     * @param sRecentPageTitle A string page title.
     * @param sRecentPageHint A string page hint.
     */
    public static void addToRecentPages(	AppServerKtDataCollection dc,
									String sRecentPageTitle,
									String sRecentPageHint)

    {
        HttpSession session = dc.getRequest().getSession();

        RecentPages recentPages = (RecentPages) session.getAttribute(RECENT_PAGES_ATTRIBUTE_NAME);
        if(recentPages == null)
        {
        	recentPages = new RecentPages();
			session.setAttribute(RECENT_PAGES_ATTRIBUTE_NAME, recentPages);
        }

		HashMap mapRequestParams = RequestUtilities.getRequestParameterMapWithOverrides(dc.getRequest());

		// Vector calls are individually synchronized, but the contains/remove/add/trim sequence
		// must run as one unit per session.
		synchronized(recentPages)
		{
			recentPages.add(
				new RecentPage(	RequestUtilities.getLocalPagePath(dc.getRequest()),
								mapRequestParams,
								sRecentPageTitle, sRecentPageHint));
		}
    }

	public Iterator<RecentPage> iterator()
	{
		return(m_vRecentPages.iterator());
	}

	public int count()
	{
		return(m_vRecentPages.size());
	}

	public boolean contains(RecentPage rpCompare)
	{
		return(m_vRecentPages.contains(rpCompare));
	}

	/**
	 * The maximum number of recent page links shown is one less
	 * than RecentPages.MAX_NUMBER_OF_RECENT_PAGE_ENTRIES.
	 */
    public static final int getMaxNumberOfRecentPageLinksToShow()
    {
        return(MAX_NUMBER_OF_RECENT_PAGE_ENTRIES - 1);
    }
}
