/*
 * Stores one issue attachment on the caller's connection in two statements and then commits. An
 * insert writes the descriptive columns to tblIssueAttachments, and an update writes the stream's
 * bytes into the Object column of the row identified by the insert's result. The Derby and Mckoi
 * entry points reuse the MSJDBC path, and every batch entry point throws
 * UnsupportedOperationException.
 */
package com.valdalor.webapp.ketura.db.procedure;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.ISupportsDerby;
import com.valdalor.application.db.ISupportsMSJDBC;
import com.valdalor.application.db.ISupportsMckoi;
import com.valdalor.application.db.ObjectCache;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.UpdateProcedure;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

public class AddAttachment extends Procedure
									implements ISupportsMSJDBC
			                                  ,ISupportsMckoi
                                              ,ISupportsDerby
{
	private static final String SQL_INSERT_ATTACHMENT_DETAILS =
		"INSERT INTO tblIssueAttachments (ContentType,DateTimestamp,Description,Filename,IssueId,Len,UserId) VALUES (?,?,?,?,?,?,?)";

	private static final String SQL_UPDATE_ATTACHMENT_WITH_OBJECT_DATA =
		"UPDATE tblIssueAttachments SET Object = ? WHERE AttachmentId = ?";
	
	@Override
	public void notifyObjectCacheOfInvalidations(java.sql.Connection con, ObjectCache oc, Object[] aobjParameters)
	{
		// Any cached object depending on tblIssueAttachments is queued for invalidation, since
		// this procedure adds a row to that table.
		oc.queueInvalidationOfObjectsDependentUpon(con,"tblIssueAttachments");
	}
	
	public AddAttachment()
	{
		super(4);
	}
	
	/**
	 * Requires a non-null array of exactly eight entries; element types are not checked here, so a
	 * wrong type surfaces as a ClassCastException in the casts that follow.
	 */
	protected void checkParameters(Connection con, Object[] aobjParameters)
	{
		if (aobjParameters == null)
			throw new IllegalArgumentException("aobjParameters must not be null.");
		if (aobjParameters.length != 8)
			throw new IllegalArgumentException("aobjParameters must have 8 elements.");
	}

	public int executeDerby(IDatabase db, Connection con, Object[] aobjParameters) throws SQLException, ApplicationException
	{
		// Derby uses the same two statements as MSJDBC.
		return executeMSJDBC(db, con, aobjParameters);
	}
	
	public int executeMSJDBC(IDatabase db, Connection con, Object[] aobjParameters) throws SQLException, ApplicationException
	{
		checkParameters(con, aobjParameters);

		int intResult = 0;
		
		// Expected order: content type, timestamp, description, filename, issue id, length in
		// bytes as Long, data stream, user id.
		String strContentType = (String)aobjParameters[0];
		Date dtmTimestamp = (Date)aobjParameters[1];
		String strDescription = (String)aobjParameters[2];
		String strFilename = (String)aobjParameters[3];
		Integer intIssueId = (Integer)aobjParameters[4];
		Long lngLength = (Long)aobjParameters[5];
		InputStream istrmObject = (InputStream)aobjParameters[6];
		Integer intUserId = (Integer)aobjParameters[7];

		UpdateProcedure upd = new UpdateProcedure(SQL_INSERT_ATTACHMENT_DETAILS, true); 
		try {
			// The value returned here is bound below as the AttachmentId of the row to receive the
			// data.
			intResult = db.execute(con, upd, new Object[]{strContentType, dtmTimestamp, strDescription, strFilename, intIssueId, lngLength, intUserId});
		} finally {
			// Closed in finally so the insert procedure is released even when execute throws.
			upd.close();
		}
		
		PreparedStatement stmtUpdateAttachment = con.prepareStatement(SQL_UPDATE_ATTACHMENT_WITH_OBJECT_DATA);
		// The Long length is narrowed to int for setBinaryStream, and the stream is read for that
		// many bytes.
		stmtUpdateAttachment.setBinaryStream(1, istrmObject, lngLength.intValue());
		stmtUpdateAttachment.setObject(2, Integer.valueOf(intResult));
		try {
			stmtUpdateAttachment.execute();
		} finally {
			// Closed in finally so the statement is released even if the update fails.
			stmtUpdateAttachment.close();
		}
		
		// Commits both statements together; if either throws, the method exits before this commit,
		// leaving the work uncommitted on con.
		db.commit(con);
		// The caller gets 0, not the insert's result.
		return 0;
	}
	
	public int executeMckoi(IDatabase db, Connection con, Object[] aobjParameters) throws SQLException, ApplicationException
	{
		// Mckoi also uses the MSJDBC path.
		return executeMSJDBC(db, con, aobjParameters);
	}

	public int[] executeBatchDerby(IDatabase db, Connection con, Object[][] aobjParametersArray) throws SQLException, ApplicationException
	{
		// Batch execution is not offered for attachments on any database.
		throw new UnsupportedOperationException("This method is not implemented for class "+getClass().getName()+".");
	}
	
	public int[] executeBatchMSJDBC(IDatabase db, Connection con, Object[][] aobjParametersArray) throws SQLException, ApplicationException
	{
		throw new UnsupportedOperationException("This method is not implemented for class "+getClass().getName()+".");
	}
	
	public int[] executeBatchMckoi(IDatabase db, Connection con, Object[][] aobjParametersArray) throws SQLException, ApplicationException
	{
		throw new UnsupportedOperationException("This method is not implemented for class "+getClass().getName()+".");
	}

	public int[] executeBatchMSJDBC(IDatabase db, Connection con) throws SQLException, ApplicationException
	{
		throw new UnsupportedOperationException("This method is not implemented for class "+getClass().getName()+".");
	}

	public int[] executeBatchMckoi(IDatabase db, Connection con) throws SQLException, ApplicationException
	{
		throw new UnsupportedOperationException("This method is not implemented for class "+getClass().getName()+".");
	}

	public int[] executeBatchDerby(IDatabase db, Connection con) throws SQLException, ApplicationException
	{
		throw new UnsupportedOperationException("This method is not implemented for class "+getClass().getName()+".");
	}
}
