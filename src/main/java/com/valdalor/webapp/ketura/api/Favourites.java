/*
 * Stores each user's favourite objects in tblFavourites, keyed by object id and object type id.
 * Adding first checks for a row with the same object, type and user and inserts only when none
 * exists, so repeated adds leave one row. Removal and lookup filter by both favourite id and user
 * id, so an id that belongs to another user matches no row. Each public method throws
 * NullPointerException for any null argument before touching the database.
 */
package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;

import java.sql.Connection;
import java.sql.SQLException;

public class Favourites
{
	/**
	 * Returns the object only when the favourite belongs to the given user.
	 */
	private static final String	SQL_GET_FAVOURITE						= "SELECT ObjectId,ObjectTypeId FROM tblFavourites WHERE FavouriteId = ? AND UserId = ?";
	private static final String	SQL_ADD_FAVOURITE						= "INSERT INTO tblFavourites (ObjectId,ObjectTypeId,UserId) VALUES (?,?,?)";
	private static final String	SQL_DELETE_FAVOURITE					= "DELETE FROM tblFavourites WHERE FavouriteId = ? AND UserId = ?";
	private static final String	SQL_CHECK_IF_FAVOURITE_ALREADY_EXISTS	= "SELECT FavouriteId FROM tblFavourites WHERE ObjectId = ? AND ObjectTypeId = ? AND UserId = ?";

	private Favourites()
	{
	}

	public static void addFavourite(IDatabase db, Connection cn, Integer iCurrentLoggedOnUserId, Integer iObjectId, Integer iObjectTypeId) throws SQLException, ApplicationException
	{
		if(db == null)
		{
			throw new NullPointerException("db must not be null.");
		}
		if(cn == null)
		{
			throw new NullPointerException("cn must not be null.");
		}
		if(iCurrentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		if(iObjectId == null)
		{
			throw new NullPointerException("iObjectId must not be null.");
		}
		if(iObjectTypeId == null)
		{
			throw new NullPointerException("iObjectTypeId must not be null.");
		}
		// One array serves both the existence check and the insert, because both statements take
		// object id, type id and user id in that order.
		final Object[] aoParameters = new Object[] {iObjectId, iObjectTypeId, iCurrentLoggedOnUserId};
		if(Utils.recordExists(db, cn, SQL_CHECK_IF_FAVOURITE_ALREADY_EXISTS, aoParameters) == false)
		{
			// The identity of the inserted row is not returned to the caller.
			Utils.executeUpdateProcedureAndReturnIdentity(db, cn, SQL_ADD_FAVOURITE, aoParameters);
		}
	}

	public static void removeFavourite(IDatabase db, Connection cn, Integer iCurrentLoggedOnUserId, Integer iFavouriteId) throws SQLException, ApplicationException
	{
		if(db == null)
		{
			throw new NullPointerException("db must not be null.");
		}
		if(cn == null)
		{
			throw new NullPointerException("cn must not be null.");
		}
		if(iCurrentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		if(iFavouriteId == null)
		{
			throw new NullPointerException("iFavouriteId must not be null.");
		}
		// An id that is absent or owned by another user matches zero rows.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_FAVOURITE, new Object[] {iFavouriteId, iCurrentLoggedOnUserId}, false);
	}

	public static InMemoryResultSet getFavourite(IDatabase db, Connection cn, Integer iCurrentLoggedOnUserId, Integer iFavouriteId) throws SQLException, ApplicationException
	{
		if(db == null)
		{
			throw new NullPointerException("db must not be null.");
		}
		if(cn == null)
		{
			throw new NullPointerException("cn must not be null.");
		}
		if(iCurrentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		if(iFavouriteId == null)
		{
			throw new NullPointerException("iFavouriteId must not be null.");
		}
		// Parameters follow the query's order: favourite id first, then user id.
		return Utils.getInMemoryResultSet(db, cn, SQL_GET_FAVOURITE, new Object[] {iFavouriteId, iCurrentLoggedOnUserId}, true);
	}
}
