package com.valdalor.webapp.ketura.xmlgen.workjournal;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Subclass of KeturaSAXFormatterImpl to perform formatting of work journal.
 */
public class WorkJournalFormatter extends KeturaSAXFormatterImpl
{

    //
    // >>>>>>>>>>>>>>>>>>>>>>>>   Fields   <<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    // 
    
	/**
	 * The latest EndDateTime seen so far when the work entries are in ascending order.
	 */
	private Timestamp m_tsPreviousWorkEntryEndTime = null;

	/**
	 * The earliest StartDateTime seen so far when the work entries are in descending order.
	 */
	private Timestamp m_tsPreviousWorkEntryStartTime = null;
	
	/**
	 * The work journal is by default displayed in ascending order unless specified
	 * by false.
	 */
	private boolean m_fAscendingOrder = true;

    
    // 
	// >>>>>>>>>>>>>>>   Constructors   <<<<<<<<<<<<<<<<<<<<<<<<<<<<
	// 
	

	/**
	 * @param database
	 * @param connection
	 * @param fAscendingOrder if false then the work journal is displayed in descending order
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public WorkJournalFormatter(IDatabase database, Connection connection, Locale locale, String[] asCurrenteNOTToBeOutputDueToUsersPermissions, boolean fAscendingOrder) 
		throws SQLException, ApplicationException
	{
		super(database, connection, locale, asCurrenteNOTToBeOutputDueToUsersPermissions);
		// The flag picks which of the two tracking fields is used. Both fields keep their values
		// across calls, so one instance must format the rows of one journal, from first to last,
		// in the order chosen here.
		this.m_fAscendingOrder = fAscendingOrder;
	}

    

	// 
	// >>>>>>>>>>>>>>>>>>>   Methods   <<<<<<<<<<<<<<<<<<<<<<<<<<<<
	// 
	
	/**
     * Output each data item in the SAX handler.
     * <br />
     * The following calculated value is also added:
     * <br /><br />
     * The Overlap Element:
     * When the dates are in ascending order this tests if the start date and time of a work entry is earlier than the end date and time of
     * the previous work entry. When the dates are in descending order this tests if the end date and time of a work entry is later than the 
     * start date and time of the previous work entry.
     * <br /><br />
     * 
     * @param handler  the handler that the data items are to be added to
     * @param asItemNames  the names of the data items to add
     * @param aobjItemValues  the values of the data items corresponding to
     *               names with the same index in asItemNames
     *        (i.e. asItemNames[i] corresponds to aobjItemValues[i])
     * @exception SAXException
     * @exception SQLException
     * @exception ApplicationException
     */
    @Override
    public void formatItems(ContentHandler handler, String[] asItemNames,
            Object[] aobjItemValues)
        throws SQLException, ApplicationException, SAXException
    {
        
        // A length mismatch is rejected before anything is written to the handler.
        if (asItemNames.length != aobjItemValues.length)
            throw new IllegalArgumentException("There must be the same number" +
                " of elements in asItemNames and aobjItemValues.");

        // Either stays null if its column is missing from the row or its value is null.
        Timestamp tsStartDateTime = null;  
        Timestamp tsEndDateTime = null;
        
        for (int i = 0; i < asItemNames.length; i++)
        {
            // Every item is written before the overlap test runs, so an Overlap element always
            // follows the row's other items.
            formatItem(handler, i, asItemNames[i], aobjItemValues[i]);
            
            if (asItemNames[i].equalsIgnoreCase("StartDateTime"))
            {
                // The value must be a Timestamp or null; any other type throws ClassCastException.
                tsStartDateTime = (Timestamp)aobjItemValues[i];
            }
            
            if (asItemNames[i].equalsIgnoreCase("EndDateTime"))
            {
                tsEndDateTime = (Timestamp)aobjItemValues[i];
            }            
            
        }

        // This only runs with assertions enabled. Otherwise a missing start time throws
        // NullPointerException at the comparison below once a previous time is held.
        assert tsStartDateTime != null;
        
        if(m_fAscendingOrder)
        {
        	// The test is strict, so back-to-back entries do not overlap. If the latest end is
        	// 10:00, a start of 09:30 is flagged and a start of 10:00 is not.
        	if ( m_tsPreviousWorkEntryEndTime != null && tsStartDateTime.before(m_tsPreviousWorkEntryEndTime) )
        	{
        		XMLSAXAddData.addDataItem(handler, "Overlap", "1");
        	}	
        	
        	
            // Keeps the latest end time. Ends of 12:00 then 11:00 leave 12:00, so a third entry
            // starting at 11:30 is flagged. While the held time is null it takes the current end
            // even if that is null, and the entry after a null end is never flagged.
            if ( m_tsPreviousWorkEntryEndTime == null || 
            	   (tsEndDateTime != null && m_tsPreviousWorkEntryEndTime != null 
                   && tsEndDateTime.after(m_tsPreviousWorkEntryEndTime) ) )
            {
            	m_tsPreviousWorkEntryEndTime = tsEndDateTime;
            }
        }
        else
        {
        	// An entry without an end date and time is never marked as overlapping.
        	if ( (tsEndDateTime != null && m_tsPreviousWorkEntryStartTime != null &&
        		   tsEndDateTime.after(m_tsPreviousWorkEntryStartTime)) )
        	{
        		// Overlap is only added when true; no element means no overlap.
        		XMLSAXAddData.addDataItem(handler, "Overlap", "1");        		
        	}

        	// Keep the earliest start date and time seen so far.
        	if (m_tsPreviousWorkEntryStartTime == null || tsStartDateTime.before(m_tsPreviousWorkEntryStartTime))
        	{
        		m_tsPreviousWorkEntryStartTime = tsStartDateTime;
        	}                	  
        }		
    }

    
    /**
     * Output the data item to the SAX handler, adding the seconds and units
     * elements for a duration and formatting cost and date/time values.
     * 
     * @param handler
     * @param iColumnIndex  if a value in the result set, the number of the column, otherwise -1
     * @param sItemName
     * @param objItemValue
     * @throws NumberFormatException
     * @throws SAXException
     * @throws SQLException
     * @throws ApplicationException
     */
    @Override
    public void formatItem( ContentHandler handler, int iColumnIndex,
    	String sItemName, Object objItemValue )
        throws NumberFormatException, SAXException, SQLException,
        ApplicationException
    {

        // Item names are matched case-insensitively here and in formatItems.
        if (sItemName.equalsIgnoreCase("Duration") )
        {
        	if( objItemValue == null )
            {
    			// DurationSeconds is output even for a null duration, with a null value.
    			XMLSAXAddData.addDataItem(handler, "DurationSeconds", (String)null);        		
            }
        	else
        	{
        	    // The raw value is output unchanged, ahead of the formatted duration.
        	    XMLSAXAddData.addDataItem(handler, "DurationSeconds", String.valueOf( objItemValue ) );
        	}
        	
            // The value's string form must parse as an int. A fraction or a value outside int
            // range throws NumberFormatException.
            XMLSAXAddData.addDataItem(handler, sItemName, 
        		(objItemValue == null) ? null : XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, 
        				m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, 
            		Integer.parseInt(objItemValue.toString()) ));
            // The units are output whether or not the duration is null.
            XMLSAXAddData.addDataItem(handler, 
                                      "DurationUnits", 
                                      m_sWorkEffortDisplayUnits);
        }
        else if (sItemName.equalsIgnoreCase("WorkEntryDurationCost"))
        {
        	// Without permission, the literal NO_PERMISSION is written in place of the value.
        	if (shouldColumnBeOutput("WorkEntryDurationCost"))
        	{
        		if( objItemValue == null )
        		{
        			XMLSAXAddData.addDataItem(handler, sItemName, null);        		
        		}
        		else
        		{
        			// Other Number types pass when assertions are disabled. longValue drops a
        			// BigDecimal's fractional part, so 12.9 becomes 12.
        			assert 	(objItemValue instanceof Integer) || 
        					(objItemValue instanceof Long) ||
        					(objItemValue instanceof BigDecimal); 
        			
    				formatCurrencyItem(handler, sItemName, 
    					    		XMLGeneratorUtils.calculateCurrencyRoundedCostFromProductOfWorkAndHourlyCost(
    				                    ((Number)objItemValue).longValue(), 
	                                    shouldCurrencyValuesBeOutputToTwoDecimalPlaces() ));
        		}
        	}
        	else
        	{
        		XMLSAXAddData.addDataItem(handler, "WorkEntryDurationCost", 
        			"NO_PERMISSION");
        	}        
        }
        else if(sItemName.equalsIgnoreCase("StartDateTime") ||
        		sItemName.equalsIgnoreCase("EndDateTime") ) {
			// The value must be a Timestamp or null.
			super.formatDateAndTime(handler, sItemName, (Timestamp)objItemValue);
        }
        else
       	{
   	        super.formatItem(handler, iColumnIndex, sItemName, objItemValue);	
       	}

        
    }

	
}
