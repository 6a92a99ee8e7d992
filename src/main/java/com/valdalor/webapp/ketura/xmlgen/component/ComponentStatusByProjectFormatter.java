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
 * Component Status by Project screen.
 * <P>
 * Formats Progress Status
 * </P>
 */

class ComponentStatusByProjectFormatter extends KeturaFormatterImpl {
  /**
   * Constructor.
   *
   * @param  oDatabase               a database interface object
   * @param  oConnection             an active database connection
   * @param  oLocale                 the desired locale
   * @exception SQLException         thrown if an SQL error occurs
   * @exception ApplicationException thrown if an application exception occurs
   */
  public ComponentStatusByProjectFormatter( IDatabase oDatabase,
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
      // All six totals start at 0. A missing or null column, such as a SUM over no rows, is
      // therefore treated as no work, and the variances below are still written.
      long lWorkPlanned         = 0,
           lWorkDone            = 0,
           lWorkRemaining       = 0,
           lProjectWorkPlanned  = 0,
           lProjectWorkDone     = 0,
           lProjectWorkRemaining= 0;
    
    // Make sure that the number of names and values is the same
    if( asItemNames.length != aobjItemValues.length )
      throw( new IllegalArgumentException( "There must be the same number of elements in asItemNames and aobjItemValues." ) );

    // Format the items
    for( int iIndex = 0; iIndex < asItemNames.length; iIndex ++ )
    {
        
        // Every column is written before its value is captured, and item indexes passed on are
        // 1-based. Any value captured below that is not a Number throws ClassCastException.
        formatItem( oElement, iIndex + 1, asItemNames[ iIndex ], aobjItemValues[ iIndex ] );


        // Look for work planned display
        if( asItemNames[ iIndex ].equalsIgnoreCase( "TotalWorkPlanned" ) )
          lWorkPlanned = ( aobjItemValues[ iIndex ] == null ) ? 0 : ((Number)aobjItemValues[ iIndex ]).longValue();

        // Look for work done display
        if( asItemNames[ iIndex ].equalsIgnoreCase( "TotalWorkDone" ) )
          lWorkDone = ( aobjItemValues[ iIndex ] == null ) ? 0 : ((Number)aobjItemValues[ iIndex ]).longValue();

        // Look for remaining work  display
        if( asItemNames[ iIndex ].equalsIgnoreCase( "TotalWorkRemaining" ) )
          lWorkRemaining = ( aobjItemValues[ iIndex ] == null ) ? 0 : ((Number)aobjItemValues[ iIndex ]).longValue();

        // Look for work planned display
        if( asItemNames[ iIndex ].equalsIgnoreCase( "TotalProjectWorkPlanned" ) )
          lProjectWorkPlanned = ( aobjItemValues[ iIndex ] == null ) ? 0 : ((Number)aobjItemValues[ iIndex ]).longValue();

        // Look for work done display
        if( asItemNames[ iIndex ].equalsIgnoreCase( "TotalProjectWorkDone" ) )
          lProjectWorkDone = ( aobjItemValues[ iIndex ] == null ) ? 0 : ((Number)aobjItemValues[ iIndex ]).longValue();

        // Look for remaining work  display
        if( asItemNames[ iIndex ].equalsIgnoreCase( "TotalProjectWorkRemaining" ) )
          lProjectWorkRemaining = ( aobjItemValues[ iIndex ] == null ) ? 0 : ((Number)aobjItemValues[ iIndex ]).longValue();

   }
   
    // Variance is done plus remaining minus planned. For example, planned 40, done 25 and
    // remaining 20 give 5, meaning over plan. A negative result means under plan. This item is
    // always added, even when all totals are 0.
    XMLAddData.addDataItem( oElement, "TotalWorkPlannedVariance", XMLGeneratorUtils.formatWorkValue( m_dfTimeUnit, 
                                                                                                     m_mapOfSystemProperties, 
                                                                                                     m_iWorkEffortDisplayUnits, 
                                                                                                     lWorkDone + lWorkRemaining - lWorkPlanned ) );
    // A single units item covers the variance. The variance percentage that follows is added only
    // when something was planned, which avoids dividing by zero. When nothing was planned, the
    // item is left out.
    XMLAddData.addDataItem( oElement, "TotalWorkPlannedVarianceUnits", m_sWorkEffortDisplayUnits );                                                                                                 
    
    // Calculate the variance percentage
    if( lWorkPlanned != 0   )   
     XMLAddData.addDataItem( oElement, "TotalWorkPlannedVariancePercentage",String.valueOf( XMLGeneratorUtils.roundedPercentage( lWorkDone + lWorkRemaining - lWorkPlanned,lWorkPlanned ) ));
    
   
    // Percent complete is done over done plus remaining. For example, done 25 and remaining 20
    // give 25 of 45. The item is omitted when both are 0.
    if( lWorkRemaining + lWorkDone != 0 )
     XMLAddData.addDataItem( oElement, "PercentComplete", String.valueOf( XMLGeneratorUtils.roundedPercentage( lWorkDone, lWorkRemaining + lWorkDone ) ) );
    
    // Project variance uses the qry1 totals. It is therefore the same on every milestone row of a
    // plan.
    XMLAddData.addDataItem( oElement, "TotalProjectWorkPlannedVariance", XMLGeneratorUtils.formatWorkValue( m_dfTimeUnit, 
                                                                                                     m_mapOfSystemProperties, 
                                                                                                     m_iWorkEffortDisplayUnits, 
                                                                                                     lProjectWorkDone + lProjectWorkRemaining -lProjectWorkPlanned ) );   
    
    // Calculate the variance percentage
    if( lProjectWorkPlanned != 0   )   
     XMLAddData.addDataItem( oElement, "TotalProjectWorkPlannedVariancePercentage",String.valueOf( XMLGeneratorUtils.roundedPercentage( lProjectWorkDone + lProjectWorkRemaining -lProjectWorkPlanned ,lProjectWorkPlanned ) ));

    // Omitted when the plan has neither work done nor work remaining, for the same zero divisor
    // reason as above.
    if( lProjectWorkRemaining + lProjectWorkDone != 0 )
     XMLAddData.addDataItem( oElement, "ProjectPercentComplete", String.valueOf( XMLGeneratorUtils.roundedPercentage( lProjectWorkDone, lProjectWorkRemaining + lProjectWorkDone ) ) );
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
      || sItemName.equalsIgnoreCase( "TotalWorkRemaining" ) 
      || sItemName.equalsIgnoreCase( "TotalProjectWorkPlanned" )
      || sItemName.equalsIgnoreCase( "TotalProjectWorkDone" )
      || sItemName.equalsIgnoreCase( "TotalProjectWorkRemaining" ) ) {
        // The six work totals are formatted in the display units. A null total is written as 0
        // rather than skipped.
        XMLAddData.addDataItem( oElement,
                                sItemName,
                                XMLGeneratorUtils.formatWorkValue( m_dfTimeUnit,
                                                                   m_mapOfSystemProperties,
                                                                   m_iWorkEffortDisplayUnits,
                                                                   objItemValue == null ? 0 :((Number)objItemValue).longValue() ) );
        // Each work total gets a companion item whose name is the column name plus "Units", for
        // example TotalWorkDoneUnits.
        XMLAddData.addDataItem( oElement,
                                sItemName + "Units",
                                m_sWorkEffortDisplayUnits );
   
    }
    else
    {
      // Pass control to superclass
      super.formatItem( oElement, iIndex, sItemName, objItemValue );
    }
}
} // end class ComponentStatusByProjectFormatter
