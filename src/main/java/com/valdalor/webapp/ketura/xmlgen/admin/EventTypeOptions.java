package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.L10n;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * This class generates available event type options for Ketura events.
 */
public class EventTypeOptions implements IXMLRecordsetGenerator
{

    /**
     * Returns the permissions required for all method calls for this class.  In this case no permissions are required.
     *
     * @param context Holds the servlet context for the method
     * @param request The object's request
     * @param element The XML element that shall hold generated nodes
     * @return  the permissions required for all method calls for this class.
     */
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element element)
    {
        // Any caller may list event types, because no permission is checked.
        return NO_PERMISSION_REQUIRED;
    }

    /**
     * Generates a series of 'option' elements to list a possible Event type, for events within Ketura.
     *
     * @param database          The database
     * @param connection        The connection to the database into which to add data
     * @param element           The xml 'list' element into which to add options
     * @param context           ServletContext object for the method call
     * @param request           HttpServletRequest object of the method call
     * @param response          HttpServletResponse object for writing to output
     * @param metaIndex         The index of the meta information in the XMLData object
     * @param start             The starting index into the list of options to generate
     * @param schemaOnly        Tells whether to use only the schema (true) or use data->record-> as well (false)
     */
    public void generate(IDatabase database, Connection connection, Element element, ServletContext context, HttpServletRequest request,
        HttpServletResponse response, int metaIndex, int start, boolean schemaOnly) throws SQLException, ApplicationException
    {

        // This entry point always uses the UK locale and keeps every event type, including system
        // types.
        generateOptions( element, metaIndex, schemaOnly, Locale.UK, false );
    }

    /**
     * Generate event options locale.
     *
     * @param element           the element
     * @param metaIndex         the meta index
     * @param schemaOnly        the schema only
     * @param locale            the locale
     * @param skipSystemTypes   when true, only event types with ids from -1999 to -1000 are listed
     */
    public static void generateOptions( Element element, int metaIndex, boolean schemaOnly, Locale locale, boolean skipSystemTypes )
    {
        // The schema is added on every call, and comes before any records.
        Element schemaElement = XMLAddData.addSchemaElement( element );

        // add the schema elements
        XMLAddData.addSchemaItem( schemaElement, "EventTypeId", FieldDisplaySizes.SIZE_INTEGER );
        XMLAddData.addSchemaItem( schemaElement, "Name", 64 );
        XMLAddData.addSchemaItem( schemaElement, "Description", 4000 );
        XMLAddData.addSchemaItem( schemaElement, "Category", 4000 );

        if (schemaOnly)
            return;

        // Each map key is an Integer event type id, and each value is a String array holding name,
        // description and category. The record count metadata uses the size of the whole map,
        // including entries skipped below.
        Map eventTypeInfo = L10n.getEventTypeInformationMap( locale );

        // Records appear in the map's own iteration order; nothing here sorts them.
        Iterator it = eventTypeInfo.entrySet().iterator();
        while( it.hasNext() )
        {
            Map.Entry entry = (Map.Entry) it.next();

            Integer eventTypeID = ( Integer ) entry.getKey();

            // With skipSystemTypes, only ids from -1999 to -1000 inclusive are kept. For example,
            // -1500 is kept, while -999 and -2000 are skipped.
            if( skipSystemTypes && (
                            ( eventTypeID.intValue() > EventType.EVENT_ID_HIGHEST_ISSUE_CATEGORY_EVENT_TYPE_ID ) ||
                            ( eventTypeID.intValue() < EventType.EVENT_ID_LOWEST_ISSUE_CATEGORY_EVENT_TYPE_ID )
                        ) )
                continue;

            // Each kept entry gets its own record element under the list element.
            Element recordElement = XMLAddData.addRecordElement( element );

            XMLAddData.addDataItem( recordElement, "EventTypeId", String.valueOf( eventTypeID ) );
            // Index 0 is the name, 1 the description and 2 the category. A value array with fewer
            // than three entries throws ArrayIndexOutOfBoundsException.
            XMLAddData.addDataItem( recordElement, "Name", ( ( String[] ) entry.getValue() )[0] );
            XMLAddData.addDataItem( recordElement, "Description", ( ( String[] ) entry.getValue() )[1] );
            XMLAddData.addDataItem( recordElement, "Category", ( ( String[] ) entry.getValue() )[2] );

        }

        // Add number of records metadata
        XMLAddData.addMetaItem( element, metaIndex, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST, eventTypeInfo.size() );
    }

}
