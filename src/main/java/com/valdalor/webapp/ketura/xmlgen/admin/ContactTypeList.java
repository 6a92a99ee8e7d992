/*
 * Produces the paged, sortable contact-type list for an admin page. generate always writes a
 * three-item schema and stops there for metadata-only requests. Otherwise it runs
 * SQL_CONTACT_TYPE_LIST through a SortableQueryProcedure and copies each row unchanged with
 * ItemFormatterImpl.FORMATTER. A single bound value decides whether the row with ContactTypeId -1
 * is listed.
 */
package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates the XML for the contact-type-list-page
 */
public class ContactTypeList implements IXMLRecordsetGenerator
{

    /** Minimum-Permission-Requirements */
    private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES };

    /**
     * ContactTypeId is not among the sort keys; only the name and the description can be sorted.
     */
    private static final String[] PERMITTED_SORT_BY_VALUES = { "ContactTypeName", "Description" };

    /**
     * When the bound value equals 0, every row matches; otherwise the row with ContactTypeId -1 is
     * left out. generate binds false when the raw attribute for the request is present.
     */
    private static final String SQL_CONTACT_TYPE_LIST = "SELECT ContactTypeId, ContactTypeName,  Description FROM tblContactTypes WHERE ? = 0 OR ContactTypeId <>-1";

    /*
     * (non-Javadoc)
     * 
     * @see com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator#getRequiredPermissions(javax.servlet.ServletContext,
     * javax.servlet.http.HttpServletRequest, org.w3c.dom.Element)
     */
    public PermissionBase[] getRequiredPermissions( ServletContext sc, HttpServletRequest request, Element elPageParametersXML )
    {
        return m_aiRequiredPermissions;
    }

    public void generate( IDatabase db, Connection dbc, Element elData, ServletContext sc, HttpServletRequest request, HttpServletResponse response, int iParameter, int iPageSize,
            boolean bMetaDataOnly ) throws SQLException, ApplicationException
    {
        Element elSchema;

        elSchema = XMLAddData.addSchemaElement( elData );

        // The schema is added before the metadata check, so metadata-only callers still receive
        // the column names and display sizes.
        XMLAddData.addSchemaItem( elSchema, "ContactTypeId", FieldDisplaySizes.SIZE_INTEGER );
        XMLAddData.addSchemaItem( elSchema, "ContactTypeName", 64 );
        XMLAddData.addSchemaItem( elSchema, "Description", 64 );

        if( bMetaDataOnly == true )
        {
            return;
        }

        // True exactly when the raw attribute value for this request and element is non-null. Its
        // negation is the single value bound to the query's placeholder.
        boolean bDummyValueRequired = (XMLGeneratorUtils.getPossiblyNullRawValueOfAttributeFor( request, elData ) != null);

        // The one-element array fills the single placeholder, and iParameter and iPageSize pass
        // the paging through unchanged.
        XMLAddData.addRecordsFromProcedure( elData,
                // Use simple copying from the query to the data element
                ItemFormatterImpl.FORMATTER,
                // Database database
                db,
                // Database connection
                dbc, new SortableQueryProcedure( SQL_CONTACT_TYPE_LIST, request, elData, PERMITTED_SORT_BY_VALUES ), new Object[] { !bDummyValueRequired }, iParameter, iPageSize );
    }
}
