/*
 * Work journal listing that reuses WorkJournal's own-versus-any permission choice but returns the
 * any-journal permission when that check throws, inheriting all record generation.
 */
package com.valdalor.webapp.ketura.xmlgen.workjournal;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.xml.KtDataItem;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class WorkJournalForOwnActivity extends WorkJournal {

	@Override
	public PermissionBase[] getRequiredPermissions(
		ServletContext cx,
		HttpServletRequest request,
		KtDataItem dataItem
	) {
		try {
			return super.getRequiredPermissions(cx, request, dataItem);
		} catch ( ApplicationException e ) {
			return PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL;
		}
	}
}
