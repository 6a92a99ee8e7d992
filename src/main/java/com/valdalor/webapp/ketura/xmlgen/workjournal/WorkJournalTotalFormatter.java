package com.valdalor.webapp.ketura.xmlgen.workjournal;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Subclass of KeturaSAXFormatterImpl to perform formatting of work journal total.
 */
public class WorkJournalTotalFormatter extends KeturaSAXFormatterImpl
{

    
    // 
	// >>>>>>>>>>>>>>>   Constructors   <<<<<<<<<<<<<<<<<<<<<<<<<<<<
	// 
	

	/**
	 * @param database
	 * @param connection
	 * @param locale
	 * @param asCurrenteNOTToBeOutputDueToUsersPermissions the columns not to be output
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public WorkJournalTotalFormatter(IDatabase database, Connection connection, Locale locale, String[] asCurrenteNOTToBeOutputDueToUsersPermissions) 
		throws SQLException, ApplicationException
	{
		// Whether TotalCost is output depends on the exclusion array passed here.
		super(database, connection, locale, asCurrenteNOTToBeOutputDueToUsersPermissions);
	}

    
    /**
     * Output the data item to the SAX handler, formatting the total work done
     * and the total cost.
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

    	// The sum may arrive as a wider numeric type. Its string form must still parse as an int,
    	// so a total beyond int range throws NumberFormatException.
    	if (sItemName.equalsIgnoreCase("TotalWorkDone") )
        {
            XMLSAXAddData.addDataItem(handler, sItemName, 
            		XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, 
            	              m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, 
            		          Integer.parseInt(Utils.getNumber( objItemValue ).toString())));
            // The units element always follows the value.
            XMLSAXAddData.addDataItem(handler, "TotalWorkDoneUnits", 
                    				  m_sWorkEffortDisplayUnits);
        }
        else if(sItemName.equalsIgnoreCase("TotalCost"))
        {
       	    if (shouldColumnBeOutput("TotalCost"))
            {
                // longValue drops any fractional part of the summed product before the cost is
                // rounded.
                formatCurrencyItem(handler, sItemName, 
						    		XMLGeneratorUtils.calculateCurrencyRoundedCostFromProductOfWorkAndHourlyCost(
					                    Utils.getNumber( objItemValue ).longValue(), 
                                        shouldCurrencyValuesBeOutputToTwoDecimalPlaces() ));
            }
            else
            {
        		// WorkJournalFormatter writes the literal NO_PERMISSION here instead, so the two
        		// outputs can differ for the same missing permission.
        		formatItemPermissionNotGranted(handler, "TotalCost");
            }        
        }
        else
       	{
   	        super.formatItem(handler, iColumnIndex, sItemName, objItemValue);	
       	}

        
    }

	
}
