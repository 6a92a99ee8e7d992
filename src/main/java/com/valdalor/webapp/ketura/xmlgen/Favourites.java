package com.valdalor.webapp.ketura.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Lists the logged-on user's favourites as paged records.
 */
public class Favourites implements IXMLRecordsetGenerator {

  /**
   * Only Category is ordered, in descending order, so the query gives rows within one category no
   * fixed order.
   */
  private static final String SQL_GET_FAVOURITES =
    "SELECT FavouriteId,Category,Path,Parameters,LongTitle,ShortTitle,Hint " +
    "FROM tblFavourites " +
    "WHERE UserId=? " +
    "ORDER BY Category Desc";

  /**
   * This method should return PermissionBase[] containing names of permissions and their requested access
   * which the current user should have in order to execute the XMLGenerator.
   */
  public PermissionBase[] getRequiredPermissions(ServletContext sc, HttpServletRequest request, Element customData) {
    return NO_PERMISSION_REQUIRED;
  }

  /**
   * Adds the logged-on user's favourites as records to <code>generatedDataEl</code>.
   * Nothing is added for a schema-only request.
   */
  public void generate(IDatabase db, Connection cn, Element generatedDataEl,
                       ServletContext sc, HttpServletRequest request, HttpServletResponse response,
                       int pageSize, int pageNo, boolean schemaOnly) throws
    SQLException, ApplicationException {

    if (schemaOnly) {

      return;
    }

    final QueryProcedure getFavouritesProcedure = new QueryProcedure(SQL_GET_FAVOURITES, 0);

    // The single parameter binds UserId to the logged-on user, so only that user's rows are
    // returned; pageSize and pageNo are passed through unchanged.
    XMLAddData.addRecordsFromProcedure(generatedDataEl, ItemFormatterImpl.FORMATTER, db, cn, getFavouritesProcedure,
                                 new Object[] {com.valdalor.webapp.ketura.api.User.getLoggedOnUserId(request)}, pageSize, pageNo);
  }
}
