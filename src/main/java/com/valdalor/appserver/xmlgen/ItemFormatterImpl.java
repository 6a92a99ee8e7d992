package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Implements <code>IFormatter</code>, which is a simple-minded formatter.
 */

public class ItemFormatterImpl implements IFormatter
{
    /**
     * Construct.  This has been made protected so as to prevent people from creating instances of
     * <code>ItemFormatterImpl</code>.  Instead, it is expected that people use the static
     * <code>FORMATTER</code> field.
     */

    protected ItemFormatterImpl()
    {
    }
    
    /**
     * The singleton which is a <code>ItemFormatterImpl</code>.
     */

    public static final IFormatter FORMATTER = new ItemFormatterImpl();

    /**
     * Format the items in the specified nodes.
     * @param elemParent This will be passed
     * in to the <code>formatItem</code> method.
     * @param asItemNames The names of the items.
     * @param aobjItemValues The values of the items.
     * @throws SQLException
     * @throws ApplicationException
     */
    
    public void formatItems( Element elemParent, String[] asItemNames, Object[] aobjItemValues )
        throws SQLException,
               ApplicationException
    {
        // Names and values are matched by index. A length mismatch throws before anything is
        // added, so no partial output is produced.
        if( asItemNames.length != aobjItemValues.length )
        {
            throw new IllegalArgumentException( "There must be the same number of elements in " +
                "asItemNames and aobjItemValues." );
        }    // end if
        for( int i = 0; i < asItemNames.length; ++i )
        {
            formatItem( elemParent, i + 1, asItemNames[ i ], aobjItemValues[ i ] );
                    // item indexes passed to formatItem are 1-based
        }    // end for
    }
    
    /** Return the index from an item name. */

    public static int indexFromItemName( String sItemName, String[] asItemNames )
    {
        // This delegates to the SAX formatter, so both formatter families share one lookup rule.
        return SAXItemFormatterImpl.indexFromItemName( sItemName, asItemNames );
    }
    
    /**
     * Format an item.
     * @param elemAddTo The element to add to.
     * @param sName The name for the XML node.
     * @param objValue The value of the item in question.  {@link java.lang.Object#toString}
     * will be invoked on objValue to create the value in the resultant XML document.
     */
    
    protected void formatItem( Element elemAddTo, int iItem, String sName, Object objValue )
        throws SQLException,
               ApplicationException
    {
        // A null value is passed on as null rather than the string "null". Subclasses override
        // this method to format particular value types.
        XMLAddData.addDataItem( elemAddTo, sName, objValue == null ? null : objValue.toString() );
    }
}
