package com.valdalor.webapp.ketura.xmlgen.favourite;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.xml.KtDataItem;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class FavouriteUsers extends Favourites
{
	/**
	 * The inner join to tblContacts drops a favourite user who has no matching contact row. The
	 * one placeholder is the logged-on user id.
	 */
	private final static String SQL_GET_FAVOURITES =
		"SELECT FavouriteId, tblUsers.UserId, tblUsers.UserName, tblContacts.FirstName, tblContacts.LastName " +
		"FROM tblUsers " +
			"INNER JOIN tblFavourites ON tblUsers.UserId=tblFavourites.ObjectId " +
			"INNER JOIN tblContacts ON tblUsers.ContactId = tblContacts.ContactId " +
		"WHERE tblFavourites.ObjectTypeId = 6 " + 
			"AND tblFavourites.UserId = ? " + 
		"ORDER BY tblUsers.UserName";

	/**
	 * Overrides the three-argument form from Favourites with the same result.
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, KtDataItem dataItem)
		throws ApplicationException
	{
		// Anyone can read/delete favourites of type user.
		// Anyone can create a favourite of type user.
		return NO_PERMISSION_REQUIRED;
	}
	
	/** @return Stored-procedure name or a valid SQL statement. */	
	public String getSqlStatement()
	{
		return SQL_GET_FAVOURITES;
	}
}
