/*
 * Builds an XML recordset listing the issues related to the issue named by the request, with their
 * type, severity, state and component names. generate writes the schema first and stops there on a
 * schema-only request. Otherwise it seeds a map with the issue id and hands it to
 * Issue.setRelatedIssues. Whatever keys remain after removing the issue itself become the IN list
 * of the query. Each row then goes through RelatedIssuesFormatter, which adds the Direct column
 * from the two relation columns the query returns.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * This web service provides a set of issues to which this issue is
 * associated by a relation. Issues directly related to this issue have
 * the Direct field set to 0. All others have the field set to -1.
 *
 */
public class RelatedIssues implements IXMLRecordsetGenerator 
{

        /**
         * Every request gets the same static array, so a caller that changes it changes it for all
         * later requests.
         */
        public PermissionBase[] getRequiredPermissions(ServletContext servletcontext
                , HttpServletRequest httpservletrequest, Element element)
        {
            return _aiRequiredPermissions;
        }  


    /**
     * View-issues is the only permission checked before generate runs.
     */
    private static final PermissionBase _aiRequiredPermissions[] = {
        Permission.PERMISSION_VIEW_ISSUES};
    /**
     * {0} becomes one placeholder per related id, and the two later placeholders both take the
     * issue id. Each nested derived table adds one looked-up name. Because these are inner joins,
     * an issue with no matching type, severity, state or component row is dropped. The two LEFT
     * JOINs give 0 when a relation row links the issue in that direction, and COALESCE turns a
     * missing match into -1.
     */
    private static final String SQL_GET_RELATED_ISSUES_DETAILS =

"	SELECT " +
        " 	COALESCE(DirectChild,-1) AS DirectRelation, " +
        "	COALESCE(DirectChild2,-1) AS DirectRelation2, " +
        " 	vw5.IssueId, " +
        " 	vw5.Severity, " +
        " 	vw5.Summary, " +
        " 	vw5.State, " +
        " 	vw5.ComponentName, " +
        " 	vw5.IssueTypeName, " +
        " 	vw5.ComponentId, " +
        " 	vw5.StateName, " +
        " 	vw5.SeverityName, " +
        " 	vw5.IsActive, " +
        " 	vw5.Weight " +
        " FROM ( " +
        " 	SELECT " +
        " 		vw4.*, " +
        " 		tblComponents.Name as ComponentName " +
        " 	FROM ( " +
        " 		SELECT " +
        " 			vw3.*, " +
        " 			tblIssueStateTypes.Name AS StateName,IsActive " +
        " 		FROM ( " +
        " 			SELECT " +
        " 				vw2.*, " +
        " 				tblIssueSeverityTypes.Name AS SeverityName, " +
        " 				tblIssueSeverityTypes.Weight " +
        " 			FROM ( " +
        " 				SELECT " +
        " 					vw1.*, " +
        " 					tblIssueTypes.Name AS IssueTypeName " +
        " 				FROM ( " +
        " 					SELECT " +
        " 						IssueId, " +
        " 						Severity, " +
        " 						Summary, " +
        " 						State, " +
        " 						ComponentId, " +
        " 						IssueType " +
        " 					FROM " +
        " 						tblIssues " +
        " 					WHERE " +
        " 						IssueId IN ({0})) AS vw1 " +
        " 					INNER JOIN tblIssueTypes ON vw1.IssueType=tblIssueTypes.IssueType " +
        " 				) AS vw2 " +
        " 				INNER JOIN tblIssueSeverityTypes ON vw2.Severity = tblIssueSeverityTypes.Severity " +
        " 			) AS vw3 " +
        " 			INNER JOIN tblIssueStateTypes ON vw3.State = tblIssueStateTypes.State " +
        " 		) AS vw4 " +
        " 		INNER JOIN tblComponents ON vw4.ComponentId = tblComponents.ComponentId " +
        " 	) AS vw5 " +
        " 	LEFT JOIN (SELECT 0 AS DirectChild, IssueId2 FROM tblIssueRelations WHERE	IssueId1= ?) AS tblDirectChild ON vw5.IssueId = tblDirectChild.IssueId2 " +
        " 	LEFT JOIN (SELECT 0 AS DirectChild2,IssueId1 FROM tblIssueRelations WHERE IssueId2= ?) AS tblDirectChild2 ON vw5.IssueId = tblDirectChild2.IssueId1" +
        "	ORDER BY IssueId";
    public RelatedIssues()
    { 
    }

    /**
     * Output is paged by startIndex and count, which are passed straight through to XMLAddData.
     */
    public void generate(IDatabase idatabase, Connection connection, Element recordsetElement, ServletContext servletcontext, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse, int startIndex, int count, boolean schemaOnly)
        throws SQLException, ApplicationException
    {
        // The schema is written before the schemaOnly check, so schema-only requests still
        // describe every column.
        Element schemaElement = XMLAddData.addSchemaElement(recordsetElement);
        XMLAddData.addSchemaItem(schemaElement, "Direct", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "Severity", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "Summary", 255);
        XMLAddData.addSchemaItem(schemaElement, "State", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "ComponentName", 128);
        XMLAddData.addSchemaItem(schemaElement, "IssueTypeName", 64);
        XMLAddData.addSchemaItem(schemaElement, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "StateName", 32);
        XMLAddData.addSchemaItem(schemaElement, "SeverityName", 64);
        XMLAddData.addSchemaItem(schemaElement, "Weight", FieldDisplaySizes.SIZE_INTEGER);
        if(schemaOnly)
            return;
        Integer  issueId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(httpservletrequest, recordsetElement);
        HashMap map = new HashMap();
        // The issue itself is put in the map so the call below can start from it.
        map.put(issueId, Boolean.TRUE);
        com.valdalor.webapp.ketura.api.Issue.setRelatedIssues(idatabase, connection, Boolean.TRUE, map);
        // Removing the issue stops it from being listed as related to itself.
        map.remove(issueId);
        Set   keys = map.keySet();
        Object params[];
        if(keys.size() > 0)
        {
          // The two extra slots hold the relation placeholders. For example, three related ids
          // give a length of 5: ids at 0 to 2 and the issue id at 3 and 4.
          params = new Object[keys.size() + 2];
          // Ids are stored in HashMap iteration order, which has no meaning here; the rows come
          // back sorted by the ORDER BY IssueId clause.
          Iterator iter = keys.iterator();
          for (int x=0;iter.hasNext(); x++)   
            params [x] = iter.next(); 
        }
        else
        {
           // With no related ids, a single null fills the IN list so it keeps one placeholder.
           // Since IssueId IN (NULL) matches no row, the recordset comes out empty.
           params = new Object[3];
           params[0] = null;
        }
        // The last two parameters are the relation placeholders for this issue.
        params[params.length - 2] = issueId;
        // Placeholders bind in SQL order, so the IN list comes first, then IssueId1 of the first
        // LEFT JOIN, then IssueId2 of the second.
        params[params.length - 1] = issueId;
        // The number of IN placeholders is the array length minus the two relation slots. That is
        // 3 for three related ids, and 1 in the null case.
        String sql = I18nUtils.replace(SQL_GET_RELATED_ISSUES_DETAILS, DbUtils.getSQLPreparedStatementParameterPlaceholders(params.length - 2));
        // The formatter gets the locale chosen for this request, which it can use when formatting
        // values.
        XMLAddData.addRecordsFromProcedure(recordsetElement,
                      new RelatedIssuesFormatter(idatabase, connection, Localization.getPreferredSupportedLocaleFromRequest(servletcontext, httpservletrequest))
                     ,idatabase,  connection
                     ,new QueryProcedure(sql, 0), params, startIndex, count);
    }
}
