package com.valdalor.xml;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.om.DocumentInfo;

import org.xml.sax.Attributes;

/**
 * The data items of one page, by id, in the order they are declared.  The items are registered
 * while the page's article is read, filled by their generators, and then read by the stylesheet
 * that renders the page, which is handed this collection as the parameter
 * {@link #STYLESHEET_PARAMETER_NAME} and calls {@link #getNode getNode} as a Saxon Java extension
 * function.
 */

public class KtDataCollection
{
    /** Whether the time taken to fill each data item is traced. */
    public static final boolean ADD_DATA_LOGGING_ENABLED = false;

    /** The name of the stylesheet parameter that holds the collection during a transform. */
    public static final String STYLESHEET_PARAMETER_NAME = "ktDataCollection";

    private final Map<String, KtDataItem> m_mapIdToDataItem = new LinkedHashMap<String, KtDataItem>();

    /** Ids of the items that a stylesheet has read. */
    private final Set<String> m_setAccessedIds = new HashSet<String>();

    /**
     * Register a data item declared by a <code>kt:record</code> or <code>kt:recordset</code>
     * element.  An item declared again under the same id replaces the earlier one.
     * @param sLocalName The local name of the element.
     * @param sQName The qualified name of the element.
     * @param sId The id of the item.
     * @param attributes The attributes of the element.
     */

    public void receiveNotification( String sLocalName, String sQName, String sId, Attributes attributes )
    {
        if( sId == null )
        {
            throw new NullPointerException( "A " + sQName + " element must have an id attribute." );
        }    // end if
        m_mapIdToDataItem.put( sId, new KtDataItem( sLocalName, sQName, sId, attributes ) );
    }

    /** The ids of the registered items, in the order they were registered. */

    public Set<String> getDataItemIdSet()
    {
        return m_mapIdToDataItem.keySet();
    }

    /** Get a registered item by id, or null if there is none. */

    public KtDataItem getDataItem( String sId )
    {
        return m_mapIdToDataItem.get( sId );
    }

    /**
     * Get the data document of an item, for a stylesheet; the item counts as accessed.  Returns
     * null (an empty sequence in the stylesheet) if there is no such item or it was not filled.
     */

    public DocumentInfo getNode( String sId )
    {
        KtDataItem dataItem = m_mapIdToDataItem.get( sId );
        if( dataItem == null )
        {
            return null;
        }    // end if
        m_setAccessedIds.add( sId );
        return dataItem.getNode();
    }

    /**
     * Print the ids of the items that were registered but never read by a stylesheet: their data
     * was generated for nothing.
     */

    public void dumpUnaccessedItems()
    {
        for( String sId : m_mapIdToDataItem.keySet() )
        {
            if( !m_setAccessedIds.contains( sId ) )
            {
                System.out.println( "Data item not used by the stylesheet: " + sId );
            }    // end if
        }    // end for
    }
}
