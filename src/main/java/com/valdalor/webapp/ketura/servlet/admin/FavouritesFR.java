/*
 * Handles favourite form submissions for the logged-on user. An "Add" action stores a favourite
 * for the ObjectId and ObjectTypeId parameters. A "Remove" action deletes one by FavouriteId, and
 * any other action raises ApplicationException -101. Both paths commit on the connection and then
 * redirect to the URL from getReturnURL, which points either to the user home page or to the page
 * that shows the favourite's object.
 */
package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Favourites;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes the necessary modifications to the records corresponding to favourites
 * in the database.  
 *
 */
public class FavouritesFR extends AuthenticatedArticleServlet
{
	/**
	 * Action names are compared case-sensitively, so only the exact strings "Add" and "Remove"
	 * reach a handler.
	 */
	protected void doRequest(IDatabase oDatabase, Connection oDatabaseConnection, 
							 HttpServletRequest oRequest, HttpServletResponse oResponse)
		throws ApplicationException, SQLException, ServletException, IOException
	{
		String sAction = RequestUtilities.getFormSubmitAction (oRequest);
	
   		if (sAction.equals ("Add")) {
   			handleAddAction (oDatabase, oDatabaseConnection, oRequest, oResponse);
		}else if (sAction.equals ("Remove")) {
			handleRemoveAction (oDatabase, oDatabaseConnection, oRequest, oResponse);
		}else {
			throw new ApplicationException (-101);
		}
	}


	protected void handleAddAction (IDatabase oDatabase, Connection oDatabaseConnection, 
							 		HttpServletRequest oRequest, HttpServletResponse oResponse)
		throws ApplicationException, IOException, SQLException
	{
		Integer oObjectId = ValueVerifier.parseParameterValueAsIntegerObjectId (oRequest, "ObjectId", true);
		Integer oObjectTypeId = ValueVerifier.parseParameterValueAsIntegerObjectId (oRequest, "ObjectTypeId", true);
		
		// getReturnURL runs before the favourite is stored, so an unsupported ObjectTypeId raises its
		// error without saving the favourite.
		String sReturnURL = getReturnURL(oRequest, oObjectId, oObjectTypeId);
		
		// The favourite is stored against the logged-on user's id, and the commit comes before the
		// redirect, so the change is stored before the browser makes its next request.
		Favourites.addFavourite(oDatabase, oDatabaseConnection, User.getLoggedOnUserId (oRequest), oObjectId, oObjectTypeId);
		oDatabase.commit(oDatabaseConnection);
		
		sendRedirectResponse (oRequest, oResponse, sReturnURL, null);
	}
	
	/**
	 * A Referrer parameter equal to "HomePage" takes precedence, and then the object type is never
	 * examined, so even an unsupported type returns the home page. Otherwise, for example, type
	 * FAVOURITES_TYPE_ISSUE with object id 42 yields the location of "/Issues/IssueF.xml" followed
	 * by "?IssueId=42".
	 */
	private String getReturnURL(HttpServletRequest oRequest, Integer oObjectId, Integer oObjectTypeId)
	throws ApplicationException
	{
		String sURI = null;
		// The null test guards the equals call, and the comparison is case-sensitive.
		if ( (RequestUtilities.getUnsafeRequestParameter(oRequest, "Referrer") != null) && RequestUtilities.getUnsafeRequestParameter(oRequest, "Referrer").equals("HomePage") ){
			 sURI = URIs.getLocation (oRequest, "/User/HomePageF.xml");
		}else{
			// Map the favourite's object type to the page showing that object.
			switch (oObjectTypeId.intValue()) {
				case Constants.FAVOURITES_TYPE_COMPONENT:
					sURI = URIs.getLocation (oRequest, "/Topics/TopicF.xml") + "?ComponentId=" + oObjectId;
					break;
				case Constants.FAVOURITES_TYPE_ISSUE:
					sURI = URIs.getLocation (oRequest, "/Issues/IssueF.xml") + "?IssueId=" + oObjectId;
					break;
				case Constants.FAVOURITES_TYPE_TASK:
					sURI = URIs.getLocation (oRequest, "/Tasks/TaskF.xml") + "?TaskId=" + oObjectId;
					break;
				case Constants.FAVOURITES_TYPE_PROJECT_PLAN:
					sURI = URIs.getLocation (oRequest, "/Projects/ProjectF.xml") + "?ProjectPlanId=" + oObjectId;
					break;
				case Constants.FAVOURITES_TYPE_MILESTONE:
					sURI = URIs.getLocation (oRequest, "/Milestones/MilestoneF.xml") + "?MilestoneId=" + oObjectId;
					break;
				case Constants.FAVOURITES_TYPE_USER:
					sURI = URIs.getLocation (oRequest, "/Users/UserF.xml") + "?UserId=" + oObjectId;
					break;
				// Any type outside the six constants above is rejected here with error -1.
				default:
					throw new ApplicationException (-1, "Favourite type is not supported.");
			}
		}
		return sURI;
	}


	/**
	 * The stored favourite is read before it is removed because its ObjectId and ObjectTypeId are
	 * needed afterwards to build the redirect URL. The lookup is made with the logged-on user's
	 * id.
	 */
	protected void handleRemoveAction (IDatabase oDatabase, Connection oDatabaseConnection, 
							 		   HttpServletRequest oRequest, HttpServletResponse oResponse)
		throws ApplicationException, IOException, SQLException
	{
		Integer oFavouriteId = ValueVerifier.parseParameterValueAsIntegerObjectId (oRequest, "FavouriteId", true);
		InMemoryResultSet oFavouriteRS = Favourites.getFavourite(oDatabase, oDatabaseConnection, User.getLoggedOnUserId (oRequest), oFavouriteId);
		// Only the first row of the result set is read, and both columns are cast to Integer.
		Integer oObjectId = (Integer) oFavouriteRS.getObject(0, "ObjectId");
		Integer oObjectTypeId = (Integer) oFavouriteRS.getObject(0, "ObjectTypeId");
		
		Favourites.removeFavourite(oDatabase, oDatabaseConnection, User.getLoggedOnUserId (oRequest), oFavouriteId);
		oDatabase.commit(oDatabaseConnection);
		
		// Here getReturnURL runs after the commit, so if the stored type is unsupported, its error
		// is raised after the removal has already been committed.
		sendRedirectResponse (oRequest, oResponse, getReturnURL(oRequest, oObjectId, oObjectTypeId), null);
	}
	

}
