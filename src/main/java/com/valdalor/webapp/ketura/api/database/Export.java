package com.valdalor.webapp.ketura.api.database;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.constants.EventType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Provides methods for exporting the database to XML format.
 *
 */
public class Export {
    public static final String TIME_FORMAT_FOR_BACKUP_TIME = "HH:mm";

    private static final String	SQL_GET_ATTACHMENTS = "SELECT AttachmentId, Object FROM tblIssueAttachments";
	private static final String OUTPUT_CHARACTER_ENCODING = "UTF-8";
    private static final String QNAME_KT_RECORDSET = "kt:recordset";
    private static final String LOCALNAME_KT_RECORDSET = "recordset";
	/**
	 * A dummy page size for ExportTable.generateSAX; it needs a >0 value when it is called.
	 */
	private static final int DUMMY_PAGE_SIZE = 15;
	private static final String FILENAME_EXTENSION_FOR_XML = ".xml";
	/**
	 * The size in bytes of the memory buffer that is copied from the database to the zip stream. Set to 16K.
	 */
	private static final int BUFFER_SIZE_IN_BYTES = 16 * 1024;
	public static final String EXPORT_IN_PROGRESS_FLAG = Export.class.getName()+"#ExportInProgress";
	public static final Class<Export> EXPORT_DATABASE_EXCLUSION_LOCK = Export.class;
    
	
	/**
	 * Exports the database data to a zip file.  The zip file has the following content.<br/>
	 * <br/>
	 * (1) A .xml file for each table in the schema. The files contained within the zip file will <code>UTF-8</code> encoded. A speical table <code>tblSearchDictionary</code> is written
	 * without any records.<br/>
	 * (2) A .dat file for each issue attachment in the database.
	 * (3) A .txt file containing the schema version and the maximum id for each table that has an identity column.<br/>
	 * <br/>
	 * The final export file is verified by calling {@link #verifyExportedFile} to ensure it is ok to use.<br/>
     *
     * @param db The database to use.
     * @param cn The connection to use.
     * @param iCurrentLoggedOnuserId The id of the current user or <code>null</code> if the export occurred as a result of an automatic backup.
     * @param sExportDir The directory in which to store the export file.
     * @return The full path and filename of the file containing the exported data.  Note that the return value should be escaped if it will be passed to JavaScript or HTML (but not to the database).
     * @throws NullPointerException If any of <code>db</code> or <code>cn</code> are <code>null</code>.
     * @throws IllegalArgumentException If <code>sExportDir</code> is <code>null</code> or a zero length string.
     * @throws ApplicationException If an unexpected error occurs.
     * @throws SQLException result of a database operation error.
     */
    public static String exportToXML_PublicButOnlySoTestsCanCall(IDatabase db, Connection cn, Integer iCurrentLoggedOnuserId, String sExportDir) throws ApplicationException, java.sql.SQLException {
		java.util.zip.ZipOutputStream zipOutputStream = null;
		String sExportZipFilename = null;
        
		// Verify the input parameters
		if (db == null || cn == null) throw new NullPointerException("db and/or cn must not be null.");
		// A lone separator such as "/" is rejected, because trimming it below would leave an empty
		// string.
		if (sExportDir == null || sExportDir.length() == 0 || (sExportDir.length() == 1 && sExportDir.endsWith(java.io.File.separator))) {
			throw new IllegalArgumentException("sExportDir must not be null or a zero length string");
		}
		
		// Ensure the end of the export directory doesn't end in a trailing '/' or '\' slash.
		if (sExportDir.endsWith(java.io.File.separator)) sExportDir = sExportDir.substring(0, sExportDir.length() - 1);
		
        // Get the schema version of the database.  This is used to verify the exported file.
		int iDatabaseSchemaVersion = Utils.getDatabaseSchemaVersionOfExistingDatabase(db,cn);
		
		sExportZipFilename = Utils.getExportFilename(sExportDir);

		//
		// Create the zip file that will contain each table in
		// a separate .xml file, as well as the MetaData.txt file and .dat
		// files for the issue attachments.
		//
		try {
			zipOutputStream = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(sExportZipFilename));
			try {
				// Export each separate table.
				long lStartTime = com.valdalor.utility.TimeTrace.getStartTime();
				exportTables(db, cn, sExportDir, zipOutputStream);
				if (com.valdalor.appserver.servlet.DefaultServletContextListener.shouldShowDebugInformation()) {
					com.valdalor.utility.TimeTrace.trace(lStartTime, "Export tables");
				}
	
				// Export each of the issue attachment files.
				lStartTime = com.valdalor.utility.TimeTrace.getStartTime();
				exportIssueAttachments(db, cn, sExportDir, zipOutputStream);
				if (com.valdalor.appserver.servlet.DefaultServletContextListener.shouldShowDebugInformation()) {
					com.valdalor.utility.TimeTrace.trace(lStartTime, "Export issue attachments");
				}

				// Export the meta data file.
				lStartTime = com.valdalor.utility.TimeTrace.getStartTime();
				exportMetaData(db, cn, sExportDir, zipOutputStream);
				if (com.valdalor.appserver.servlet.DefaultServletContextListener.shouldShowDebugInformation()) {
					com.valdalor.utility.TimeTrace.trace(lStartTime, "Export metadata");
				}
			} finally {
				// The zip must be closed before verifyExportedFile opens it with ZipFile, because
				// the central directory is only written on close.
				zipOutputStream.close();
			}
		} catch (Exception e) {
			throw new ApplicationException(-213, "An error occurred whilst exporting the database.", e);
		} finally {
            // Rolls back on success and on failure, so the reads made by the export never leave a
            // transaction open on cn.
            db.rollback(cn);
		}

		//
		// Areas that need to be double checked as part of this export include the following.<br/>
		// (1) That each table in the current database schema existing in the zip file.<br/>
		// (2) That there is the same number of .dat file as the number of issue attachment.<br/>
		//
		Set<String> tableNamesForCurrentSchema = new HashSet<String>();
		// A fresh set is built because verifyExportedFile removes names from the set it is given.
		tableNamesForCurrentSchema.addAll(getTableNames());
		verifyExportedFile(sExportZipFilename, iDatabaseSchemaVersion, tableNamesForCurrentSchema);

		return sExportZipFilename;
    }


	/**
	 * This is a wrapper for {@link #exportToXML_PublicButOnlySoTestsCanCall} which ensures that the transaction is rolled back before the export is performed.
	 * <br/>
	 * Only one export may be in progress at a time.
	 * <br/>
     * This method also adds an event to the event log to say whether the export was successful or not and commits it.
	 * 
	 * @param iUserIdCurrentLoggedOn The id of the current user or <code>null</code> if the export occurred as a result of an automatic backup.
	 * @param sExportDir The directory in which to store the export files.
	 * @return The full path and filename of the file containing the exported data.
     * @see #exportToXML_PublicButOnlySoTestsCanCall
	 */
	public static String exportToXMLWithInitialRollbackAndFinalCommit(IDatabase db, Connection cn, Integer iUserIdCurrentLoggedOn, ServletContext context, String sExportDir) throws java.io.FileNotFoundException, ApplicationException, java.sql.SQLException {

        String sExportedFileName = null;
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (sExportDir == null || sExportDir.length() == 0 || (sExportDir.length() == 1 && sExportDir.endsWith(java.io.File.separator))) {
			throw new IllegalArgumentException("sExportDir must not be null or a zero length string");
		}
		
		// Ensure the end of the export directory doesn't end in a trailing '/' or '\' slash.
		if (sExportDir.endsWith(java.io.File.separator)) sExportDir = sExportDir.substring(0, sExportDir.length() - 1);
		
		// Pending work on cn is discarded first, so the commits below store only the backup event.
		db.rollback(cn);

		// synchronized is used here as there is a small window where the check of the attribute and the setting of it to true could have another thread enter the critical block of code.
		synchronized (EXPORT_DATABASE_EXCLUSION_LOCK) {	
			if (isExportInProgress(context)) { 
				throw new ApplicationException(-11039);
			}
			// Perform the export
			try {
				context.setAttribute(EXPORT_IN_PROGRESS_FLAG, Boolean.TRUE);
				try {
                    sExportedFileName = exportToXML_PublicButOnlySoTestsCanCall(db, cn, iUserIdCurrentLoggedOn, sExportDir);
				} catch (ApplicationException e) {
					Event.log(db, cn, iUserIdCurrentLoggedOn,EventType.EVENT_DATABASE_BACKUP_FAILED, null,  null, null, null, null); 
                    // The failure event is committed before rethrowing, because the rollback in
                    // the finally block would otherwise discard it.
                    db.commit(cn);
					throw e;
				} catch (java.sql.SQLException e) {
					Event.log(db, cn, iUserIdCurrentLoggedOn,EventType.EVENT_DATABASE_BACKUP_FAILED, null,  null, null, null, null); 
                    db.commit(cn);
					throw e;
				}
                Event.log(db, cn, iUserIdCurrentLoggedOn,EventType.EVENT_DATABASE_BACKUP_SUCCESSFUL, null,  null, null, null, null);  
                db.commit(cn);
			} finally {
				// The flag is reset in finally so that a failed export does not block every later
				// export.
				context.setAttribute(EXPORT_IN_PROGRESS_FLAG, Boolean.FALSE);
	            db.rollback(cn);
			}

		}
        return sExportedFileName;
	}

    /**
	 * Writes the export information to an entry in an existing stream.
	 * The export information includes the maximum identity values of the tables, the creation time and the current database version number.
	 */
	private static void exportMetaData(IDatabase db, Connection cn, String sExportDir, ZipOutputStream zipOutputStream) throws java.sql.SQLException, ApplicationException {
		Properties props = new Properties();
		
		// Get the maximum id of each table.
		Map<String, Integer> mapTableNameAndMaximumIdentityValue = getMaximumIdentityValues(db, cn);
		
		// Get the schema version.
		int iDatabaseSchemaVersion = Utils.getDatabaseSchemaVersionOfExistingDatabase(db, cn);
		
		// Add the properties starting with schemaVersion.
		props.put("schemaVersion", String.valueOf(iDatabaseSchemaVersion));
		
		// Add the properties that will contain the time when the file was created.
		props.put("Creation Time (milliseconds)", String.valueOf(com.valdalor.appserver.DateUtils.getNewUTCGregorianCalendar().getTimeInMillis()));
		
		// Add properties for of the maximum identity values for each table.
		String sTableName;
		Integer iMaxId;
		for (Map.Entry<String, Integer> curEntry : mapTableNameAndMaximumIdentityValue.entrySet()) {
			sTableName = curEntry.getKey();
			iMaxId = curEntry.getValue();
			// Properties cannot hold a null value, so an empty table is written as the string
			// "null". verifyMetaDataFile accepts this string.
			props.put(sTableName, iMaxId == null ? "null" : iMaxId.toString());
		}

		try {
			ZipEntry zipEntry = new ZipEntry("MetaData.txt");
			zipOutputStream.putNextEntry(zipEntry);
			// Properties.store writes ISO-8859-1 text with escapes. It does not close the zip
			// stream, so closeEntry can follow.
			props.store(zipOutputStream, null);
			zipOutputStream.closeEntry();
		} catch (IOException e) {
			throw new ApplicationException(-213, "An error occurred whilst exporting the meta data", e);
		}
	}

	/**
	 * Gets the maximum value for each table's identity column within the current schema and returns the data as a <code>Map</code>.
	 * <br/>
	 * The map contains the names of the tables with an identity column as stored in {@link Import#TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_CURRENT_SCHEMA} as its keys.
	 * <br/>
	 * The value for the key is either an <code>Integer</code> holding the maximum identity column value or <code>null</code>.
	 */
	private static Map<String, Integer> getMaximumIdentityValues(IDatabase db, Connection cn) throws ApplicationException {
		String[][] aaStrTableNamesAndIdentityColumns = Import.TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_CURRENT_SCHEMA;
        String sTableName = null;
        String sIdentityColumn = null;
		Map<String, Integer> mapTableNamesAndMaximumIdentityValues = new HashMap<String, Integer>(aaStrTableNamesAndIdentityColumns.length);

		for (int iTableIndex = 0; iTableIndex < aaStrTableNamesAndIdentityColumns.length; ++iTableIndex) {
			sTableName = aaStrTableNamesAndIdentityColumns[iTableIndex][0];
			sIdentityColumn = aaStrTableNamesAndIdentityColumns[iTableIndex][1];
			// Tables without an identity column get no entry in the map or in MetaData.txt.
			if (sIdentityColumn == null) continue;
			
			try {
                QueryProcedure qp;
				// The table and column names come from the static schema array, because
				// identifiers cannot be bound as parameters.
				qp = new QueryProcedure("SELECT MAX("+sIdentityColumn+") As MaxId FROM "+sTableName, 0);
				Integer iMaxId = null;
				try {
					db.execute(cn, qp);
					InMemoryResultSet imrs = qp.getInMemoryResultSet(db);
					// MAX over an empty table returns one row whose value is null. The cast
					// assumes the identity column maps to Integer.
					if (imrs.getCountRows() > 0) iMaxId = (Integer)imrs.getObject(0, "MaxId");  // if no rows are returned iMaxId will be null.
				} finally {
					qp.close();
				}
				mapTableNamesAndMaximumIdentityValues.put(sTableName, iMaxId);
			} catch (Exception e) {
				throw new ApplicationException(-213, "An error occurred whilst getting maximum identity values", e);
			}
		}
		return mapTableNamesAndMaximumIdentityValues;
	}

	
	/**
	 * Writes each issue attachment stored in <code>tblIssueAttachments</code> to its own .dat entry in the zip stream.
	 */
	private static void exportIssueAttachments(IDatabase db, Connection cn, String sExportDir, ZipOutputStream zipOutputStream) throws ApplicationException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (sExportDir == null || sExportDir.length() == 0 || sExportDir.endsWith(java.io.File.separator)) {
			throw new IllegalArgumentException("sExportDir must not be null,  a zero length string or end with the file separator character");
		}
		
		// Create a query procedure to get all the AttachmentId from the database
		try {
            QueryProcedure qp = new QueryProcedure(SQL_GET_ATTACHMENTS, 0);
			ResultSet rs = null;
			java.io.BufferedInputStream bis = null;
			try {
				db.execute(cn, qp);
				rs = qp.getResultSet();
				try {
					while (rs.next()) {
						Integer iCurAttachmentId = (Integer) db.getObject(rs, "AttachmentId");
						// For example, attachment id 42 gives "IssueAttachment42.dat".
						// Verification counts entries by the "IssueAttachment" prefix.
						ZipEntry zipEntry = new ZipEntry("IssueAttachment"+String.valueOf(iCurAttachmentId)+".dat");
						zipOutputStream.putNextEntry(zipEntry);
						try {
							bis = new java.io.BufferedInputStream(rs.getBinaryStream("Object"));
							try {
                                int iBytesRead;
								// The buffer holds 16384 bytes. The loop writes only the
								// iBytesRead bytes filled by each read.
								byte[] yBuffer = new byte[BUFFER_SIZE_IN_BYTES];  // a new buffer is created for each attachment
								while ((iBytesRead = bis.read(yBuffer, 0, BUFFER_SIZE_IN_BYTES)) != -1) {
									zipOutputStream.write(yBuffer, 0, iBytesRead);
								}
							} finally {
								bis.close();
							}
						} finally {
							// The entry is closed in finally, so an attachment stream that fails
							// to open or read still leaves the zip positioned for the next entry.
							zipOutputStream.closeEntry();
						}
					}
				} finally {
					if (rs != null) rs.close();
				}
			} finally {
				qp.close();
			}
		} catch (Exception e) {
			throw new ApplicationException(-213, "An error occurred whilst exporting the issue attachments.", e);
		}
	}

	/**
	 * Exports all the tables in the database to a zipped set of xml files, one for each table.
	 * <br/>
	 * All the separate files are stored within the <code>zipOutputStream</code>.
	 */
	private static void exportTables(IDatabase db, Connection cn, String sExportDir, ZipOutputStream zipOutputStream) throws ApplicationException {

		String sTableName;
		String sFileName = null;
		
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (sExportDir == null || sExportDir.length() == 0 || sExportDir.endsWith(java.io.File.separator)) {
			throw new IllegalArgumentException("sExportDir must not be null,  a zero length string or end with the file separator character");
		}

		// Get the factory used for creating the SAX transformer handlers.
		TransformerFactory transFactory = TransformerFactory.newInstance();

		if(!transFactory.getFeature(SAXTransformerFactory.FEATURE)) {
			throw new ApplicationException(-213, "TransformerFactory does not support SAX.");
		}
		
		// Now export each separate table.
		try {
			//Get the list of table to be exported
			Vector<String> vTablesToExport =  getTableNames();
			Enumeration<String> eTables = vTablesToExport.elements();
			
			while (eTables.hasMoreElements()) {
				sTableName = eTables.nextElement();
				// Create a file name.			
				sFileName = sTableName+FILENAME_EXTENSION_FOR_XML;
								
				ZipEntry zipEntry = new ZipEntry(sFileName);
				zipOutputStream.putNextEntry(zipEntry);
				try {
					// Create the SAX transformer.
					StreamResult streamResult = createStreamResult(sFileName, zipOutputStream, OUTPUT_CHARACTER_ENCODING);
					TransformerHandler transHandler = ((SAXTransformerFactory)transFactory).newTransformerHandler();
					transHandler.getTransformer().setOutputProperty(OutputKeys.ENCODING, OUTPUT_CHARACTER_ENCODING);
					transHandler.getTransformer().setOutputProperty(OutputKeys.METHOD,"xml");
					transHandler.getTransformer().setOutputProperty(OutputKeys.INDENT,"yes");
					transHandler.setResult(streamResult);	
	
					// Export the table called sTableName to a SAX document.
					transHandler.startDocument();
					transHandler.startPrefixMapping("", "http://www.w3.org/1999/xhtml");
					transHandler.startPrefixMapping("kt", "http://www.valdalor.com/2000/Ketura");	
					
					// Create attribute to hold value of current schema version on the recordset element.
					AttributesImpl attribs = new AttributesImpl();
					// ImportDataHandler reads this schemaVersion attribute back and compares it
					// with the version read before the export began.
					attribs.addAttribute("kt", "schemaVersion", "schemaVersion", "CDATA", String.valueOf((Utils.getDatabaseSchemaVersionOfExistingDatabase(db, cn))));
					transHandler.startElement("http://www.valdalor.com/2000/Ketura", LOCALNAME_KT_RECORDSET, QNAME_KT_RECORDSET, attribs);
	
					// Exclude the data of the tblSearchDictionary table.
					if (!sTableName.equalsIgnoreCase("tblSearchDictionary")) {
						// Now get the data from the table and write it to the zip stream.
						long lStartTime = com.valdalor.utility.TimeTrace.getStartTime();
						// tblSearchDictionary still gets an .xml entry holding an empty recordset,
						// so verification finds every schema table.
						new com.valdalor.appserver.xmlgen.ExportTable(sTableName).generateSAX(db, cn, null, transHandler, null, null, null, DUMMY_PAGE_SIZE, -2, false);
						if (com.valdalor.appserver.servlet.DefaultServletContextListener.shouldShowDebugInformation()) {
							com.valdalor.utility.TimeTrace.trace(lStartTime, "Exported "+sTableName);
						}
					}
					transHandler.endElement("http://www.valdalor.com/2000/Ketura", LOCALNAME_KT_RECORDSET, QNAME_KT_RECORDSET);
					transHandler.endDocument();					
				} finally {
					zipOutputStream.closeEntry();
				}
			}
		} catch (Exception e) { 
            throw new ApplicationException(-213, "An error occurred when exporting the database.", e);
		}
	}

	/**
	 * Returns a list of table names for the latest schema as a vector.
	 */
	public static Vector<String> getTableNames() throws java.sql.SQLException, ApplicationException {
		String[][] aaStrTablesToExport = Import.TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_CURRENT_SCHEMA;		
		Vector<String> vTableNames = new Vector<String>(aaStrTablesToExport.length);
		for (int iTableIndex = 0; iTableIndex < aaStrTablesToExport.length; iTableIndex++) {
			vTableNames.add(aaStrTablesToExport[iTableIndex][0]);
		}
		return vTableNames;
	}


	/**
	 * Creates a StreamResult that the SAX writer to use to write the file.
	 */
	private static StreamResult createStreamResult(String sFileName, java.io.OutputStream outputStream, String sCharacterSet) throws java.io.UnsupportedEncodingException, java.io.IOException {		
        StreamResult streamResult = new StreamResult(new java.io.BufferedWriter(new java.io.OutputStreamWriter(outputStream, sCharacterSet)));
		// The system id is only an identifier for the transformer. Nothing is written to this
		// path.
		streamResult.setSystemId(new File(sFileName).getCanonicalFile().toURI().toString());	
		return streamResult;
	}

	/**
	 * Verifies the contents of the <code>sExportZipFilename</code> file to ensure that all restriction are satisfied.
	 * <br/>
	 * In particular,<br/>
	 * (1) There no files of unexpected type or name contained within the file.<br/>
	 * (2) There is the same number of .dat files as the number of issue attachment.<br/>
	 * (3) {@link #parseXMLInputStreamUsingSAX(InputStream, int)} successfully parses all the tables within the export file.<br/>
	 * (4) All the tables in <code>setTableNamesToExpectInFile</code>, and no others, are in the file.<br/>
	 */
	public static void verifyExportedFile(String sExportZipFilename, int iExpectedSchemaVersion, Set<String> setTableNamesToExpectInFile) throws java.sql.SQLException, ApplicationException {
		if (sExportZipFilename == null || sExportZipFilename.length() == 0) {
			throw new IllegalArgumentException("sExportZipFilename must not be null or an empty string");
		}
		int iCountAttachmentsInDB = 0;
		int iCountAttachmentsInExportedFile = 0;
		ZipFile zipFile = null;
		
		// Open the file and try and enumerate over it.
		try {
			zipFile = new ZipFile(sExportZipFilename);
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			
			while (e.hasMoreElements()) {
				ZipEntry curZipEntry = (ZipEntry) e.nextElement();
				String curZipEntryName = curZipEntry.getName();
				
				// Only .xml, .dat and MetaData.txt entries are accepted. Any other name fails at
				// the else branch.
				if (curZipEntryName.endsWith(FILENAME_EXTENSION_FOR_XML) || curZipEntryName.endsWith(".dat") || curZipEntryName.equals("MetaData.txt")) {

					// Check the contents of the Metadata file.
					if (curZipEntryName.equals("MetaData.txt")) {
						verifyMetaDataFile(zipFile, curZipEntry);
					}
					
					// Calculate the number of attachments stored within the export.
					if (curZipEntryName.startsWith("IssueAttachment")) {
						++iCountAttachmentsInExportedFile;
					}	
							
					if (curZipEntryName.endsWith(FILENAME_EXTENSION_FOR_XML)) {
						// For example, "tblIssues.xml" gives "tblIssues".
						String sTableName = curZipEntryName.substring(0, curZipEntryName.length() - FILENAME_EXTENSION_FOR_XML.length());
						// Ensure each of the table names passed in the set are in the zip file.
						// The zip file MUST have ONLY these tables within it.
						if (!setTableNamesToExpectInFile.contains(sTableName)) {
							throw new ApplicationException(-214, "Export contains a database table that does not exist in the schema version of the database.");
						}
						// Removing each name as it is found makes a second entry for the same
						// table fail the check above, and leaves only the missing tables in the
						// set for the check after the loop. This is also why callers must pass a
						// set they no longer need.
						setTableNamesToExpectInFile.remove(sTableName);
						InputStream is = null;
						try {
							// This is a .xml file for a database table.  Ensure each table is not outside of the current schema.
							if (!sTableName.equalsIgnoreCase("tblSearchDictionary")) {
								is = zipFile.getInputStream(curZipEntry);
								int iCountColumnsInCurTable = parseXMLInputStreamUsingSAX(is, iExpectedSchemaVersion);
								
								// Get the number of attachments that have been successfully exported.
								if (sTableName.equals("tblIssueAttachments")) {
									// The value is the record count from the meta element of
									// tblIssueAttachments.xml. It is compared below with the
									// number of .dat entries.
									iCountAttachmentsInDB = iCountColumnsInCurTable;
								}
							}
						} finally {
							try {
								if (is != null) is.close();
							} catch (java.io.IOException e1) {
								// A close failure raised in finally replaces any exception already
								// propagating from the try block.
								throw new ApplicationException(-214, "An error occured whilst attempting to close the input stream.", e1);
							}
						}
					}
				} else {
					throw new ApplicationException(-214, "Export contains either an unknown file or an unknown file type.");
				}
			}
		} catch (java.io.IOException e) {
			throw new ApplicationException(-214, "An error occured whilst attempting to open the export file.", e);
		} finally {
			try {
				if(zipFile != null) zipFile.close();
			} catch (java.io.IOException e1) {
				throw new ApplicationException(-214, "An error occured whilst attempting to close the export file.", e1);
			}
		}
		
		// Before exiting, there should be no table names left in the set given that all tables must be exported.
		if (setTableNamesToExpectInFile.size() != 0) {
			throw new ApplicationException(-214, "The export file did not contain all the required database tables for the current schema.");
		}
		
		// Each attachment row must have produced exactly one IssueAttachment<id>.dat entry. For
		// example, 3 rows need 3 .dat entries.
		if (iCountAttachmentsInExportedFile != iCountAttachmentsInDB) {
			throw new ApplicationException(-214, "The export file did not contain the correct number of issue attachment files.");
		}
	}
	
	/**
	 * Verifies that the meta data entry contains a parseable schema version, a parseable creation time and,
	 * for each property starting with <code>tbl</code>, a maximum identity value that is an integer or the string <code>null</code>.
	 */
	private static void verifyMetaDataFile(ZipFile zipFile, ZipEntry curZipEntry) throws ApplicationException, java.io.IOException {
		InputStream metaStream = null;
		try {
			
			metaStream = zipFile.getInputStream(curZipEntry);
			Properties metaProps = new Properties();
			metaProps.load(metaStream);
			
			// Check the schema version.
			String sSchemaVersion = (String)metaProps.get("schemaVersion");
			if (sSchemaVersion == null) {
				throw new ApplicationException(-213, "Schema version property should exist.");
			} else {
				try {
					Integer.parseInt(sSchemaVersion);
				} catch (NumberFormatException e) {
					throw new ApplicationException(-213, "The schema version could not be parsed.");
				}
			}
			
			// Check the creation time.
			String sCreationTime = (String)metaProps.get("Creation Time (milliseconds)");
			if (sCreationTime == null) {
				throw new ApplicationException(-213, "Creation time property should exist.");
			} else {
				try {
					Long.parseLong(sCreationTime);
				} catch (NumberFormatException e) {
					throw new ApplicationException(-213, "Schema version should be an integer.");
				}
			}
			
			// Check the values for then maximum identity values.  Note that null is valid representation for zero rows in the table.
			String sCurKey;
			String sCurValue;
			for (Map.Entry<Object, Object> curEntry : metaProps.entrySet()) {
				sCurKey =  (String)curEntry.getKey();
				sCurValue = (String)curEntry.getValue();
				// Ignore any properties that do not start with tbl
				if (!sCurKey.startsWith("tbl")) continue;
				
				if (!sCurValue.equals("null")) {
					try {
						Integer.parseInt(sCurValue);
					} catch (NumberFormatException e) {
						throw new ApplicationException(-213, "Maximum identity value should be an " +
								" integer or the string 'null'.");
					}
				}
			}
		} finally {
			if (metaStream != null) metaStream.close();
		}
	}

	/**
	 * Parses the XML file from the <code>InputStream</code> using SAX.
	 * <br/>
	 * This is used to ensure the XML content is of the correct format.
	 * <br/>
	 * The SAX handler only allows the five elements <code>meta</code>, <code>recordset</code>, <code>item</code>, <code>null</code> and <code>record</code>
	 * and checks the schema version of the <code>recordset</code> element.
	 * <br/>
	 * If some aspect of the XML is not consistent with these expectations, an exception is thrown.
	 * <br/>
	 * If the XML is ok, then the record count given by the <code>meta</code> element is returned.
	 */
	private static final int parseXMLInputStreamUsingSAX(InputStream is, int iExpectedSchemaVersion) throws ApplicationException {
		try {
			XMLReader xReader = XMLReaderFactory.createXMLReader();	
			// Do not resolve external entities.
			xReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			// Create a content handler to handle the XML document.
			ImportDataHandler idhHandler = new ImportDataHandler(iExpectedSchemaVersion);			
            xReader.setContentHandler(idhHandler);
			
			// Create an error handler.
			ErrorHandler ehHandler = new ImportDataErrorHandler();
			xReader.setErrorHandler(ehHandler);				
			
			// Start the parser.
			try {				
				xReader.parse(new InputSource(is));	
				// This is the count from the last meta element parsed, or 0 if the document had
				// none.
				return idhHandler.getRecordCount();
			} catch (IOException e) {
				throw new ApplicationException(-212, "There was a problem verifying the data.", e);				
			} 
		} catch (SAXException e) {
			throw new ApplicationException(-212, "There was a problem verifying the data.", e);				
		}
	}
	
	/**
	 * Checks to see if the export is in progress.
	 */
	private static synchronized boolean isExportInProgress(ServletContext context) {
		Boolean boolExportInProgress = (Boolean)context.getAttribute(EXPORT_IN_PROGRESS_FLAG);
		// The attribute is unset until the first export, which counts as no export in progress.
		if (boolExportInProgress == null) {
			return false;
		} else {
			return boolExportInProgress.booleanValue();
		}
	}

    
    public static void updateExportSettings(IDatabase db, Connection cn, ServletContext context,
       		Integer iCurrentLoggedOnuserId,
       		String sExportLocation,	String sExportLocationOrig, GregorianCalendar sExportTime, GregorianCalendar dtBackupTimeOrig,
       			Boolean bUseAutomaticDatabaseExport, Boolean bUseAutomaticDatabaseExportOrig, Integer iDaysOfDatabaseExportsNeeded,
       				Integer iDaysOfDatabaseExportsNeededOrig) throws ApplicationException, java.sql.SQLException { 
 	
 		if (db == null || cn == null) throw new NullPointerException("db or cn cannot be null.");
 		if (iCurrentLoggedOnuserId == null) throw new NullPointerException("iCurrentLoggedOnuserId cannot be null.");
   		// An empty location or a lone separator is reported with NullPointerException, like the
   		// null case.
   		if (sExportLocation == null || sExportLocation.length() == 0 || (sExportLocation.length() == 1 && sExportLocation.endsWith(java.io.File.separator))) {
   			throw new NullPointerException("sExportLocation cannot be null or a zero length string.");
   		}
  		if (sExportLocationOrig == null) throw new NullPointerException("sExportLocationOrig cannot be null.");
 		if (sExportTime == null) throw new NullPointerException("sExportTime cannot be null.");
 		if (dtBackupTimeOrig == null) throw new NullPointerException("sExportTimeOrig cannot be null.");
 		if (iDaysOfDatabaseExportsNeeded == null) throw new NullPointerException("iDaysOfDatabaseExportsNeeded cannot be null.");
 		if (iDaysOfDatabaseExportsNeededOrig == null) throw new NullPointerException("iDaysOfDatabaseExportsNeededOrig cannot be null.");
  		
		// Ensure the end of the export directory doesn't end in a trailing '/' or '\' slash.
		if (sExportLocation.endsWith(java.io.File.separator)) sExportLocation = sExportLocation.substring(0, sExportLocation.length() - 1);
     	   	
       	// Update the Server Export time.
       	SimpleDateFormat dtBackupFormat = com.valdalor.appserver.DateUtils.getApplicationSimpleDateFormat(TIME_FORMAT_FOR_BACKUP_TIME);
       	// Only hour and minute are stored. For example, 14:05 on any day is stored as "14:05".
       	GlobalProperty.updateGlobalPropertyWithIntegrityCheck(db, cn, iCurrentLoggedOnuserId, "DatabaseBackupTime",
       			 dtBackupFormat.format(sExportTime.getTime()), dtBackupFormat.format(dtBackupTimeOrig.getTime()));
       	
		// Only the new location is trimmed. The original value is passed as given.
		GlobalProperty.updateGlobalPropertyWithIntegrityCheck(db, cn, iCurrentLoggedOnuserId, "DatabaseBackupLocation",
				sExportLocation.trim(), sExportLocationOrig);
		
 		// Update the automatic server export variable.
		GlobalProperty.updateGlobalPropertyWithIntegrityCheck(db, cn, iCurrentLoggedOnuserId, "DatabaseShouldBackup",
				bUseAutomaticDatabaseExport.toString(), bUseAutomaticDatabaseExportOrig.toString());

		// Update the export days to keep variable.
		GlobalProperty.updateGlobalPropertyWithIntegrityCheck(db, cn, iCurrentLoggedOnuserId, "DaysOfDatabaseBackupsToKeep",
				iDaysOfDatabaseExportsNeeded.toString(), iDaysOfDatabaseExportsNeededOrig.toString());
    }
}
