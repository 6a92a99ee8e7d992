/*
 * Lists the version options of one component into a DOM element as Description, ComponentVersionId
 * and Version, ordered by Version. generate declares the schema, then stops early for schema-only
 * calls or when the request carries no component id. Otherwise it runs the query with
 * ItemFormatterImpl.FORMATTER, so the columns are written without extra derived items.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class ComponentVersionOptions
  implements IXMLRecordsetGenerator
{
    private static final String SQL_COMPONENT_VERSIONS_FOR_COMPONENT = "SELECT Description, ComponentVersionId, Version FROM tblComponentVersions WHERE ? IS NULL OR ComponentId = ? ORDER BY Version";

    /**
     * Requires no permission, unlike the other generators in this package.
     */
    public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, Element element)
    {
        return NO_PERMISSION_REQUIRED;
    }

    public void generate(IDatabase database, Connection connection, Element element, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, int iStartRecord, int iMaxRecords, boolean bSchemaOnly)
        throws SQLException, ApplicationException
    {
        // Declared before any early return, so every call writes the schema.
        Element schemaElement = XMLAddData.addSchemaElement(element);

        XMLAddData.addSchemaItem(schemaElement, "Description", 100);
        XMLAddData.addSchemaItem(schemaElement, "ComponentVersionId", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "Version", 32);

        if (bSchemaOnly) {
            return;
        }

        // A null id ends the output with only the schema.
        Integer componentId = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, element);

        if (componentId == null) {
            return;
        }

        // The statement has two placeholders, "? IS NULL" and "ComponentId = ?", so the same id is
        // bound to both. Null ids have already returned above, so the IS NULL test is false here
        // and the filter reduces to ComponentId equal to the id.
        Object[] aobjArguments = { componentId, componentId };

        // Uses ItemFormatterImpl.FORMATTER rather than a formatter built per request, so no locale
        // or work-unit formatting applies to these columns.
        XMLAddData.addRecordsFromProcedure(element, ItemFormatterImpl.FORMATTER, database, connection, new QueryProcedure("SELECT Description, ComponentVersionId, Version FROM tblComponentVersions WHERE ? IS NULL OR ComponentId = ? ORDER BY Version", 0), aobjArguments, iStartRecord, 0);
    }
}
