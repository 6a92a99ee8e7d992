/*
 * Produces an issue's comment history by reusing the event-history generator with its own query
 * and parameters. generate reads the issue id from the datatype element into an instance field and
 * then calls the superclass generate. The overridden getSQLParameters and getQueryString give the
 * comment-added event type with that id, and a tblEvents query filtered on event type and object
 * id. The field must be set by generate before getSQLParameters reads it.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates ISSUE COMMENT HISTORY.
 *
 */
public class IssueCommentHistory extends IssueEventHistory
{

	/**
	 * Both issue viewing and event viewing are required.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
			Permission.PERMISSION_VIEW_ISSUES, Permission.PERMISSION_VIEW_EVENTS };

	/**
	 * Calculate once, output many
	 */
	private Integer m_iIssueId;

	/**
	 * The two placeholders are the event type id and the object id, in that order.
	 */
	private static final String SQL_ISSUE_COMMENT_HISTORY = "SELECT "
			+ "    EventId, "
			+ "    DateTimestamp, "
			+ "    EventTypeId, "
			+ "    ObjectId, "
			+ "    FieldName, "
			+ "    NewFieldValue, "
			+ "    OldFieldValue, "
			+ "    UserId, "
			+ "    UserName, "
			+ "    ObjectName, "
			+ "    ForUserId, "
			+ "    Parameter1, "
			+ "    Parameter2, "
			+ "    ObjectId2, "
			+ "    Info1, "
			+ "    Info2 "
			+ "FROM tblEvents "
			+ "WHERE EventTypeId = ? "
			+ "AND ObjectId = ? ";

	@Override
	public PermissionBase[] getRequiredPermissions(final ServletContext context, final HttpServletRequest request,
			final Element datatype)
	{
		return m_aiRequiredPermissions;
	}

	@Override
	public void generate(final IDatabase database, final Connection con, final Element datatype,
			final ServletContext context, final HttpServletRequest request, final HttpServletResponse response,
			final int startRecord, final int numberOfRecords, final boolean schemaOnly) throws SQLException,
			ApplicationException
	{
		// Schema-only requests return before the superclass is reached, so this class adds no
		// schema in that mode.
		if (schemaOnly) {
			return;
		}

		// The id is stored on the instance because getSQLParameters takes no id argument and reads
		// this field instead.
		m_iIssueId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, datatype);

		// Call the superclass
		super.generate(database, con, datatype, context, request, response, startRecord, numberOfRecords, schemaOnly);
	}

	@Override
	protected Object[] getSQLParameters(final IDatabase database, final Connection con, final ServletContext context,
			final HttpServletRequest request, final Element datatype) throws ApplicationException
	{
		// Only issue-comment-added events for the stored issue id are selected.
		return new Object[] { EventType.EVENT_ISSUE_COMMENT_ADDED.getEventTypeId(), m_iIssueId };
	}

	@Override
	protected String getQueryString()
	{
		return SQL_ISSUE_COMMENT_HISTORY;
	}
}
