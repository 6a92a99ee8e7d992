package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * This class provides formatting assistance for the
 * Component Status by Project Totals screen.
 * <P>
 * Formats Progress Status
 * </P>
 */

class ComponentStatusByProjectTotalsFormatter extends KeturaFormatterImpl {
  /**
   * Constructor.
   *
   * @param  oDatabase               a database interface object
   * @param  oConnection             an active database connection
   * @param  oLocale                 the desired locale
   * @exception SQLException         thrown if an SQL error occurs
   * @exception ApplicationException thrown if an application exception occurs
   */
  public ComponentStatusByProjectTotalsFormatter( IDatabase oDatabase,
                      Connection oConnection,
                      Locale oLocale )
    throws SQLException,
         ApplicationException
  {
    super( oDatabase, oConnection, oLocale );
  }
  /*************************************************************************************
   * GENERATE HIGH-LEVEL FIELDS
   *************************************************************************************/

    /**
     * Formats the items into the DOM element.
     *
     * @param  oElement                    the element to add items to
     * @param  asItemNames                 the item names
     * @param  aobjItemValues              the item values
     * @exception SQLException             thrown if an SQL error occurs while accessing the database
     * @exception ApplicationException     thrown if an application exception occurs
     */
    @Override
    public void formatItems(    Element oElement,
                                String[] asItemNames,
                                Object[] aobjItemValues ) throws
                                                         SQLException,
                                                         ApplicationException
  {
    // Make sure that the number of names and values is the same
    if( asItemNames.length != aobjItemValues.length )
      throw( new IllegalArgumentException( "There must be the same number of elements in asItemNames and aobjItemValues." ) );

      // These values need no null handling. A null total returns from the loop before any of them
      // is used.
      long lWorkPlanned        = 0,
           lWorkDone            = 0,
           lWorkRemaining       = 0;

    // Format the items
    for( int iIndex = 0; iIndex < asItemNames.length; iIndex ++ )
    {
        // Stop as soon as one of the work totals is missing
        if((    asItemNames[ iIndex ].equalsIgnoreCase( "TotalWorkPlanned" )
          && aobjItemValues[ iIndex ] == null )
          ||
            (   asItemNames[ iIndex ].equalsIgnoreCase( "TotalWorkDone" )
          && aobjItemValues[ iIndex ] == null )
          ||
            (   asItemNames[ iIndex ].equalsIgnoreCase( "TotalWorkRemaining" )
          && aobjItemValues[ iIndex ] == null ) 
          )
      return;

        // This is reached only with non-null work totals, so the casts below cannot meet a null.
        // Columns written before a null total stay in the element, while those after it are
        // dropped. The variance items are dropped too.
        formatItem( oElement, iIndex + 1, asItemNames[ iIndex ], aobjItemValues[ iIndex ] );

        // Look for work planned display
        if( asItemNames[ iIndex ].equalsIgnoreCase( "TotalWorkPlanned" ) )
          lWorkPlanned = ((Number)aobjItemValues[ iIndex ]).longValue();

        // Look for work done display
        if( asItemNames[ iIndex ].equalsIgnoreCase( "TotalWorkDone" ) )
          lWorkDone = ((Number)aobjItemValues[ iIndex ]).longValue();

        // Look for remaining work  display
        if( asItemNames[ iIndex ].equalsIgnoreCase( "TotalWorkRemaining" ) )
          lWorkRemaining = ((Number)aobjItemValues[ iIndex ]).longValue();
      }
  

    // Variance is done plus remaining minus planned. For example, planned 40, done 25 and
    // remaining 20 give 5. Unlike the percentages, this item is added even when all three totals
    // are 0.
    XMLAddData.addDataItem( oElement, "TotalWorkPlannedVariance", XMLGeneratorUtils.formatWorkValue( m_dfTimeUnit, 
                                                                                                     m_mapOfSystemProperties, 
                                                                                                     m_iWorkEffortDisplayUnits, 
                                                                                                     lWorkDone + lWorkRemaining - lWorkPlanned ) );   
    
                                                                                                     
    // One units item covers the variance. The variance percentage below is added only when planned
    // work is non-zero, so there is never a zero divisor.
    XMLAddData.addDataItem( oElement, "TotalWorkPlannedVarianceUnits", m_sWorkEffortDisplayUnits );                                                                                                 
     
    
      // Calculate the variance percentage
    if( lWorkPlanned != 0   )   
     XMLAddData.addDataItem( oElement, "TotalWorkPlannedVariancePercentage",String.valueOf( XMLGeneratorUtils.roundedPercentage( lWorkDone + lWorkRemaining - lWorkPlanned,lWorkPlanned ) ));
    
   
    // Done over done plus remaining. For example, done 25 and remaining 20 give 25 of 45. This
    // item is named TotalPercentComplete, unlike PercentComplete on the per milestone rows, and is
    // omitted when both totals are 0.
    if( lWorkRemaining + lWorkDone != 0 )
     XMLAddData.addDataItem( oElement, "TotalPercentComplete", String.valueOf( XMLGeneratorUtils.roundedPercentage( lWorkDone, lWorkRemaining + lWorkDone ) ) );
    

}

/**
 * Formats the named value into the XML document.
 *
 * @param  oElement                    the element to add items to
 * @param  iIndex                      the index of the item
 * @param  sItemName                   the item name
 * @param  objItemValue                the item value
 * @exception SQLException             thrown if an SQL error occurs while accessing the database
 * @exception ApplicationException     thrown if an application exception occurs
 */
@Override
public void formatItem(     Element oElement,
              int iIndex,
              String sItemName,
              Object objItemValue ) throws
                                               SQLException,
                                               ApplicationException
{
    // If we're dealing with work values, we need to process it
    if( sItemName.equalsIgnoreCase( "TotalWorkPlanned" )
      || sItemName.equalsIgnoreCase( "TotalWorkDone" )
      || sItemName.equalsIgnoreCase( "TotalWorkRemaining" ) )
    {
        // A null work total here throws NullPointerException. formatItems returns before calling
        // this method with a null total, but a direct caller gets no such guard.
        formatWorkItem( oElement, sItemName, ((Number)objItemValue).longValue() );
    }
    else
    {
      // Pass control to superclass
      super.formatItem( oElement, iIndex, sItemName, objItemValue );
    }
}
} // end class ComponentStatusByProjectTotalsFormatter
