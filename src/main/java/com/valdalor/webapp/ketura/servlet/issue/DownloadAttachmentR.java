package com.valdalor.webapp.ketura.servlet.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.http.response.StreamServer;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet responsible for downloading an attachment from the database.
 */
public class DownloadAttachmentR extends AuthenticatedArticleServlet {

    /**
     * Gets the attachment with the given id.
     */
    private static final String SQL_GET_ATTACHMENT =
        "SELECT ContentType,Filename,Len,Object FROM tblIssueAttachments WHERE AttachmentId = ?";

    /**
     * Value for the content type used when the actual content type is not known
     */
    private static final String UNKNOWN_MEDIA_TYPE = "application/octet-stream";

    /**
     * @see com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet
     *          #doRequest(IDatabase,Connection,HttpServletRequest,HttpServletResponse)
     */
    protected void doRequest(IDatabase db, Connection dbCon, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException, SQLException, ServletException, IOException {

        String submitAction = RequestUtilities.getFormSubmitAction(req);
        if( submitAction.equals( "Download" ) )
        {
            handleDownloadAction( db, dbCon, req, res );
        }
        else
        {
            throw new ApplicationException( -101 );
        }
    }

    /**
     * Gets the specified attachment and returns it as the response to the client.
     *
     * @param db                                the database connector.
     * @param dbCon                             the database connection.
     * @param req                               the <code>HttpServletRequest</code> object associated with this request.
     * @param res                               the <code>HttpServletResponse</code> associated with this request.
     * @throws ApplicationException             if there is a problem getting the attachment.
     * @throws IOException                      if any errors occur while copying the attachment to the servlet response stream.
     * @throws SQLException                     if any errors occur while retrieving the attachment from the database.
     */
    protected void handleDownloadAction(IDatabase db, Connection dbCon, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException, IOException, SQLException {

        Integer attachmentId = ValueVerifier.parseParameterValueAsIntegerObjectId( req, "AttachmentId", true );

        User.checkUserHasPermission(db, dbCon, req, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());

        QueryProcedure getAttachmentQuery = new QueryProcedure(SQL_GET_ATTACHMENT,0);

        ResultSet rs = null;
        try {
            db.execute( dbCon, getAttachmentQuery, new Object[] {attachmentId} );
            rs = getAttachmentQuery.getResultSet();

            if (!rs.next()) {
                // A missing record fails before any header is set, and only the first matching row
                // is ever used.
                throw new ApplicationException(-10000, "Unable to find attachment record in database.");
            }

            // write the file as the response

            if (db.getObject(rs, "ContentType") != null) {
                res.setContentType((String)db.getObject(rs, "ContentType"));
            }
            else {
                res.setContentType(UNKNOWN_MEDIA_TYPE);
            }

            String filename = (String) db.getObject(rs, "Filename");
            int len = rs.getInt("Len");

            // nosniff tells the browser to use the declared content type rather than guessing one
            // from the bytes.
            res.setHeader("X-Content-Type-Options", "nosniff");
            // The filename is escaped so it stays inside the quoted parameter. For example, a"b\c
            // becomes a\"b\\c, and CR or LF characters are removed so the header cannot be split.
            res.setHeader("Content-Disposition", "attachment;filename=\"" + quoteFilename(filename) + "\";size = " + String.valueOf(len) + ";");

            // Len from the row is passed as the stream length, so it should match the stored
            // object's size.
            StreamServer.serveStream(res, rs.getBinaryStream("Object"), len);
        }
        finally {
            // - close down the result set and statements used after executing the query
            if (rs != null) {
                // rs stays null if execute throws, so it is closed only when it was obtained. The
                // query is closed in every case.
                rs.close();
            }
            getAttachmentQuery.close();
        }
    }

    /**
     * Prepares a filename for use inside a quoted Content-Disposition parameter.
     *
     * @param filename  the stored filename, may be null.
     * @return          the filename with quotes and backslashes escaped and line breaks removed.
     */
    private static String quoteFilename(String filename) {
        // Null comes back as an empty string, because the caller concatenates the result into the header.
        if (filename == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(filename.length());
        for (int i = 0; i < filename.length(); i++) {
            char c = filename.charAt(i);
            if (c == '\r' || c == '\n') {
                // Line breaks are dropped rather than escaped, because a header value cannot
                // contain them.
                continue;
            }
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
