/*
 * Lists component versions as options, ordered by Version, with no permission check. The component
 * is chosen in one of two ways. First, a ComponentId is parsed by ValueVerifier from the request
 * or user property. If that yields nothing, the ComponentId stored on the issue whose id is the
 * request's object id is used. Both paths go through addRecords, which passes the caller's start
 * index and a fixed 0 for the last argument. If neither source gives a value, only the schema is
 * added.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import org.w3c.dom.Element;

/**
 * The list of component versions for an issue.
 * Note that 0, 1 or more records can be returned.
 *
 */
public class ComponentVersionOptionsForIssue implements IXMLRecordsetGenerator
{
    /**
     * Looks up the ComponentId of one issue; the result is read by column name through
     * Utils.getRecordItem.
     */
    private static final String SQL_GET_COMPONENT_ID =
        "SELECT ComponentId FROM tblIssues WHERE IssueId = ?";

    /**
     * The single placeholder receives the ComponentId fetched from the issue, so only that
     * component's versions are listed.
     */
    private static final String SQL_GET_COMPONENT_VERSIONS_FOR_ISSUE =
        "SELECT tblComponentVersions.Description, " +
            " tblComponentVersions.ComponentVersionId, " +
            "tblComponentVersions.Version " +
        "FROM tblComponentVersions " +
        "WHERE ComponentId = ?" +
        " ORDER BY Version";

    /**
     * Both placeholders take the same value. For id 3, "3 IS NULL" is false, so only rows with
     * ComponentId 3 remain. A null value would make the first test true and return every version,
     * but this query is only run from the branch where the id is not null.
     */
    private static final String SQL_COMPONENT_VERSION_FOR_COMPONENT =
        "SELECT " +
            "Description, " +
            "ComponentVersionId, " +
            "Version FROM tblComponentVersions " +
        "WHERE ? IS NULL OR ComponentId = ? " +
        "ORDER BY Version";

    public PermissionBase[] getRequiredPermissions(final javax.servlet.ServletContext servletContext,
                                                   final javax.servlet.http.HttpServletRequest request,
                                                   final org.w3c.dom.Element elmRequestedObject)
    {
        // No permission is needed, so any caller can list versions this way.
        return NO_PERMISSION_REQUIRED;
    }


    public void generate(final com.valdalor.application.db.IDatabase db,
                         final java.sql.Connection con,
                         final org.w3c.dom.Element elmRequestedObject,
                         final javax.servlet.ServletContext servletContext,
                         final javax.servlet.http.HttpServletRequest request,
                         final javax.servlet.http.HttpServletResponse response,
                         final int iStartIndex,
                         final int iMaxRecords,
                         final boolean bzGetSchema) throws java.sql.SQLException,
                                                           com.valdalor.application.ApplicationException
    {
        // The schema is added before the schema-only check, so it appears in both kinds of
        // response.
        final Element elmSchema = XMLAddData.addSchemaElement(elmRequestedObject);

        XMLAddData.addSchemaItem(elmSchema, "Description", 100);
        XMLAddData.addSchemaItem(elmSchema, "ComponentVersionId", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(elmSchema, "Version", 32);

        // Returning here also skips Admin.getDigitGroupingSeparator and the parameter parsing, so
        // schema-only requests make no database call.
        if (bzGetSchema) return;

        // The digit grouping separator is read from the database on every full request and handed
        // to the parser along with the parameter name; the two false flags are passed as given.
        Integer iComponentId = ValueVerifier.parseParameterOrUserPropertyValueAsInteger(
                request,
                "ComponentId",
                false,
                false,
                Admin.getDigitGroupingSeparator(db, con));

        // First see if they supplied a ComponentId as a request parameter or user property
        if (iComponentId != null)
        {
            // Both placeholders of SQL_COMPONENT_VERSION_FOR_COMPONENT are filled with the same
            // non-null id.
            addRecords(db,
                       con,
                       elmRequestedObject,
                       iStartIndex,
                       SQL_COMPONENT_VERSION_FOR_COMPONENT,
                       new Object[]{iComponentId, iComponentId});
        }
        // Otherwise use the component of the issue given by the object id attribute, if there is one
        else if (XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, elmRequestedObject) != null)
        {
            // The object id is read twice: with the possibly-null variant for the test, then with
            // the non-null variant here. Two queries run in order. For issue 42 with ComponentId
            // 3, getRecordItem returns 3, then the versions with ComponentId 3 are listed by
            // Version.
            addRecords(db,
                       con,
                       elmRequestedObject,
                       iStartIndex,
                       SQL_GET_COMPONENT_VERSIONS_FOR_ISSUE,
                       new Object[]
                       {
                           Utils.getRecordItem(db,
                                               con,
                                               SQL_GET_COMPONENT_ID,
                                               new Object[]{XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(
                                                               request,
                                                               elmRequestedObject)},
                                               "ComponentId")
                       });
        }
    }

    /**
     * The shared last step of both branches. It wraps the chosen SQL in a QueryProcedure and binds
     * the parameter array in order. It passes the start index on, with a fixed 0 for the last
     * paging argument, so generate's iMaxRecords is not forwarded to either query.
     */
    private void addRecords(final com.valdalor.application.db.IDatabase db,
                            final java.sql.Connection con,
                            final org.w3c.dom.Element elmRequestedObject,
                            final int iStartIndex,
                            final String SQL,
                            final Object[] oaParameters) throws java.sql.SQLException,
                                                                com.valdalor.application.ApplicationException
    {
        // The parameter array must hold one value per placeholder in the SQL given, in the same
        // order.
        XMLAddData.addRecordsFromProcedure(elmRequestedObject,
                                           ItemFormatterImpl.FORMATTER,
                                           db,
                                           con,
                                           new QueryProcedure(SQL,
                                                              0),
                                           oaParameters,
                                           iStartIndex,
                                           0);
    }
}
