/*
 * Streams the versions of one component as SAX records. The query starts from tblComponents and
 * left-joins tblComponentVersions, so a component with no versions still gives a row. Both
 * placeholders are bound to the component id from the request. A null id stops output after the
 * schema. Rows are written by a ComponentVersionListFormatter built for each call from the
 * database, the connection and the request's preferred supported locale. Viewing needs the view
 * topics permission.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentVersionListFormatter;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;

/**
 * List of all the component versions for the supplied component.
 * Note that 0, 1 or more records can be returned.
 * This does not raise an error when a component has no versions, it lists
 * the component's details.
 *
 */
public class ComponentVersionList implements IXMLSAXRecordsetGenerator
{
    /**
     * A single shared array with the view topics permission.
     */
    private final static PermissionBase[] m_aiRequiredPermissions = new PermissionBase[]{Permission.PERMISSION_VIEW_TOPICS};

    /**
     * The join compares tblComponentVersions.ComponentId to the bound id, and the WHERE limits
     * tblComponents to that same id. Each matching component row therefore pairs with every
     * version of it. For component 5 with versions 1.0 and 2.0, two rows come back. With no
     * versions, one row comes back whose version columns are null, and the IF expressions turn
     * DisplayReportedIn and DisplayFixedIn into a SMALLINT 0. An id with no tblComponents row
     * gives no rows.
     */
    private static final String SQL_COMPONENT_VERSION_LIST =
        "SELECT " +
            " tblComponentVersions.Description, " +
            " tblComponentVersions.ComponentId, " +
            " ComponentVersionId, " +
            " Version, " +
            "IF (tblComponentVersions.ComponentId IS NULL, CAST (0 AS SMALLINT), tblComponents.DisplayReportedIn) AS DisplayReportedIn, " +
            "IF (tblComponentVersions.ComponentId IS NULL, CAST (0 AS SMALLINT), tblComponents.DisplayFixedIn) AS DisplayFixedIn " +
        "FROM " +
            " tblComponents " +
            "LEFT JOIN tblComponentVersions " +
                "ON tblComponentVersions.ComponentId = ? " +
        "WHERE " +
            " tblComponents.ComponentId = ?";

    public PermissionBase[] getRequiredPermissions(final javax.servlet.ServletContext servletContext,
                                                   final javax.servlet.http.HttpServletRequest request,
                                                   final KtDataItem objectReference)
    {
        return m_aiRequiredPermissions;
    }


    public void generateSAX(final com.valdalor.application.db.IDatabase db,
                            final Connection con,
                            final KtDataItem objectReference,
                            final ContentHandler contentHandler,
                            final ServletContext servletContext,
                            final HttpServletRequest request,
                            final HttpServletResponse response,
                            final int iStartIndex,
                            final int iMaxRecords,
                            final boolean bzSchemaOnly)
        throws java.sql.SQLException,
                com.valdalor.application.ApplicationException,
                org.xml.sax.SAXException
    {
        // The schema element is opened and closed around the items before any early return, so it
        // is complete whatever happens next.
        XMLSAXAddData.startSchemaElement(contentHandler);
        XMLSAXAddData.addSchemaItem(contentHandler, "ComponentVersionId", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(contentHandler, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(contentHandler, "Description", 100);
        XMLSAXAddData.addSchemaItem(contentHandler, "Version", 32);
        // DisplayReportedIn and DisplayFixedIn get a size of 1, fitting the SMALLINT 0 the query
        // gives when a component has no versions.
        XMLSAXAddData.addSchemaItem(contentHandler, "DisplayReportedIn", 1);
        XMLSAXAddData.addSchemaItem(contentHandler, "DisplayFixedIn", 1);
        XMLSAXAddData.endSchemaElement(contentHandler);

        // Schema-only requests end here, before the id is read.
        if (bzSchemaOnly) return;

        // The possibly-null variant is used so a missing id can be handled by the check below
        // rather than by the utility.
        Integer iComponentId = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, objectReference);

        // With no component id, the schema has already been streamed and no query runs, so the
        // output has no records.
        if (iComponentId == null) return;

        // The formatter is built on every call with db, con and the locale picked from the
        // request. The two-element array fills the join placeholder first and the WHERE
        // placeholder second, both with the same id. Start index and maximum records are passed
        // through.
        XMLSAXAddData.addRecordsFromProcedure(contentHandler,
                                              new ComponentVersionListFormatter(db,
                                              con,
                                              com.valdalor.appserver.servlet.Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)),
                                              db,
                                              con,
                                              new QueryProcedure(SQL_COMPONENT_VERSION_LIST, 0),
                                              new Object[]{iComponentId, iComponentId},
                                              iStartIndex,
                                              iMaxRecords);
    }
}
