/*
 * Supplies the SQL for a user's favourite components. The inherited generateSAX runs it with the
 * logged-on user id and writes the rows as SAX records.
 */
package com.valdalor.webapp.ketura.xmlgen.favourite;

import com.valdalor.appserver.PermissionBase;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class FavouriteComponents extends Favourites
{
	/**
	 * ObjectTypeId 1 picks component favourites, and the one placeholder takes the user id.
	 */
	private final static String SQL_GET_FAVOURITES =
		"SELECT FavouriteId, ComponentId, Name, Description " +
		"FROM tblComponents " +
			"INNER JOIN tblFavourites ON tblComponents.ComponentId=tblFavourites.ObjectId " +
		"WHERE tblFavourites.ObjectTypeId = 1 " +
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
