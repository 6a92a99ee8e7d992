/*
 * Supplies the SQL that lists a user's favourite issues. The inherited generateSAX runs it with
 * the logged-on user id as its only parameter.
 */
package com.valdalor.webapp.ketura.xmlgen.favourite;

import com.valdalor.appserver.PermissionBase;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class FavouriteIssues extends Favourites
{
	/**
	 * ObjectTypeId 2 selects issue favourites. The LEFT JOIN keeps an issue whose state has no row
	 * in tblIssueStateTypes, and IsActive is null for that issue.
	 */
	private final static String SQL_GET_FAVOURITES =
		"SELECT FavouriteId, IssueId, tblIssues.State, IsActive, Summary " +
		"FROM tblIssues " +
			"INNER JOIN tblFavourites ON tblIssues.IssueId=tblFavourites.ObjectId " + 
			"LEFT JOIN tblIssueStateTypes ON tblIssueStateTypes.State=tblIssues.State " +
		"WHERE tblFavourites.ObjectTypeId = 2 " + 
			"AND tblFavourites.UserId = ? " + 
		"ORDER BY IssueId";
	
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
