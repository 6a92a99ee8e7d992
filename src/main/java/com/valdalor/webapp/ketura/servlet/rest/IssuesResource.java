package com.valdalor.webapp.ketura.servlet.rest;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.licence.runtime.KeturaLicenceFile;
import com.valdalor.webapp.ketura.servlet.RestAPIServlet;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST resource at /API/Issues. A POST of the form fields creates an issue in the named topic, of the
 * named type and severity, in the named milestone of the named project, as the user given by the
 * request's HTTP Basic credentials, and answers 201 Created with the issue page as its location.
 * RestAPIServlet supplies the database and its open connection as request attributes.
 */
@Path("/Issues")
public class IssuesResource
{
    @Context
    private HttpServletRequest request;

    @Context
    private ServletContext servletContext;

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response createIssue(
        @FormParam("IssueTopicName") String topicName,
        @FormParam("Summary") String summary,
        @FormParam("IssueType") String issueTypeName,
        @FormParam("IssueSeverity") String issueSeverityName,
        @FormParam("Description") String description,
        @FormParam("MilestoneName") String milestoneName,
        @FormParam("ProjectName") String projectName)
        throws ApplicationException, SQLException
    {
        IDatabase db = (IDatabase) request.getAttribute(RestAPIServlet.DATABASE_ATTRIBUTE_NAME);
        Connection cn = (Connection) request.getAttribute(RestAPIServlet.CONNECTION_ATTRIBUTE_NAME);

        int userId = getAuthenticatedUserId(db, cn);
        if (userId == User.UNAUTHENTICATED_USER)
        {
            return Response.status(Response.Status.UNAUTHORIZED).header("WWW-Authenticate", "Basic realm=\"Ketura\"").build();
        }

        // The same licence and permission checks as the add issue form.
        KeturaLicenceFile klf = KeturaLicenceFile.getKeturaLicenceFileObjectFromServletContext(servletContext);
        if (klf.hasLicenceExpired())
            throw new ApplicationException(-14005, "Issue cannot be created because licence has expired.");
        if (klf.isLicenceWithdrawn(servletContext))
            throw new ApplicationException(-14014, "Issue cannot be created because licence is withdrawn.");
        if (!User.hasPermission(db, cn, Integer.valueOf(userId), Permission.PERMISSION_MODIFY_ISSUES.getPermissionId()))
        {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        Integer componentId = Component.getComponentIdByComponentName(db, cn, topicName);
        Integer issueType = Issue.getIssueTypeIdByIssueTypeName(db, cn, issueTypeName);
        Integer severity = Issue.getIssueSeverityIdByIssueSeverityName(db, cn, issueSeverityName);
        Integer milestoneId = null;
        if (milestoneName != null && projectName != null)
        {
            milestoneId = Milestone.getMilestoneIdFromMilestoneName(db, cn, projectName, milestoneName);
        }

        Issue.IssueDetails issueDetails = Issue.createIssue(db, cn, Integer.valueOf(userId), summary, description == null ? "" : description,
            issueType, severity, componentId, null, null, null, milestoneId);
        db.commit(cn);

        return Response.created(URI.create(request.getRequestURL().toString()).resolve(request.getContextPath() + "/Issues/IssueF.xml?IssueId=" + issueDetails.getNewIssueId())).build();
    }

    /**
     * Returns the id of the user named by the request's HTTP Basic credentials, or
     * User.UNAUTHENTICATED_USER when there are none or they do not match an active user.
     */
    private int getAuthenticatedUserId(IDatabase db, Connection cn) throws SQLException, ApplicationException
    {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
        {
            return User.UNAUTHENTICATED_USER;
        }
        String credentials;
        try
        {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return User.UNAUTHENTICATED_USER;
        }
        int colon = credentials.indexOf(':');
        if (colon <= 0)
        {
            return User.UNAUTHENTICATED_USER;
        }
        return User.canAuthenticate(db, cn, credentials.substring(0, colon), credentials.substring(colon + 1));
    }
}
