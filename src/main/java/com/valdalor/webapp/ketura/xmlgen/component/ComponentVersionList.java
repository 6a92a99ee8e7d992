/*
 * Streams the versions of one component as SAX events: a four-column schema, then one record per
 * row of tblComponentVersions for that component id. Nothing is queried when only the schema is
 * wanted or when the request carries no component id. Each row goes through
 * ComponentVersionListFormatter, which adds a localized combined description. The query is wrapped
 * in a SortableQueryProcedure that receives the request, the data item and
 * PERMITTED_SORT_BY_VALUES.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ComponentVersionList implements IXMLSAXRecordsetGenerator
{
    /**
     * Returned directly by getRequiredPermissions, so all callers share this one array.
     */
    private static final PermissionBase[] m_aiRequiredPermissions =
    {
        Permission.PERMISSION_VIEW_TOPICS };

    /**
     * Column names given to SortableQueryProcedure as the permitted sort keys for this list.
     */
    private static final String[] PERMITTED_SORT_BY_VALUES =
    {
        "Version", "Description" };

    private static final String SQL_COMPONENT_VERSION_LIST = "SELECT Description, ComponentId, ComponentVersionId,Version FROM tblComponentVersions WHERE ComponentId = ?";

    public PermissionBase[] getRequiredPermissions(ServletContext servletContext,
                                                   HttpServletRequest request, KtDataItem dataItem)
    {
        return m_aiRequiredPermissions;
    }

    public void generateSAX(IDatabase database,
                            Connection connection,
                            KtDataItem dataItem,
                            ContentHandler contentHandler,
                            ServletContext servletContext,
                            HttpServletRequest request,
                            HttpServletResponse response,
                            int iStartRecord,
                            int iMaxRecords,
                            boolean bSchemaOnly)
        throws SQLException, ApplicationException, SAXException
    {
        // The start and end calls must bracket the schema items on the same content handler.
        XMLSAXAddData.startSchemaElement(contentHandler);

        XMLSAXAddData.addSchemaItem(contentHandler, "ComponentVersionId", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(contentHandler, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(contentHandler, "Description", 100);
        XMLSAXAddData.addSchemaItem(contentHandler, "Version", 32);

        XMLSAXAddData.endSchemaElement(contentHandler);

        // Schema-only calls end after the schema element has been closed.
        if (bSchemaOnly)
        {
            return;
        }

        // A missing id is allowed here; it ends the output with only the schema written.
        Integer componentId = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, dataItem);

        if (componentId == null) {
            return;
        }

        // Binds the statement's single ComponentId placeholder.
        Object[] aobjArguments = { componentId };

        // The statement has no ORDER BY of its own; SortableQueryProcedure gets the request and
        // data item to decide the ordering. iStartRecord and iMaxRecords are passed on for paging.
        XMLSAXAddData.addRecordsFromProcedure(contentHandler, new ComponentVersionListFormatter(database, connection, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)), database, connection, new SortableQueryProcedure("SELECT Description, ComponentId, ComponentVersionId,Version FROM tblComponentVersions WHERE ComponentId = ?", request, dataItem, PERMITTED_SORT_BY_VALUES), aobjArguments, iStartRecord, iMaxRecords);
    }
}
