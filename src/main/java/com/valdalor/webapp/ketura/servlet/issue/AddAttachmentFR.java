/*
 * Handles a multipart form that uploads one file as an attachment to an issue, or cancels back to
 * the issue. doRequest parses every part of the request, collecting the form fields and the file
 * part, then branches on the pressed button. On Apply, it opens the file's stream and hands all
 * values to handleApplyAction, which validates them, checks permission, stores the attachment,
 * commits and redirects. The stream is closed afterwards whatever happens. On Cancel, it redirects
 * to the issue page's Related tab without touching the database.
 */
package com.valdalor.webapp.ketura.servlet.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

public class AddAttachmentFR extends AuthenticatedArticleServlet {
    /**
     * Upper bound on the length of a client-supplied content type; a longer value is rejected in
     * handleApplyAction.
     */
    private static final int MAX_CONTENT_TYPE_LENGTH = 256;

    @Override
    protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException, ServletException {
        // Checked before parsing because parseRequest only reads multipart bodies; a plain form
        // post fails here with -101.
        if (!ServletFileUpload.isMultipartContent(request))
            throw new ApplicationException (-101, "A file upload request was expected.");

        // Each value stays null, or zero for the size, when its form part is absent, and
        // handleApplyAction rejects the missing ones.
        Integer iIssueId = null;
        String sDescription = null;
        String sFileName = null;
        String sContentType = null;
        String sAction = null;
        String sDebug = null;
        long lFileSize = 0;
        InputStream abAttachmentStream = null;
        FileItem fi;
        FileItem fiAttachment = null;

        try {
            DiskFileItemFactory factory = new DiskFileItemFactory();

            ServletFileUpload upload = new ServletFileUpload(factory);
            // Per-file limit of 10485760 bytes (10 × 1024 × 1024); a larger file makes
            // parseRequest throw a FileUploadException, which becomes -12034 below.
            upload.setFileSizeMax(10485760L);
            // Part headers, including the file name, are decoded as UTF-8, so non-ASCII names keep
            // their characters.
            upload.setHeaderEncoding("UTF-8");
            List<FileItem> items = upload.parseRequest(request);

            // If several file parts are sent, the last one wins, because each one overwrites the
            // name, type, size and item.
            for (Object item2 : items) {
                fi = (FileItem) item2;
                if (fi.isFormField()) {
                    if (fi.getFieldName().equals("Description"))
                        sDescription = fi.getString("UTF-8").trim();
                    // Any field whose name starts with ktButton is treated as the pressed button,
                    // and its value ("Apply" or "Cancel") becomes the action.
                    if (fi.getFieldName().startsWith("ktButton"))
                        sAction = fi.getString("UTF-8");
                    if (fi.getFieldName().equals("IssueId")) {
                        try {
                            // A non-numeric or empty IssueId makes valueOf throw, which is
                            // reported as -10002.
                            iIssueId = Integer.valueOf(fi.getString("UTF-8"));
                        } catch (NumberFormatException e) {
                            throw new ApplicationException (-10002, "Cannot convert IssueId request parameter value into an Integer.");
                        }
                    }
                    if (fi.getFieldName().equals("debug"))
                        sDebug = fi.getString("UTF-8");
                } else {
                    // Keeps only the part after the last path separator, e.g. "C:\docs\a.txt"
                    // gives index 7 and name "a.txt", and "a.txt" alone gives -1 and stays whole.
                    int iIndex = StringUtils.lastIndexOfAny(fi.getName(), new String[]{"/", "\\", ":"});
                    sFileName = iIndex == -1 ? fi.getName() : fi.getName().substring(iIndex + 1);
                    sContentType = fi.getContentType();
                    lFileSize = fi.getSize();
                    fiAttachment = fi;
                }
            }
        } catch(FileUploadException fue) {
            throw new ApplicationException (-12034, fue);
        }

        if ("Apply".equals(sAction)) {
            // The stream is opened only for Apply; without a file part it stays null and
            // handleApplyAction rejects it.
            if (fiAttachment != null)
                abAttachmentStream = fiAttachment.getInputStream();
            try {
                handleApplyAction(db, cn, request, response, iIssueId, sFileName, sDescription, sContentType, sDebug, lFileSize, abAttachmentStream);
            } finally {
                // Closing in finally releases the upload stream even when validation, the
                // permission check or the database insert throws.
                if (abAttachmentStream != null)
                    abAttachmentStream.close();
            }
        } else if ("Cancel".equals(sAction)) {
            // Cancel expects the IssueId field to have been sent, since its value is put into the
            // redirect.
            HashMap<String, String> parameters = new HashMap<String, String>(1);
            parameters.put("IssueId", iIssueId.toString());
            if (sDebug != null)
                parameters.put("debug", sDebug);
            sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Issues/IssueF.xml"), "Related", parameters);
        } else
            throw new ApplicationException (-101);
    }

    protected void handleApplyAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response, Integer iIssueId, String sFileName, String sDescription, String sContentType, String sDebug, long lFileSize, InputStream abAttachmentStream) throws ApplicationException, IOException, SQLException {
        if (db == null || cn == null)
            throw new NullPointerException("db and/or cn must not be null.");

        if (request == null || response == null)
            throw new NullPointerException("request and/or response must not be null.");

        if (iIssueId == null)
            throw new NullPointerException("iIssueId must not be null.");

        if (sFileName == null)
            throw new NullPointerException("sFileName must not be null.");

        // A file part with an empty name is rejected as a failed upload, with the same code as an
        // oversized file.
        if (sFileName.length() == 0)
            throw new ApplicationException(-12034);

        // A null content type is allowed; otherwise it must be 1 to 256 characters, so "" or a
        // 300-character value fails.
        if (sContentType != null && (sContentType.length() == 0 || sContentType.length() > MAX_CONTENT_TYPE_LENGTH))
            throw new IllegalArgumentException("If not null, sContentType must not be an empty string or too long.");

        // Accepts 1 to 10485760 bytes, matching the upload limit, so an empty file is refused.
        if (lFileSize < 1 || lFileSize > 10485760L)
            throw new ApplicationException(-12034);

        if (abAttachmentStream == null)
            throw new NullPointerException("abAttachment must not be null.");

        // Arguments are validated before the permission lookup, so malformed input fails without a
        // database check.
        User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_ADD_ISSUE_ATTACHMENTS.getPermissionId());

        Issue.addAttachment(db, cn, Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request), iIssueId, sFileName, sDescription, sContentType, lFileSize, abAttachmentStream, User.getLoggedOnUserId(request));

        // Commits before redirecting, so the issue page loaded by the redirect already sees the
        // new attachment.
        db.commit(cn);

        // Return back to the issue
        HashMap<String, String> parameters = new HashMap<String, String>(1);
        parameters.put("IssueId", iIssueId.toString());
        // The debug value, when present, is passed on to the issue page.
        if (sDebug != null)
            parameters.put("debug", sDebug);
        sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Issues/IssueF.xml"), "Related", parameters);
    }
}
