/*
 * Processes the Change Licence dialogue in two steps. A plain ChangeLicence post checks the
 * global-properties permission and redirects to the dialogue. Any other post must be a multipart
 * upload of at most 5 KB. Its form fields give the submit action and an optional debug flag, and
 * its file part is the licence. Apply builds a licence object from the file and rejects it on the
 * first failed check. If every check passes, it stores the licence XML as a global property,
 * commits, and replaces the licence object held in the servlet context.
 */
package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.licence.runtime.KeturaLicenceFile;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * <em>ChangeLicenceFR.java</em>
 *
 * <p>Represents the package <code>com.valdalor.webapp.ketura.servlet.admin</code> request processing
 * 'functional servlet' for the Change Licence dialogue.</p>
 */
public class ChangeLicenceFR extends AuthenticatedArticleServlet
{
	/**
	 * 1024 * 5 = 5120 bytes. setSizeMax applies it to the whole request, so form fields count
	 * toward the limit as well as the file.
	 */
	private static final long MAX_UPLOAD_FILE_SIZE = 1024 * 5;//5KB

	/**
	 * Implements the request processing concrete behaviour.
	 */
	protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response, boolean requestIsMultiPart) throws ApplicationException, IOException, SQLException, ServletException
	{
		// This branch opens the dialogue. Posts that come from the dialogue itself do not match it
		// and go on to multipart parsing.
		if (RequestUtilities.getFormSubmitAction(request).equals("ChangeLicence"))
		{
			User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

			this.sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/ChangeLicenceF.xml"), null);

			return;
		}

		// Check that we have a file upload request
		if (!ServletFileUpload.isMultipartContent(request))
			throw new ApplicationException(-101, "A file upload request was expected.");

		// Create a factory for disk-based file items
		DiskFileItemFactory factory = new DiskFileItemFactory();

		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);

		// Set overall request size constraint
		upload.setSizeMax(MAX_UPLOAD_FILE_SIZE);

		// Parse the request
		List/*FileItem*/ items;

		// These three are filled while the parts are walked. debugParams stays null unless a debug
		// field equals "true".
		FileItem itemUploadedXMLLicenceFile = null;
		String formSubmitAction = null;
		HashMap<String, Object> debugParams = null;

		try
		{
			// Parse the request to get file items.
			items = upload.parseRequest(request);
		}
		catch (FileUploadException e)
		{
			// Both a missing file and a request larger than MAX_UPLOAD_FILE_SIZE surface here as a
			// FileUploadException and are reported as -14000.
			throw new ApplicationException(-14000, "File upload failed. File does not exist or size exceeds the size limit", e);
		}

		// Process the uploaded items
		Iterator/*FileItem*/ iter = items.iterator();
		// Form fields only set the action and the debug flag. Every non-field part is assigned to
		// the licence item, so with several file parts the last one is used.
		while (iter.hasNext())
		{
			FileItem item = (FileItem)iter.next();

			if (item.isFormField())//non file field
			{
				// The action is the field name after the ktButton prefix, so a field named
				// ktButtonApply gives "Apply". formSubmitAction is set only if such a field is
				// among the parts.
				if (item.getFieldName().startsWith("ktButton"))
					formSubmitAction = item.getFieldName().substring("ktButton".length());

				if (item.getFieldName().equals("debug"))
				{
					String debugFlag = item.getString("UTF-8");

					// Only the exact string "true" turns debugging on; any other value leaves
					// debugParams null for the redirects.
					if (debugFlag.equals("true"))
					{
						debugParams = new HashMap<String, Object>(1);

						debugParams.put("debug", debugFlag);
					}
				}
				continue;
			}

			assert item.isFormField() == false;

			itemUploadedXMLLicenceFile = item;
		}

		if (formSubmitAction.equals("Apply"))
			handleApplyAction(itemUploadedXMLLicenceFile, db, cn, request, response, debugParams);
		else if (formSubmitAction.equals("Cancel"))
			sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Admin/SystemAdminF.xml"), "Licensing", debugParams);
		else
			throw new ApplicationException(-101);
	}

	/**
	 * Rejects null arguments, checks the permission again, and then reads the uploaded stream into
	 * a licence object. Runtime exceptions propagate unchanged. Any other failure while reading is
	 * reported as an unformatted licence, -14008.
	 */
	private void handleApplyAction(FileItem itemUploadedXMLLicenceFile, IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> debugParams) throws ApplicationException, SQLException, IOException
	{
		if (db == null)
			throw new NullPointerException("db must not null.");
		if (cn == null)
			throw new NullPointerException("cn must not null.");
		if (itemUploadedXMLLicenceFile == null)
			throw new NullPointerException("itemUploadedXMLLicenceFile must not null.");

		//
		// Check that the user is logged on and has permission to access this page.
		//
		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		KeturaLicenceFile keturaLicenceFileFromAnUploadedFile;

		try
		{
			keturaLicenceFileFromAnUploadedFile = new KeturaLicenceFile(db, cn, this.getServletContext(), itemUploadedXMLLicenceFile.getInputStream());
		}
		catch (RuntimeException e)
		{
			throw e; // unexpected, just rethrow.
		}
		catch (Exception e)
		{
			// The uploaded file could not be read as a licence.
			throw new ApplicationException(-14008, "An attempt was made to upload a licence that is not correctly formatted", e);
		}

		// The checks run in a fixed order and the first one to fail throws its own code. Nothing
		// is stored unless all of them pass.
		if (keturaLicenceFileFromAnUploadedFile.isLicensedForThisHost() == false)
			throw new ApplicationException(-14001,"An attempt was made to upload an licence for which the host is not licensed.");

		if (keturaLicenceFileFromAnUploadedFile.hasLicenceExpired() == true)
			throw new ApplicationException(-14002,"An attempt was made to upload an expired licence.");

		if (keturaLicenceFileFromAnUploadedFile.isLicenceWithdrawn(this.getServletContext()) == true)
			throw new ApplicationException(-14015,"An attempt was made to upload a withdrawn licence.");

		if (keturaLicenceFileFromAnUploadedFile.isSupportedBuild(this.getServletContext()) == false)
			throw new ApplicationException(-14004,"An attempt was made to upload a licence whose support has expired for the currently installed build.");

		// The licence must allow at least as many active users as the system currently has.
		if (keturaLicenceFileFromAnUploadedFile.doesLicenceSupportNumberOfActiveUsers(User.getActiveUsersCount(db, cn)) == false)
			throw new ApplicationException(-14003,"An attempt was made to upload an a licence with insuffiecient active users for the current system.");

		// The licence is stored in serialised form as a global property, and it becomes durable
		// only with the commit below.
		GlobalProperty.setLicenceXMLStringGlobalProperty(db, cn, keturaLicenceFileFromAnUploadedFile.saveToString());

		// commits the changes to the database.
		db.commit(cn);

		//
		// Sets an updated KeturaLicenceFile object into the servlet context.
		//
		KeturaLicenceFile.putKeturaLicenceFileObjectIntoServletContext(this.getServletContext(), keturaLicenceFileFromAnUploadedFile);

		this.sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Admin/SystemAdminF.xml"), "Licensing", debugParams);
	}
}
