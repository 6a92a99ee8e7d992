package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Formats items obtained from query procedures.
 */

public interface IFormatter
{
    /**
     * Format an item.
     * @param elemParent The parent element to which this item will be appended.  This can add its own
     * stuff to the parent node, and then it should not bother sticking the item into the parent node.  This
     * should use XMLAddData.addDataItem to actually stick the item into the parent node.
     * @param asItemNames The names of the items from the query procedure.
     * @param aobjItemValues The values of the items.
     * @throws SQLException
     * @throws ApplicationException
     */
    
    public void formatItems( Element elemParent, String[] asItemNames, Object[] aobjItemValues ) throws SQLException,
                                                                                                        ApplicationException;
}
