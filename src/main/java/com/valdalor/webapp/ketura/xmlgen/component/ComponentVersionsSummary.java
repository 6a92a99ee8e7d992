/*
 * Produces an XML recordset of component version rows, each holding a Version and a Description.
 * generate first writes a two-column schema and stops there on a schema-only request. Otherwise it
 * reads a space-separated set of version ids and a single component id from the request. It then
 * runs one prepared query whose IN list is sized to that set, binding the ids in order and the
 * component id last. Paging is left to XMLAddData through the first-record and maximum-record
 * arguments.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.Permission;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * This class generates data about component versions.
 *
 */
public class ComponentVersionsSummary implements IXMLRecordsetGenerator {
    
    /**
     * Every instance and every call share this one static array, because getRequiredPermissions
     * hands back the same array object each time.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
        Permission.PERMISSION_VIEW_TOPICS
    };
    
    /**
     * Holds only the head of the statement. generate appends one placeholder per version id,
     * closes the IN list, then adds the ComponentId filter and the ordering.
     */
    private static final String SQL_COMPONENT_VERSIONS =
    "SELECT Version, Description FROM tblComponentVersions WHERE  " +
    "ComponentVersionId IN (";
    
    public ComponentVersionsSummary() {

    }
    
    /**
     * {@inheritDoc}
     */
    public PermissionBase[] getRequiredPermissions(ServletContext servletContext,
            HttpServletRequest request,  Element xmlParameters) {
        
        return m_aiRequiredPermissions;
    }

    /**
     * {@inheritDoc}
     */
    public void generate(IDatabase t_DatabaseRef, Connection conApp,
            Element xmlParent, ServletContext servletContext, HttpServletRequest request,
            HttpServletResponse response, int iFirstRecord,
            int iMaximumRecords, boolean bGenerateSchemaOnly) throws SQLException,
            ApplicationException {
        
        // The schema element is created before the schema-only check, so both kinds of call get
        // the column definitions.
        Element xmlSchema = XMLAddData.addSchemaElement(xmlParent);
        
        // OUTPUT THE SCHEMA
        XMLAddData.addSchemaItem(xmlSchema, "Version", 64);
        XMLAddData.addSchemaItem(xmlSchema, "Description", 255);
        
        // Returning here skips all request parsing, so a schema-only call never reads or validates
        // the parameters.
        if (bGenerateSchemaOnly) {
            return;
        }

        // Splits the parameter value on spaces into a set, so a repeated id yields only one
        // placeholder.
        Set filteredVersions = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(request,
                "ComponentVersionsWithAssociatedIssues", true, true, ' ');
        
        Integer componentIdFilter = ValueVerifier.parseParameterValueAsIntegerObjectId(request,
                  "ComponentId", true);

        // The array sizing below dereferences the set, so this result must be non-null.
        assert filteredVersions != null;

        // version ids first, component id as the last parameter
        Object[] filterValues = new Object[filteredVersions.size() + 1];
        // With versions {3, 7} the array has length 3. toArray fills slots 0 and 1, and because
        // the array is longer than the set it also nulls slot 2. Set order does not matter for an
        // IN list.
        filteredVersions.toArray(filterValues);
        // Overwrites that trailing slot with the component id, matching the single ComponentId
        // placeholder that follows the IN list.
        filterValues[filteredVersions.size()] = componentIdFilter;

        // With two version ids the statement reads IN ( followed by two placeholders, then ) AND
        // ComponentId = ? ORDER BY Version, and three values are bound.
        XMLAddData.addRecordsFromProcedure(xmlParent,
                ItemFormatterImpl.FORMATTER,
                t_DatabaseRef,
                conApp,
                new QueryProcedure(
                    SQL_COMPONENT_VERSIONS + " " +
                    DbUtils.getSQLPreparedStatementParameterPlaceholders(filteredVersions.size()) +
                    " ) AND ComponentId = ? ORDER BY Version",
                    0),
                filterValues,
                iFirstRecord,
                iMaximumRecords);
    }
}
