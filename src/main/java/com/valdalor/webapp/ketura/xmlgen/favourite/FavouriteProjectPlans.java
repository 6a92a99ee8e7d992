/*
 * Supplies the SQL for a user's favourite project plans. The inherited generateSAX runs it with
 * the logged-on user id.
 */
package com.valdalor.webapp.ketura.xmlgen.favourite;

import com.valdalor.appserver.PermissionBase;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class FavouriteProjectPlans extends Favourites
{
	/**
	 * ObjectTypeId 4 selects project plan favourites, and the one placeholder takes the user id.
	 */
	private final static String SQL_GET_FAVOURITES =
		"SELECT FavouriteId, ProjectPlanId, Name FROM tblProjectPlans " +
			"INNER JOIN tblFavourites ON tblProjectPlans.ProjectPlanId=tblFavourites.ObjectId " +
		"WHERE tblFavourites.ObjectTypeId = 4 " + 
			"AND tblFavourites.UserId = ? " + 
		"ORDER BY Name";
	
    public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request)
	{
		return NO_PERMISSION_REQUIRED;
	}
	
	/** @return Stored-procedure name or a valid SQL statement. */
	public String getSqlStatement()
	{
		return SQL_GET_FAVOURITES;
	}
}
