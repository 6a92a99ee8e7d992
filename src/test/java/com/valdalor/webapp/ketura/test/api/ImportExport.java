package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DerbyDatabaseImpl;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.MSJDBCDatabaseImpl;
import com.valdalor.application.db.MckoiDatabaseImpl;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.database.Configuration;
import com.valdalor.webapp.ketura.api.database.Export;
import com.valdalor.webapp.ketura.api.database.Import;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Locale;

import junit.framework.Assert;

/**This class contains test cases related to import export tests.
 *
 */
public abstract class ImportExport extends APIBaseTestCase
{
  /**
   * Greek issue summary in Unicode format.
   */
  private final static String ISSUE_SUMMARY_UNICODE_GREEK = "\u0389\u03b1\u03b8\u03a8\u03b2";
  
  /**
   * Hebrew issue summary in Unicode format.
   */
  private final static String ISSUE_SUMMARY_UNICODE_HEBREW = "\u05d5\u05de\u05d8\u05e5\u05de";
  
  /**
   * Arabic issue summary in Unicode format.
   */
  private final static String ISSUE_SUMMARY_UNICODE_ARABIC = "\u0679\u067c\u067e\u068d\u06ba\u06af\u06a8\u0685\u0634";

  /**This is the path of the test directory, relative to the perforce dir client root.
   * 
   */
  private final static String PATH_TO_TEST_DIRECTORY = File.separator + "Software" + File.separator + "Products" + File.separator + 
      "WebApps" + File.separator + "Ketura" + File.separator + "Main" + File.separator + "Build" + 
      File.separator + "Output" + File.separator + "Test";
  
  /**Gets the attachments of an issue.
   * 
   */
  private final static String SQL_GET_ISSUE_ATTACHMENT = "SELECT * FROM tblIssueAttachments WHERE IssueId = ?";
  
  /**This is the content of the issue attachment used in this test. 
   * 
   */
  private final static String CONTENTS_OF_ISSUE_ATTACHMENT = "Ketura is the project and team management application from Examplesoft. It helps " +
      "project managers and project teams to work together efficiently to deliver products and services on time and within " +
      "budget." +
      "Ketura is easy to install and use and so is suitable for large and small teams, or even individuals who wish to manage their work effectively";

  /**This is the function used to do a full backup (export) and restore (import).
   * 
   * @throws ApplicationException
   * @throws SQLException
   */
  public void testExportImport() throws ApplicationException, SQLException, IOException
  {    
    // The property is required because both the database configuration file and the export
    // directory are resolved beneath it.
    Assert.assertTrue(System.getProperty("PerforceDirClientRoot") != null);
    Configuration.getConfiguration().load(System.getProperty("PerforceDirClientRoot") + PATH_TO_TEST_DIRECTORY + File.separator + "Database.properties");
    
    final Timestamp timeStamp = getProjectPlanStartDate();
    final Integer mProjectPlanId = createProjectPlan("PP" + System.currentTimeMillis(), 
        timeStamp, PROJECT_PLAN_ACTIVE);
    // Only the first issue is put on this milestone, so the export covers a milestone-to-issue
    // link.
    final Integer mMilestoneId = createMilestone(mProjectPlanId, "MS" + System.currentTimeMillis(), true);
    // Each summary uses a different non-Latin script so the round trip through XML can be checked
    // per script.
    final Integer mIssueId1 = createIssue(ISSUE_SUMMARY_UNICODE_GREEK);
    final Integer mIssueId2 = createIssue(ISSUE_SUMMARY_UNICODE_HEBREW);
    final Integer mIssueId3 = createIssue(ISSUE_SUMMARY_UNICODE_ARABIC);

    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, mMilestoneId, mIssueId1);
    // Two tasks are created under the first issue; only the second is deleted after the export.
    final Integer mTaskId1 = createTask(mIssueId1, HOURS_IN_SECONDS_32, 1000);
    final Integer mTaskId2 = createTask(mIssueId1, HOURS_IN_SECONDS_32, 1000);
    
    /*
     * Create a WorkEntry, with start date and latest work journal parameters.
     */
    final Timestamp mStartDate                             = WorkJournal.TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS;
    final Timestamp mLatestWorkJournalDate                 = WorkJournal.NO_TIMESTAMP;
    final boolean mIsTimed                                 = true;
    final boolean mDoUpdateLatestWorkDateAndEstimate       = true;
    // The work entry is a timed entry under the first task, started at a fixed timestamp and with
    // no latest work journal date.
    final int mId = com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry
      (
        getDatabaseInstance(),
        m_cn,
        1000,
        1000,
        mTaskId1,                                        // It has the first task as parent
        mStartDate,
        mLatestWorkJournalDate,
        mIsTimed,
        mDoUpdateLatestWorkDateAndEstimate
      );
    
    // This row is read before the export; the work-entry type checks later read the row again
    // after the import.
    final InMemoryResultSet resultSet = com.valdalor.webapp.ketura.api.WorkJournal.getWorkEntry(
        getDatabaseInstance(), m_cn, mId);

    final Object mAttachment = this.createAttachmentForIssues(mIssueId1);
    final boolean mIsBlob;
    final byte[] mAttachmentAsBytes;
    // Derby returns its own Blob class; the name is compared as a string, so this code does not
    // need Derby classes to compile. Other databases return a byte array.
    if(mAttachment.getClass().getName().equals("org.apache.derby.impl.jdbc.EmbedBlob"))
    {
      final Blob mAttachmentAsBlob = (Blob)mAttachment;
      // Blob positions start at 1; the int cast limits the copied length to Integer.MAX_VALUE
      // bytes.
      mAttachmentAsBytes = mAttachmentAsBlob.getBytes(1, (int)mAttachmentAsBlob.length());
      mIsBlob = true;
    }      
    else
    {
      mAttachmentAsBytes = (byte[])mAttachment;
      mIsBlob = false;
    }
      

    // Do the backup
    final String mPathToExport = 
      Export.exportToXML_PublicButOnlySoTestsCanCall(getDatabaseInstance(), m_cn, null, System.getProperty("PerforceDirClientRoot") + PATH_TO_TEST_DIRECTORY);
    // The task is deleted after the backup, so finding it again later shows that the restore wrote
    // back the exported data.
    com.valdalor.webapp.ketura.api.Task.deleteTask(getDatabaseInstance(), m_cn, 1000, mTaskId2);


    // Do the restore
    Import.importAndOrVerifyFromXML(getDatabaseInstance(), m_cn, null, mPathToExport, DatabaseFactoryFactory.getSQLScriptDir(), "Ketura", 3);
    assertTrue(
      "We should find that the task still exist in the imported database", 
      com.valdalor.webapp.ketura.api.Task.taskExists(getDatabaseInstance(), m_cn, mTaskId2));

    
    // These checks run after the restore, so they compare the imported rows with the original
    // constants.
    this.ensureUnicodeCharactersAreAsExpected(mIssueId1, mIssueId2, mIssueId3);
    this.ensureDataTypesAreAsExpected(mIssueId3, com.valdalor.webapp.ketura.api.WorkJournal.getWorkEntry(
        getDatabaseInstance(), m_cn, mId));
    
    // Ensure the attachments are the same
    if(mIsBlob)
    {
      // The attachment is read again after the import and compared byte for byte with the copy
      // taken before the export.
      final Blob mIssueAttachment1 = (Blob)this.getIssueAttachment(getDatabaseInstance(), m_cn, mIssueId1);
      assertTrue("The issue attchments should be the same", Arrays.equals(mAttachmentAsBytes, 
          mIssueAttachment1.getBytes(1, (int)mIssueAttachment1.length())));    
    }
    else
    {
      assertTrue("The issue attchments should be the same", Arrays.equals(mAttachmentAsBytes, 
          (byte[])this.getIssueAttachment(getDatabaseInstance(), m_cn, mIssueId1)));    
    }
    
    
    // The expected next issue id depends on the database. For example, if the Arabic issue got id
    // 50, SQL Server should give 52 and Mckoi or Derby 51. Other databases are not checked.
    if(getDatabaseInstance() instanceof MSJDBCDatabaseImpl)
    {
      assertEquals("We should find that the one sequence is missed from the issue number", 
          createIssue(), Integer.valueOf(mIssueId3 + 2));      
    }
    else if(getDatabaseInstance() instanceof MckoiDatabaseImpl || getDatabaseInstance() instanceof DerbyDatabaseImpl)
    {
      assertEquals("We should find that the issue number is in sequence", 
          createIssue(), Integer.valueOf(mIssueId3 + 1));      
    }
    
    (new File(mPathToExport)).delete();
  }
    
  /**
   * Creates an issue with the given summary and returns the ID of the
   * new issue.
   * @param summary summary for the issue
   * @return id of the new issue
   * @throws ApplicationException in case of exception.
   * @throws SQLException in case of exception.
   */
  private Integer createIssue(final String summary) throws ApplicationException, SQLException
  {
    // Only the summary varies; every other argument is fixed for all issues in this test.
    return com.valdalor.webapp.ketura.api.Issue.createIssue
    (
        getDatabaseInstance(),
        m_cn,
        1000,
        summary,
        "Description",
        1,
        1,
        1001,
        null,
        "",
        null,
        null
    ).getNewIssueId();
  }
      
  /**Ensure the datatypes are returned as expected after the import.
   * 
   * @param issueId The id of the issue used in the test.
   * @param workEntryResultSet The result set containing the work entries.
   * @throws SQLException
   * @throws ApplicationException
   */
  private void ensureDataTypesAreAsExpected(final Integer issueId,
      final InMemoryResultSet workEntryResultSet) throws SQLException,
      ApplicationException
  {
    assertTrue("The data type should be of type Integer", com.valdalor.webapp.ketura.api.Issue.
        getIssueType(getDatabaseInstance(), m_cn, issueId) instanceof Integer);
    // The cast throws ClassCastException for another type before the assertion can report it.
    assertTrue("The data type should be of type Timestamp", ((Timestamp)workEntryResultSet.
        getObject(0, "StartDateTime")) instanceof Timestamp);
    assertTrue("The data type should be of type Number", workEntryResultSet.
        getObject(0, "StartDateTimeMJD") instanceof Number);
    assertTrue("The data type should be of type Boolean", workEntryResultSet.
        getObject(0, "Timed") instanceof Boolean);
    assertTrue("The data type should be of type String", com.valdalor.webapp.ketura.api.Issue.
        getIssueSummary(getDatabaseInstance(), m_cn, issueId) instanceof String);   
    // Must-end date is expected to be null after the import.
    assertNull(com.valdalor.webapp.ketura.api.Issue.getIssueMustEndDate(getDatabaseInstance(), m_cn, 
        issueId));
  }

  /**Checks the issue summary contains expected Unicode characters.
   * 
   * @param issueId1
   * @param issueId2
   * @param issueId3
   * @throws SQLException
   * @throws ApplicationException
   */
  private void ensureUnicodeCharactersAreAsExpected(
      final Integer issueId1, final Integer issueId2, final Integer issueId3)
      throws SQLException, ApplicationException
  {
    // Ensure the greek characters are still the same
    assertEquals("We should find that the issue summary is still the same", 
        com.valdalor.webapp.ketura.api.Issue.getIssueSummary(getDatabaseInstance(), m_cn, issueId1), 
        ISSUE_SUMMARY_UNICODE_GREEK);
    
    // Ensure the hebrew characters are still the same
    assertEquals("We should find that the issue summary is still the same", 
        com.valdalor.webapp.ketura.api.Issue.getIssueSummary(getDatabaseInstance(), m_cn, issueId2), 
        ISSUE_SUMMARY_UNICODE_HEBREW);    
    
    // Ensure the arabic characters are still the same
    assertEquals("We should find that the issue summary is still the same", 
        com.valdalor.webapp.ketura.api.Issue.getIssueSummary(getDatabaseInstance(), m_cn, issueId3), 
        ISSUE_SUMMARY_UNICODE_ARABIC);
  }

  /**Creates an attachment and adds it to an issue.
   * 
   * @param issueId The id of the issue to which the attachment will be added.
   * @throws IOException
   * @throws FileNotFoundException
   * @throws SQLException
   * @throws ApplicationException
   */
  private Object createAttachmentForIssues(final Integer issueId)
      throws IOException, FileNotFoundException, SQLException,
      ApplicationException
  {
    // This is the same directory the export writes to.
    final String pathToCreateTempDirectory = System.getProperty("PerforceDirClientRoot") + PATH_TO_TEST_DIRECTORY;
    
    (new File(pathToCreateTempDirectory)).mkdirs();
    
    final File attachment = new File(pathToCreateTempDirectory + File.separator + "TestIssueAttachment.txt");
    if(!attachment.exists())
      Assert.assertTrue(attachment.createNewFile());
    
    // The false argument overwrites any earlier content. The platform default charset is used, and
    // the text is plain ASCII.
    final BufferedWriter writer = new BufferedWriter(new FileWriter(attachment, false));
    try
    {      
      writer.write(CONTENTS_OF_ISSUE_ATTACHMENT);
    }
    finally
    {
      // Closing in finally flushes the buffer before the file length is read below.
      writer.close();
    }

    final FileInputStream inputStream = new FileInputStream(attachment);
    try
    {
      com.valdalor.webapp.ketura.api.Issue.addAttachment
      (
        getDatabaseInstance(),
        m_cn,
        Locale.UK,
        issueId,
        "TestIssueAttachment.txt",
        "TestIssueAttachment.txt",
        "text/plain",
        attachment.length(),
        inputStream,
        1000
      );
    }
    finally
    {
      inputStream.close();
    }
    
    // The returned value is read back from the database, so the temporary file is no longer
    // needed.
    attachment.delete();
    
    // The result is a Blob or a byte array, depending on the driver.
    return this.getIssueAttachment(getDatabaseInstance(), m_cn, issueId);
  }

  /**Gets an attachment that has been added to the issue.
   * 
   * @param database The database used in the test.
   * @param connection The connection used to connect to the database.
   * @param issueId The id of the issue used in the test.
   * @throws SQLException in case of exception.
   * @throws ApplicationException in case of exception.
   */
  private Object getIssueAttachment(final IDatabase database, final Connection connection, final Integer issueId) 
      throws SQLException, ApplicationException
  {
    // The attachment value is fetched as an untyped object so that each caller can handle Blob or
    // byte array.
    return Utils.getRecordItem(database, connection, SQL_GET_ISSUE_ATTACHMENT, new Object[]{issueId}, "Object");
  }

  /**
   * Creates a test case with the given name.
   * 
   * @param testName test case name
   */
  public ImportExport(final String testName)
  {
    super(testName);
  }
}
