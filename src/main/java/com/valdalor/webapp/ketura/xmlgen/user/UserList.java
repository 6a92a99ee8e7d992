/*
 * Builds the user list recordset. It first writes a schema of column names and display sizes,
 * which is all that is produced when only the schema is requested. Otherwise it reads an optional
 * name filter and an optional active-state filter from request parameters or user properties,
 * flags the output as filtered when either is present, and runs a sortable query. The query's rows
 * are added to the root element with the caller's paging limits. Two required permissions are
 * declared for this list.
 */
package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generate the users list.
 */
public class UserList implements IXMLRecordsetGenerator {
  private static final PermissionBase[] REQUIRED_PERMISSIONS = { Permission.PERMISSION_VIEW_USERS, Permission.PERMISSION_VIEW_CONTACTS };
  
  /**
   * Column names handed to the sortable query procedure as the permitted sort keys.
   */
  private static final String[] PERMITTED_SORT_BY_VALUES = new String[] { 
    "UserName", "FirstName", "LastName", "GroupName", "Email", "JobTitle"
  };
  
  /**
   * The nine placeholders are filled in order by queryParams: two excluded user ids, the state
   * filter twice, then the name pattern five times. The name pattern is compared
   * case-insensitively against user name, email, and both "last first" and "first last" full
   * names.
   */
  private static final String SQL_GET_USER_LIST = 
    "SELECT\t\t" +
    "tblUsers.Active," +
    "\t\ttblUsers.UserName," +
    "\t\ttblUsers.UserId," +
    "\t\ttblUsers.GroupId," +
    "\t\ttblGroups.Name AS GroupName," +
    "\t\ttblContacts.Email," +
    "\t\ttblContacts.FirstName," +
    "\t\ttblContacts.LastName, " +
    "    tblContacts.JobTitle" +
    "\tFROM tblUsers" +
    "\t\tINNER JOIN tblGroups ON tblGroups.GroupId = tblUsers.GroupId" +
    "\t\tINNER JOIN tblContacts ON tblContacts.ContactId = tblUsers.ContactId" +
    "\tWHERE " +
    "     UserId <> ? AND UserId <> ?" +
    "      AND IFNOTNULL(?, ~tblUsers.Active = ?~) " +
    "\t   AND IFNOTNULL(?, ~UPPER(UserName) LIKE UPPER (?)" +
    "\t\t OR UPPER (Email) LIKE UPPER(?)" +
    "      OR (UPPER(LastName) || ' ' || UPPER(FirstName) LIKE UPPER(?))" +
    "      OR (UPPER(FirstName) || ' ' || UPPER(LastName) LIKE UPPER(?))~)";
  
  public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, Element elRoot) {
    return REQUIRED_PERMISSIONS;
  }  
  
  public void generate(IDatabase database, Connection connection, Element elRoot, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, int countLimit, int countSkip, boolean schemaOnly) throws SQLException, ApplicationException {    
    Element el = XMLAddData.addSchemaElement(elRoot);
    
    // Schema items are written before the schemaOnly check, so a schema-only call still returns
    // the column layout without running the query.
    XMLAddData.addSchemaItem(el, "UserName", 32);
    XMLAddData.addSchemaItem(el, "UserId", FieldDisplaySizes.SIZE_INTEGER);
    XMLAddData.addSchemaItem(el, "Active", 1);
    XMLAddData.addSchemaItem(el, "GroupId", FieldDisplaySizes.SIZE_INTEGER);
    XMLAddData.addSchemaItem(el, "GroupName", 64);
    XMLAddData.addSchemaItem(el, "Email", 64);
    XMLAddData.addSchemaItem(el, "FirstName", 64);
    XMLAddData.addSchemaItem(el, "LastName", 64);
    
    if (schemaOnly) {
      return;
    }
    
    // Reads filter text of up to 64 characters. Blank or whitespace-only text is turned into null
    // so that it does not act as a filter.
    String whereUserName         = ValueVerifier.parseParameterOrUserPropertyValueAsString(request, "ktFilterName", 64, false, false);
    if (whereUserName != null && whereUserName.trim().length() == 0) {
      whereUserName = null;
    }
    // Parsed as an integer using the configured digit grouping separator; null means no state
    // filter.
    Integer whereUserState  = ValueVerifier.parseParameterOrUserPropertyValueAsInteger(request, "ktFilterUserState", false, false, Admin.getDigitGroupingSeparator(database, connection));
    
    if (whereUserName != null || whereUserState != null) {
      // Marks the output as filtered when either filter is present, before the name is wrapped in
      // wildcards.
      XMLAddData.addFilteredMetaItem(elRoot, true);
    }      
    
    if (whereUserName != null) {
      // Wraps the trimmed text in % wildcards for a substring LIKE match, e.g. " ann " becomes
      // "%ann%".
      whereUserName = "%" + whereUserName.trim() + "%";
    }
    
    // Users 999 and 998 are excluded from the list
    Object queryParams[] = new Object[] { Constants.DELETED_USER_ID, Constants.USER_PERFORMING_ACTION_USER_ID, whereUserState, whereUserState, whereUserName, whereUserName, whereUserName, whereUserName, whereUserName };
    
    // Rows are formatted with the shared ItemFormatterImpl.FORMATTER. countLimit and countSkip are
    // passed through for paging, and the sort request is resolved against
    // PERMITTED_SORT_BY_VALUES.
    XMLAddData.addRecordsFromProcedure(elRoot, 
                                       ItemFormatterImpl.FORMATTER, 
                                       database, 
                                       connection, 
                                       new SortableQueryProcedure(SQL_GET_USER_LIST, request, elRoot, PERMITTED_SORT_BY_VALUES), 
                                       queryParams, 
                                       countLimit, 
                                       countSkip);   
  }  
}
