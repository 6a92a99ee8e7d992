package com.valdalor.webapp.ketura.scm;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.licence.runtime.InetAddrInfo;
import com.valdalor.webapp.ketura.scm.SCMPluginUtilities.PluginCommandBufferedResults;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <P>This class implements ISCMPlugin providing access to Perforce SCM
 * repositories.  The Perforce P4 executable is used.
 * 
 */
public class PerforceP4Plugin
	implements ISCMPlugin
{
	/**
	 * <P>This class implements an ICloseableEnumeration for Perforce
	 * changelists.  The enumeration takes responsibility for disposing of
	 * the PluginCommandBufferedResults that are passed to it. 
	 */
	private static class PerforceP4ChangelistsCloseableEnumeration implements ICloseableEnumeration
	{
		/**
		 * Pattern to use for changelist details in Perforce P4 output, below.
		 * The changelist id, the submission timestamp and the submitter are
		 * captured as group(1) through to group(3).
		 * </P><P>
		 * sample input: "info: Change 1143 on 2005/03/01 15:10:24 by jdoe@jdoe-ws.example <description>" --> groups: 1143, 2005/03/01 15:10:24, jdoe
		 */
		private static Pattern PATTERN_CHANGELIST_DETAILS_IN_P4_OUTPUT = Pattern.compile("^info: Change (\\d+) on (\\d\\d\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d) by ([^@\\s]+)@.+$");

		/**
		 * The PluginCommandBufferedResults holding the output being
		 * enumerated. 
		 */
		private PluginCommandBufferedResults m_pcbr = null;
		/**
		 * The reader for the output of Perforce in reverse order.
		 */
		private ReverseReader m_reader = null;
		/**
		 * The next changelist id to return when nextElement() is called.
		 * If null then there isn't a next.
		 */
		private String m_sNextChangelistId = null;
		/**
		 * The date of the next changelist submission, which is returned with
		 * the id for the next changelist.
		 */
		private Date m_dtNextSubmissionDate = null;
		/**
		 * The name of the submitter of the next changelist, which is returned
		 * with the id for the next changelist.
		 */
		private String m_sNextSubmitter = null;
		
		/**
		 * Reusable StringBuffer for the collection of the comment text as it
		 * is read. Because the output is read in reverse, each comment line
		 * is inserted at the start of the buffer; it is cleared before each
		 * search for the next changelist.
		 */
		private StringBuffer m_sbComment = new StringBuffer(); 
		
		/**
		 * Constructs the enumeration to pause on the first changelist or, if
		 * there aren't any to list, pause on the absence of further elements.
		 * This needs to be done in the constructor because there isn't a way
		 * to determine if there are elements to return until the Perforce
		 * output stream has been read and processed until the first
		 * changelist is found (if one exists).
		 * 
		 * @throws IOException 
		 * if the output buffer file can't be opened. 
		 *
		 */
		PerforceP4ChangelistsCloseableEnumeration(PluginCommandBufferedResults pcbr) throws IOException
		{
			super();

			m_pcbr = pcbr;

			/* A ReverseReader is used for the results buffer so that the
			 * changelists are returned in chronological order.
			 */ 
			m_reader = new ReverseReader(m_pcbr.getOutputBufferFile());
			
			findNextChangelist();
		}
		
		/* Closes the reader and then disposes of the
		 * PluginCommandBufferedResults (so it can delete the output buffer
		 * file). */
		public void close() throws IOException
		{
			// Ensure the reader is always closed but allow an
			// exception if it occurs.
			try {
				// If close() throws, the finally block still disposes of pcbr, and the exception
				// is then passed to the caller.
				m_reader.close();
			} finally {			
				/* Ensure that the PluginCommandBufferedResults are always
				 * disposed of, even after an exception. 
				 */
				m_pcbr.dispose();
			}
		}

		/* Returns true if there are more elements to return. The actual
		 * checking of input is performed whenever an element is retrieved
		 * so this method simply returns whether the next changelist id
		 * (which may be unset) is valid. */
		public boolean hasMoreElements()
		{
			// The constructor has already searched ahead, so this is a field test that never reads
			// the stream.
			return m_sNextChangelistId != null;
		}

		/* Returns the next changelist if there is one, otherwise throws
		 * a NoSuchElementException. Before returning
		 * the changelist the next one in the Perforce output is searched
		 * for, to be returned when this method is called again. */
		public Object nextElement()
		{
			if (hasMoreElements()) {
				// The ChangeSet has to be built before findNextChangelist() runs, because that
				// call resets the id, date and submitter and empties m_sbComment. Built
				// afterwards, it would describe the following changelist.
				ChangeSet changelist = new ChangeSet(m_sNextChangelistId, m_sbComment.toString(), m_sNextSubmitter, m_dtNextSubmissionDate);
				findNextChangelist();
				return changelist;
			}
			throw new NoSuchElementException();
		}

		/**
		 * Searches the (reversed) output for the next changelist. Lines
		 * starting with "info: " that aren't a changelist indicator line are
		 * collected as the comment of the changelist; the search stops when
		 * the changelist indicator line ("info: Change ...") is found, which
		 * provides the id, submission date and submitter.
		 */
		private void findNextChangelist()
		{
			m_sNextChangelistId = null;
			m_dtNextSubmissionDate = null;	// Ensure that the date is reset with the other fields.
			m_sNextSubmitter = null;
			// The comment buffer is emptied here so that "info: " lines from an earlier
			// changelist, or trailing lines after the last header, never reach the next ChangeSet.
			// Those trailing lines are discarded when the end of the stream is reached.
			m_sbComment.delete(0, m_sbComment.length());

			String line = null;
			
			try {
				// The output of "p4 changes -l" puts each changelist header line before its
				// indented description lines, so reading in reverse meets the description first.
				// Lines are therefore gathered into the comment buffer until the header is
				// reached, and that header then claims them. For example, reversed "info:
				// \tsecond", "info: \tfirst", "info: Change 7 ..." gives change 7 with the comment
				// "first\nsecond".
				while ((line = m_reader.readLine()) != null) {
					Matcher matcher = PATTERN_CHANGELIST_DETAILS_IN_P4_OUTPUT.matcher(line);
					if (matcher.matches()) {
						m_sNextChangelistId = matcher.group(1);
						SimpleDateFormat sdf = DateUtils.getApplicationSimpleDateFormat("yyyy/MM/dd HH:mm:ss"); // Not very locale-robust.
						try {
							m_dtNextSubmissionDate = sdf.parse(matcher.group(2));
						} catch (ParseException pe) {
							// This shouldn't occur!
							pe.printStackTrace();
							assert (false);
							continue;
						}
						m_sNextSubmitter = matcher.group(3);
						return;
					}
					// Lines not tagged "info: " (for example "exit:" lines from the -s option) are
					// ignored. Blank description lines are dropped, so paragraphs in a comment
					// come out with no empty line between them.
					if (line.startsWith("info: ")) {
						String sInfo = line.substring("info: ".length());
						if (sInfo.startsWith("\t")) {
							sInfo = sInfo.substring(1);	// Strip the tab that indents comment lines.
						}
						if (sInfo.length() != 0) {
							if (m_sbComment.length() != 0) {
								// Lines are read in reverse, so each line goes before the text collected so far, separated by a newline. 
								m_sbComment.insert(0, '\n');
							}
							m_sbComment.insert(0, sInfo);
						}
					}
				}
			} catch (IOException ioe) {
				// This shouldn't occur!
				ioe.printStackTrace();
				assert (false);
			}

			// The end of the stream has been reached so there are no more changelist ids.
		}
	}

	/**
	 * <P>This class implements an ICloseableEnumeration for Perforce
	 * revisions.  Each enumerated object describes the change to an
	 * individual file.  The enumeration takes responsibility for disposing
	 * of the PluginCommandBufferedResults that are passed to it.</P><P>
	 * <em>
	 * The changelist id is passed in separately from the results.</em>
	 */
	private static class PerforceP4RevisionsCloseableEnumeration implements ICloseableEnumeration
	{
		/**
		 * Pattern to use for detecting a revision field in Perforce P4
		 * output, below.
		 * </P><P>
		 * sample input: "info1: /Projects/...-r16merge/adm/actv_handlers/actv_handler.py xxx symlink" --> groups: /Projects/...-r16merge/adm/actv_handlers/actv_handler.py xxx symlink
		 */
		private static Pattern PATTERN_REVISION_IN_P4_OUTPUT = Pattern.compile("^info1: (.*)");

		/**
		 * The buffered results of the Perforce command, disposed of on close.
		 */
		private PluginCommandBufferedResults m_pcbr = null;
		
		/**
		 * Only a forward BufferedReader is required for this stream because
		 * the revisions don't need to be returned in any particular order.
		 */
		private BufferedReader m_reader = null;
		
		/**
		 * The changelist that contains the revisions being enumerated.
		 */
		private String m_sChangelistId = null;
		/**
		 * The next revision to return when nextElement() is called. If null
		 * then there isn't a next.
		 */
		private String m_sNextDisplayPath = null;
		
		
		
		/**
		 * Constructs the enumeration to pause on the first revision or, if
		 * there aren't any to list, pause on the absence of further elements.
		 * 
		 * @param sChangelistId 
		 * the changelist containing the revisions
		 * 
		 * @param pcbr 
		 * the buffered results of the Perforce command
		 * 
		 * @throws IOException if the output buffer can't be read. 
		 *
		 */
		PerforceP4RevisionsCloseableEnumeration(String sChangelistId, PluginCommandBufferedResults pcbr) throws IOException
		{
			super();

			m_pcbr = pcbr;

			m_reader = new BufferedReader(m_pcbr.getOutputBufferReader());

			/* The condition for finishing parsing the Perforce output is the
			 * end of the stream; the first revision is found here so that
			 * hasMoreElements() can answer straight away.
			 */
			findNextRevision();
			// m_sChangelistId is read only in nextElement(), so setting it after the first search
			// gives the same result.
			m_sChangelistId = sChangelistId;
		}
		
		/* Closes the reader and then disposes of the
		 * PluginCommandBufferedResults (so it can delete the output buffer
		 * file). */
		public void close() throws IOException
		{
			// Ensure the reader is always closed but allow an
			// exception if it occurs.
			try {
				// If close() throws, pcbr is still disposed of, and the exception reaches the
				// caller.
				m_reader.close();
			} finally {			
				/* Ensure that the PluginCommandBufferedResults are always
				 * disposed of, even after an exception. 
				 */
				m_pcbr.dispose();
			}
		}

		/* Returns true if there are more elements to return, i.e. whether
		 * the next display path (which may be unset) is valid. */
		public boolean hasMoreElements()
		{
			// The constructor has already searched for the first revision, so an empty describe
			// output makes this false from the start.
			return m_sNextDisplayPath != null;
		}

		/* Returns the next revision if there is one to return otherwise
		 * throws a NoSuchElementException. Before returning, the next
		 * revision in the Perforce output is searched for. */
		public Object nextElement()
		{
			if (m_sNextDisplayPath == null) {
				// Calling nextElement() after the last revision throws rather than returning null.
				throw new NoSuchElementException();
			}
			Change change = new Change(m_sChangelistId, m_sNextDisplayPath);
			findNextRevision();
			return change;
		}
		
		private void findNextRevision()
		{
			m_sNextDisplayPath = null;
			
			String line = null;
			
			try {
				while ((line = m_reader.readLine()) != null) {
					Matcher matcher = PATTERN_REVISION_IN_P4_OUTPUT.matcher(line);
					if (matcher.matches()) {
						// describe -s lists each affected file as "info1: <path>#<rev> <action>".
						// The captured text, for example "//depot/a.c#3 edit", is the form
						// splitChangeScmPathString() parses.
						m_sNextDisplayPath = matcher.group(1);
						return;
					}
				}
			} catch (IOException ioe) {
				// This shouldn't occur!
				ioe.printStackTrace();
				assert (false);
			}
			// When the end of the stream is reached, m_sNextDisplayPath
			// is left null.
		}
	}
	
	static final String [] ENVIRONMENT_FOR_UNICODE_PERFORCE_SERVER;
	static {
		// The new array is one element longer than DEFAULT_ENVIRONMENT. With 3 default entries it
		// has 4, and index 3 is given to P4CHARSET.
		ENVIRONMENT_FOR_UNICODE_PERFORCE_SERVER = new String [SCMPluginUtilities.DEFAULT_ENVIRONMENT.length + 1];
		System.arraycopy(SCMPluginUtilities.DEFAULT_ENVIRONMENT, 0, ENVIRONMENT_FOR_UNICODE_PERFORCE_SERVER, 0, SCMPluginUtilities.DEFAULT_ENVIRONMENT.length); 
		// If the Perforce server is in Unicode mode then make it explicit
		// what this machine expects (so that there isn't confusion if this
		// machine's locale changes).
		ENVIRONMENT_FOR_UNICODE_PERFORCE_SERVER[ENVIRONMENT_FOR_UNICODE_PERFORCE_SERVER.length - 1] = "P4CHARSET=utf8";
	}
	
	/**
	 * <P>This class implements an ISCMSystem for Perforce SCM systems.
	 *  
	 */ 
	public class PerforceSCMSystem implements ISCMSystem
	{
		/**
		 * The location on this machine of the executable for Perforce
		 * (e.g. "/usr/local/bin/p4" or "c:\Program Files\Perforce\P4.exe").
		 */
		private String m_ExecutableLocation;
		/**
		 * The server address to use for interacting with the Perforce server
		 * e.g. "example.com:1234".
		 */
		private String m_sServerAddress;
		/**
		 * The username to use for the Perforce P4 server. 
		 */
		private String m_sUsername;
		/**
		 * The password to use for the Perforce P4 server; if empty, no
		 * password is passed to the P4 executable. 
		 */
		private String m_sPassword;

		/**
		 * If true, the Perforce server has enabled Unicode mode (and this is
		 * determined during the construction of this class rather than read
		 * from the configuration information for this plugin, in case the
		 * mode of the server is changed without updating the configuration
		 * information for this plugin). 
		 */
		private boolean m_fIsUnicodeServer;
		
		PerforceSCMSystem(String sExecutableLocation, String sServerAddress, String sUsername, String sPassword) throws SCMPluginException
		{
			super();
			m_ExecutableLocation = sExecutableLocation;
			m_sServerAddress = sServerAddress;
			m_sUsername = sUsername;
			m_sPassword = sPassword;
			
			// The four fields must be assigned before this call, because isUnicodeServer() reads
			// the executable location and server address. Constructing a PerforceSCMSystem
			// therefore runs "p4 info", and it fails with SCMPluginException if the server can't
			// be queried.
			try {
				m_fIsUnicodeServer = isUnicodeServer();
			} catch (IOException ioe) {
				throw new SCMPluginException("I/O exception occurred while executing Perforce command.", ioe);
			} catch (InterruptedException ie) {
				throw new SCMPluginException("Current thread has been interuppted by another thread while waiting.", ie);
		    }
		}

		private PluginCommandBufferedResults executePerforcePluginCommand(String[] sCommandOptionsIncludingExecutableFilename) throws IOException, InterruptedException
		{
			// Every command except the Unicode check goes through here. The P4CHARSET environment
			// is added only when the server reported Unicode mode, and the output is always
			// decoded as UTF-8.
			return SCMPluginUtilities.executePluginCommandBufferingResultsBeforeReturning(sCommandOptionsIncludingExecutableFilename, this.m_fIsUnicodeServer ? ENVIRONMENT_FOR_UNICODE_PERFORCE_SERVER : SCMPluginUtilities.DEFAULT_ENVIRONMENT, P4_OUTPUT_CHARSET);
		}
		
		/**
		 * <P>Determines whether the Perforce server is using Unicode mode or
		 * not (which will determine whether any external commands have to be
		 * run with additional environment options).
		 * 
		 * @return true if and only if the Perforce server being used has
		 * enabled Unicode mode.
		 * 
	 	 * @exception SCMPluginException 
	 	 * if an error occurs
		 */
		private boolean isUnicodeServer() throws IOException, InterruptedException, SCMPluginException
		{
			PluginCommandBufferedResults pcbr = null;
			Reader serverInfoReader = null;
			
			try {
				// The call to executePluginCommandBufferingResultsBeforeReturning() is made directly (rather than by this class's executePerforcePluginCommand()) because this determines the value of m_fIsUnicodeServer.
				pcbr = SCMPluginUtilities.executePluginCommandBufferingResultsBeforeReturning(
						new String [] { m_ExecutableLocation, "-p", m_sServerAddress, "-Ztag", "-s", "info" },
						SCMPluginUtilities.DEFAULT_ENVIRONMENT, 
						Charset.forName("US-ASCII") // The tagged output is read as US-ASCII.
						);
				String sError = pcbr.getErrorBufferAsString();
				// Any text on standard error counts as a failure, even when the exit code is 0.
				if (pcbr.getExitValue() != 0 || sError.length() > 0) {
					throw new SCMPluginException("Error occured while checking Unicode-mode of Perforce server:\nexit code: " + pcbr.getExitValue() + "\n" + (sError.length() > 0 ? sError : "No message in standard error stream"));
				}
				serverInfoReader = pcbr.getOutputBufferReader();
				String sInfo = IOUtils.toString(serverInfoReader);
				// When "serverAddress" is missing, the output is not the expected info listing, so
				// Unicode mode can't be judged from it and the check throws rather than guessing
				// false.
				if (!sInfo.contains("info1: serverAddress")) {
					throw new SCMPluginException("Unexpected output returned while checking Unicode-mode of Perforce server:\n" + sInfo);					
				}
				return sInfo.contains("info1: unicode enabled");
			} finally {
				if (serverInfoReader != null) {
					serverInfoReader.close();
				}
				if (pcbr != null) {
					pcbr.dispose();
				}
			}
		}

		/* Executes the "p4 describe -s" command for the specified
		 * changelist; the "-s" option suppresses the diffs that would
		 * otherwise be returned for each path in the changelist.</P><P>
		 * The output is decoded as UTF-8 (P4_OUTPUT_CHARSET) for consistent
		 * handling of paths.
		 */
		public ICloseableEnumeration getEnumeratorForChangeSetChanges(String sChangeSetId) throws SCMPluginException
		{
			PluginCommandBufferedResults pcbr;
			try {
				// A null password would throw NullPointerException at length(), and an empty one
				// omits "-P". The first "-s" is the global option that prefixes each output line
				// with a tag such as "info:" or "error:". The second belongs to "describe" and
				// suppresses the diffs.
				pcbr = executePerforcePluginCommand((m_sPassword.length() == 0 ?
						// Separate options rather than concatenating the options together to a single element.
						new String [] { m_ExecutableLocation, "-L", "en", "-u", m_sUsername, "-p", m_sServerAddress, "-s", "describe", "-s", sChangeSetId }
					:
						// Separate options rather than concatenating the options together to a single element.
						new String [] { m_ExecutableLocation, "-L", "en", "-u", m_sUsername, "-P", m_sPassword, "-p", m_sServerAddress, "-s", "describe", "-s", sChangeSetId }
				));
			} catch (IOException ioe) {
				throw new SCMPluginException("I/O exception occurred while executing Perforce command.", ioe);
			} catch (InterruptedException ie) {
				throw new SCMPluginException("Current thread has been interuppted by another thread while waiting.", ie);
		    }
			
			try {
				checkCommandOutputForError(pcbr);
				// A non-zero exit code is only logged. The enumeration is still returned over whatever
				// output was produced, because only "error:" lines (checked above) make this method
				// throw.
				if (pcbr.getExitValue() != 0) {
					try {
						System.err.println("exit code: " + pcbr.getExitValue());
						System.err.append(pcbr.getErrorBufferAsString());
					} catch (IOException ioe) {
						throw new SCMPluginException("I/O exception occurred while reading command error buffer.", ioe);
					}
				}
				try {
					// From here on, ownership of pcbr passes to the enumeration, whose close()
					// disposes of it.
					return new PerforceP4RevisionsCloseableEnumeration(sChangeSetId, pcbr);
				} catch (IOException ioe) {
					throw new SCMPluginException("I/O exception occurred while reading command output buffer.", ioe);
				}
			} catch (SCMPluginException spe) {
				pcbr.dispose();
				throw spe;
			}
		}

		/* Executes the
		 * "p4 changes -t -l -s submitted [@<lastSpecifiedChangelistId + 1>,@now]"
		 * command to return the submitted changelists, restricted to those
		 * after the last specified changelist when one is given. The "-l"
		 * option is used to get the long form for the changelist (which
		 * includes the changelist's comment). */
		public ICloseableEnumeration getEnumeratorForChangeSets(Long lastSpecifiedChangelistId) throws SCMPluginException
		{
			PluginCommandBufferedResults pcbr;
			try {
				String [] saPerforceCommandToExecute;
				if (lastSpecifiedChangelistId == null) {
					// "-t" adds the time to each header line, which
					// PATTERN_CHANGELIST_DETAILS_IN_P4_OUTPUT requires. "-s submitted" leaves out
					// pending changelists.
					saPerforceCommandToExecute = (m_sPassword.length() == 0 ? 
							// Separate options rather than concatenating the options together to a single element.
							new String [] { m_ExecutableLocation, "-L", "en", "-u", m_sUsername, "-p", m_sServerAddress, "-s", "changes", "-t", "-l", "-s", "submitted" }
						:
							// Separate options rather than concatenating the options together to a single element.
							new String [] { m_ExecutableLocation, "-L", "en", "-u", m_sUsername, "-P", m_sPassword, "-p", m_sServerAddress, "-s", "changes", "-t", "-l", "-s", "submitted" }
					);
				} else {
					// Only the changelists after the last specified one are requested.
					saPerforceCommandToExecute = (m_sPassword.length() == 0 ? 
							// Separate options rather than concatenating the options together to a single element.
							new String [] { m_ExecutableLocation, "-L", "en", "-u", m_sUsername, "-p", m_sServerAddress, "-s", "changes", "-t", "-l", "-s", "submitted", "@" + Long.toString(lastSpecifiedChangelistId + 1) + ",@now" }
						:
							// Separate options rather than concatenating the options together to a single element.
							new String [] { m_ExecutableLocation, "-L", "en", "-u", m_sUsername, "-P", m_sPassword, "-p", m_sServerAddress, "-s", "changes", "-t", "-l", "-s", "submitted", "@" + Long.toString(lastSpecifiedChangelistId + 1) + ",@now" }
					);
				}
				pcbr = executePerforcePluginCommand(saPerforceCommandToExecute);
			} catch (IOException ioe) {
				throw new SCMPluginException("I/O exception occurred while executing Perforce command.", ioe);
			} catch (InterruptedException ie) {
				throw new SCMPluginException("Current thread has been interuppted by another thread while waiting.", ie);
		    }
			
			try {
				checkCommandOutputForError(pcbr);
				if (pcbr.getExitValue() != 0) {
					try {
						System.err.println("exit code: " + pcbr.getExitValue());
						System.err.append(pcbr.getErrorBufferAsString());
					} catch (IOException ioe) {
						throw new SCMPluginException("I/O exception occurred while reading Perforce command error buffer.", ioe);
					}
				}
				try {
					return new PerforceP4ChangelistsCloseableEnumeration(pcbr);
				} catch (IOException ioe) {
					throw new SCMPluginException("I/O exception occurred while reading Perforce command output buffer.", ioe);
				}
			} catch (SCMPluginException spe) {
				pcbr.dispose();
				throw spe;
			}
		}

		public int getPercentSynchronized(Locale locale, Long lastSyncedChangelistId) throws SCMPluginException
		{
			PluginCommandBufferedResults pcbr;
			long lastestChangelistId;
			try {
				pcbr = executePerforcePluginCommand((m_sPassword.length() == 0 ? 
						// Separate options rather than concatenating the options together to a single element.
						new String [] { m_ExecutableLocation, "-L", locale.getLanguage(), "-u", m_sUsername, "-p", m_sServerAddress, "-s", "changes", "-l", "-m", "1", "-s", "submitted", "@now" }
					:
						// Separate options rather than concatenating the options together to a single element.
						new String [] { m_ExecutableLocation, "-L", locale.getLanguage(), "-u", m_sUsername, "-P", m_sPassword, "-p", m_sServerAddress, "-s", "changes", "-l", "-m", "1", "-s", "submitted", "@now" }
				));
				// 0 marks "no changelist found yet" and is tested after the output has been read.
				lastestChangelistId = 0;
			} catch (IOException ioe) {
				throw new SCMPluginException("I/O exception occurred while executing Perforce command.", ioe);
			} catch (InterruptedException ie) {
				throw new SCMPluginException("Current thread has been interuppted by another thread while waiting.", ie);
		    }
			
			try {
				checkCommandOutputForError(pcbr);
				try {
					String sErrorBufferAsString = pcbr.getErrorBufferAsString();
					// A non-zero exit code or any text on standard error is treated as a failure.
					// The message includes whichever of the two is present.
					if (pcbr.getExitValue() != 0 || sErrorBufferAsString.length() > 0) {
						StringBuilder errorMessageBuilder = new StringBuilder("Error occured when requesting latest changelist id from Perforce server.");
						if (pcbr.getExitValue() != 0) {
							errorMessageBuilder.append(" (exit code: " + pcbr.getExitValue() + ").");
						}
						if (sErrorBufferAsString.length() > 0) {
							errorMessageBuilder.append(" The following error occurred:\n");
							errorMessageBuilder.append(sErrorBufferAsString);
						}
						throw new SCMPluginException(errorMessageBuilder.toString());
					}
				} catch (IOException ioe) {
					throw new SCMPluginException("I/O exception occurred while reading Perforce command error buffer.", ioe);
				}
				{
					// The command line has requested the last changelist so the first (and only) one in the output is all that is required.
					String sLine;
					BufferedReader outputStream = null;
					try {
						// checkCommandOutputForError() has already read and closed its own reader
						// over the same buffer, so a fresh reader is taken here.
						outputStream = new BufferedReader(pcbr.getOutputBufferReader());
						while ((sLine = outputStream.readLine()) != null) {
							Matcher matcher = PATTERN_CHANGELIST_ID.matcher(sLine);
							if (matcher.matches()) {
								lastestChangelistId = Long.parseLong(matcher.group(1));
								// Only the first matching line is needed, because -m 1 limits the
								// output to one changelist.
								break;
							}
						}
					} catch (IOException ioe) {
						throw new SCMPluginException("I/O exception occurred while reading output.", ioe);
					} finally {
						// Need to handle the close as well.
						try {
							if (outputStream != null) {	// It is null if it was never constructed because an exception occurred first.
								outputStream.close();
							}
						} catch (IOException ioe) {
							throw new SCMPluginException("I/O exception occurred while attempting to close output buffer reader.", ioe);
						}
					}
				}					
			} finally {
				// Remember to dispose of the PluginCommandBufferedResults,
				// and ensure that happens even if an exception occurs.
				if (pcbr != null) {
					pcbr.dispose();
				}
			}
			// 0 is the initial value and means no "info: Change" line was found. Returning 100
			// here also keeps a zero latest id away from roundedPercentage().
			if (lastestChangelistId == 0) {
				// No changelists returned from Perforce server so nothing to synchronise.
				return 100;
			}
			try {
				return XMLGeneratorUtils.roundedPercentage(lastSyncedChangelistId, lastestChangelistId);
			} catch (ApplicationException ae) {
				// This shouldn't occur because the lastest changelist is checked for being 0 above.
				assert (false);
				throw new SCMPluginException("Unexpected ApplicationException has been caught while get percent synchronized in Perforce plugin.", ae);
			}
		}

		public String testSettings(Locale locale)
		{
			PluginCommandBufferedResults pcbr;
			try {
				// executePerforcePluginCommand() is used so that the environment follows m_fIsUnicodeServer.
				pcbr = executePerforcePluginCommand((m_sPassword.length() == 0 ? 
						// Separate options rather than concatenating the options together to a single element.
						new String [] { m_ExecutableLocation, "-L", locale.getLanguage(), "-u", m_sUsername, "-p", m_sServerAddress, "-s", "changes", "-l", "-m", "1" }
					:
						// Separate options rather than concatenating the options together to a single element.
						new String [] { m_ExecutableLocation, "-L", locale.getLanguage(), "-u", m_sUsername, "-P", m_sPassword, "-p", m_sServerAddress, "-s", "changes", "-l", "-m", "1" }
				));
			} catch (IOException ioe) {
				/* If an exception occurs then use it as the message to
				 * indicate that the test setting failed. */
				StringWriter wrtStackTrace = new StringWriter();
				ioe.printStackTrace(new PrintWriter(wrtStackTrace));
				return wrtStackTrace.toString();
			} catch (InterruptedException ie) {
				/* If an exception occurs then use it as the message to
				 * indicate that the test setting failed. */
				StringWriter wrtStackTrace = new StringWriter();
				ie.printStackTrace(new PrintWriter(wrtStackTrace));
				return wrtStackTrace.toString();
		    }
			
			try {
				try {
					// Every outcome is reported as a returned string, and null means the settings
					// worked. No exception leaves this method for the cases handled here.
					checkCommandOutputForError(pcbr);
				} catch (SCMPluginException spe) {
					/* If an exception occurs then use it as the message to
					 * indicate that the test setting failed. */
					StringWriter wrtStackTrace = new StringWriter();
					spe.printStackTrace(new PrintWriter(wrtStackTrace));
					return wrtStackTrace.toString();				
				}
				// A zero exit code counts as success, without inspecting standard error.
				if (pcbr.getExitValue() == 0) {
					return null;
				}
				try {
					String sErrorBufferAsString = pcbr.getErrorBufferAsString();
					// Example: "exit code: 1" followed by the standard error text on the next
					// line, or just "exit code: 1" when standard error is empty.
					return "exit code: " + pcbr.getExitValue() + (sErrorBufferAsString.length() > 0 ? "\n" + sErrorBufferAsString : "");
				} catch (IOException ioe) {
					/* If an exception occurs then use it as the message to
					 * indicate that the test setting failed. */
					StringWriter wrtStackTrace = new StringWriter();
					ioe.printStackTrace(new PrintWriter(wrtStackTrace));
					return wrtStackTrace.toString();
				}
			} finally {
				// Remember to dispose of the PluginCommandBufferedResults,
				// and ensure that happens even if an exception occurs.
				if (pcbr != null) {
					pcbr.dispose();
				}
			}
		}

		public ISCMPlugin getPlugin()
		{
			return PerforceP4Plugin.this;
		}
	}

	/**
	 * Pattern to use for matching the path, revision and operation
	 * components of a change's SCM path. The format is, for example,
	 * "/access/loginhist#16 edit".
	 */
	private static final Pattern PATTERN_SCM_PATH = Pattern.compile("^(.+)#(\\d+) (\\w+)$");
	
	/* Pattern to use to find the changelist id in the output from the
	 * p4 changes query. */ 
	static final Pattern PATTERN_CHANGELIST_ID = Pattern.compile("^info: Change (\\d+) .*$");

	/**
	 * The Charset to use to decode the output of the 'p4' processes. */
	static final Charset P4_OUTPUT_CHARSET = Charset.forName("UTF-8");
	
	/**
	 * The identifier for the P4Web support interface. */
	private static final String WEB_INTERFACE_ID_P4WEB = PerforceP4Plugin.class.getCanonicalName() + "_P4Web";
	/**
	 * The identifier for the "generic" support interface, where the site
	 * provides URL templates for changelists and changes.
	 */
	private static final String WEB_INTERFACE_ID_GENERIC = PerforceP4Plugin.class.getCanonicalName() + "_Generic";
	/**
	 * Template for Valdalor Merge p4 URLs; the placeholders are filled by
	 * position from the arguments of getValdalorMergeURL(). */
	private static final String VALDALOR_MERGE_URL_TEMPLATE = "p4://{1}:{2}@{0}/{3}#{4}";

	/**
	 * <P>Returns an ISCMSystem for the server at the given address,
	 * run through the given p4 executable.
	 */
	public ISCMSystem getInstanceOfSCMSystem(String sExecutableLocation, String sServerAddress, String sUsername, String sPassword) throws SCMPluginException
	{
		return new PerforceSCMSystem(sExecutableLocation, sServerAddress, sUsername, sPassword);
	}

	/**
	 * <P>Returns whether a previous revision exists for the given
	 * operation.
	 * 
	 * @return <code>false</code> for "add" and "branch" operations,
	 * otherwise <code>true</code> 
	 */
	public boolean doesPreviousRevisionLogicallyExist(String sOperation)
	{
		if (sOperation == null) {
			throw new NullPointerException("sOperation must not be null");
		}
		// Comparison is case-sensitive, so only the exact lower-case words "add" and "branch"
		// return false.
		return !(sOperation.equals("add") || sOperation.equals("branch"));
	}

	/**
	 * <P>Returns whether the revision exists after the given operation.
	 * 
	 * @return <code>false</code> for "delete" operations, otherwise
	 * <code>true</code> 
	 */
	public boolean doesRevisionLogicallyExist(String sOperation)
	{
		if (sOperation == null) {
			throw new NullPointerException("sOperation must not be null");
		}
		// Only the exact lower-case "delete" returns false.
		return !sOperation.equals("delete");
	}
	
	public long getValueForLastCheckedColumn(String changelistId, Date dtChangelistSubmissionTimestamp)
	{
		if (changelistId == null) {
			throw new NullPointerException("changelistId must not be null");
		}
		if (dtChangelistSubmissionTimestamp == null) {
			throw new NullPointerException("dtChangelistSubmissionTimestamp must not be null");
		}
		// The submission date must be non-null, but the returned value is the numeric changelist
		// id. A non-numeric id throws NumberFormatException.
		return Long.parseLong(changelistId); // The changelist id comes from Perforce output so is expected to be numeric.
	}

	/* Fills the Valdalor Merge URL template with the given arguments. */ 
	public String getValdalorMergeURL(String sArgument0, String sArgument1, String sArgument2, String sArgument3, String sArgument4)
	{
		return I18nUtils.replace(VALDALOR_MERGE_URL_TEMPLATE, sArgument0, sArgument1, sArgument2, sArgument3, sArgument4);
	}

	public String getChangeSetURL(String sWebInterfaceId, String sWebInterfaceField1, String sWebInterfaceField2, String sWebInterfaceField3, String sWebInterfaceField4, String sChangeSetId) throws SCMPluginException
	{
		// All four fields must be non-null, whichever interface is selected.
		if (sWebInterfaceId == null) {
			throw new NullPointerException("sWebInterfaceId must not be null");
		}
		if (sWebInterfaceField1 == null) {
			throw new NullPointerException("sWebInterfaceField1 must not be null");
		}
		if (sWebInterfaceField2 == null) {
			throw new NullPointerException("sWebInterfaceField2 must not be null");
		}
		if (sWebInterfaceField3 == null) {
			throw new NullPointerException("sWebInterfaceField3 must not be null");
		}
		if (sWebInterfaceField4 == null) {
			throw new NullPointerException("sWebInterfaceField4 must not be null");
		}
		if (sChangeSetId == null) {
			throw new NullPointerException("changeSetId must not be null");
		}
		if (WEB_INTERFACE_ID_P4WEB.equals(sWebInterfaceId)) {
			// The changelist is passed to P4Web using a URL with the P4Web number of "ac" in the query component. 
			return sWebInterfaceField1 + (sWebInterfaceField1.endsWith("/") ? "" : "/") + sChangeSetId + "?ac=10";
			
		} else if (WEB_INTERFACE_ID_GENERIC.equals(sWebInterfaceId)) {

			/* The changelist id is substituted into the site's URL
			 * template. */
			return StringUtils.replace(sWebInterfaceField1, "{CHANGELIST_ID}", sChangeSetId);
			
		} else {
			
			// An identifier from neither getWebInterfaceOptions() entry is rejected here.
			throw new SCMPluginException("WebInterfaceId \"" + sWebInterfaceId + "\" not recognized by this plugin.");
			
		}
	}

	public String getChangeURL(String sWebInterfaceId, String sWebInterfaceField1, String sWebInterfaceField2, String sWebInterfaceField3, String sWebInterfaceField4, String sChangeScmPath) throws SCMPluginException
	{
		if (sWebInterfaceId == null) {
			throw new NullPointerException("sWebInterfaceId must not be null");
		}
		if (sWebInterfaceField1 == null) {
			throw new NullPointerException("sWebInterfaceField1 must not be null");
		}
		if (sWebInterfaceField2 == null) {
			throw new NullPointerException("sWebInterfaceField2 must not be null");
		}
		if (sWebInterfaceField3 == null) {
			throw new NullPointerException("sWebInterfaceField3 must not be null");
		}
		if (sWebInterfaceField4 == null) {
			throw new NullPointerException("sWebInterfaceField4 must not be null");
		}
		if (sChangeScmPath == null) {
			throw new NullPointerException("sChangeScmPath must not be null");
		}
		String [] components = splitChangeScmPathString(sChangeScmPath);
		String sChangeScmPathOnly = components[0];
		// splitChangeScmPathString() returns nulls for a path without "#<rev> <op>", and
		// Integer.parseInt(null) then throws NumberFormatException.
		int afterRevision = Integer.parseInt(components[1]); // This comes from P4 output so it is expected to be numeric.
		String sOperation = components[2];
		
		// For "/depot/a.c#16 edit" the revisions are 15 and 16. For a "#1 add" path this gives 0,
		// which the P4Web branch below doesn't use but {BEFORE} in the generic template still
		// receives.
		int beforeRevision = afterRevision - 1;
		
		/* The change's URL is built using the P4Web-specific processing,
		 * which uses the "ac" (action) query parameter. */
		if (WEB_INTERFACE_ID_P4WEB.equals(sWebInterfaceId)) {
			String sChangeScmPathOnlyURLEncoded = SCMPluginUtilities.encodeRevisionPath(sChangeScmPathOnly);
			// Same rule as doesPreviousRevisionLogicallyExist(): "add" and "branch" have no
			// earlier revision to compare with.
			if (sOperation.equals("add") || sOperation.equals("branch")) {
				// There is no previous revision, so only the new revision is shown. 
				return sWebInterfaceField1 + (sWebInterfaceField1.endsWith("/") ? "" : "/") + sChangeScmPathOnlyURLEncoded + "?ac=64" + "&rev1=" + afterRevision;
			}
			// The previous and new revisions are compared. 
			return sWebInterfaceField1 + (sWebInterfaceField1.endsWith("/") ? "" : "/") + sChangeScmPathOnlyURLEncoded + "?ac=19" + "&rev1=" + beforeRevision + "&rev2=" + afterRevision; 
			
		} else if (WEB_INTERFACE_ID_GENERIC.equals(sWebInterfaceId)) {
			
			String sChangeScmPathOnlyURLEncoded;
			try {
				// URLEncoder does form encoding, so a space becomes "+", which is then turned into
				// "%20". A literal "+" in a path is already "%2B" and stays as it is. For example,
				// "/depot/a b.txt" becomes "%2Fdepot%2Fa%20b.txt".
				sChangeScmPathOnlyURLEncoded = URLEncoder.encode(sChangeScmPathOnly, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException uee) {
				// Will not occur because UTF-8 must always be supported.
				throw new SCMPluginException("Unexpected UnsupportedEncodingException for UTF-8 encoding.");
			}
			
			// The placeholders are replaced in sWebInterfaceField2, the second generic field,
			// whose default getWebInterfaceFields() supplies as
			// "{REVISION_PATH}?ac=19&rev1={BEFORE}&rev2={AFTER}".
			return StringUtils.replace(
					StringUtils.replace(
					StringUtils.replace(sWebInterfaceField2, 
							"{REVISION_PATH}", sChangeScmPathOnlyURLEncoded),
							"{BEFORE}", Integer.toString(beforeRevision)),
							"{AFTER}", Integer.toString(afterRevision));
		} else {
			
			// An identifier not offered by getWebInterfaceOptions() is rejected.
			throw new SCMPluginException("WebInterfaceId \"" + sWebInterfaceId + "\" not recognized by this plugin.");
			
		}
	}

	/**
	 * <P>Checks the output buffer from executing a Perforce plugin command
	 * for errors, where errors consist of any lines of output from the
	 * perforce command line command that start with "error:".
	 * 
	 * @param pcbr
	 * the PluginCommandBufferedResults from the 'p4' command
	 * 
	 * @throws SCMPluginException 
	 * if an error is detected - the exception message contains the error(s)
	 */
	static void checkCommandOutputForError(PluginCommandBufferedResults pcbr) throws SCMPluginException 
	{
		String line;
		
		BufferedReader outputStream = null;
		try {
			outputStream = new BufferedReader(pcbr.getOutputBufferReader());

			StringBuffer errorOutput = new StringBuffer();

			try {
				while ((line = outputStream.readLine()) != null) {
					if (line.startsWith("error:")) {
						final String ERROR_PREFIX = "error:";
						// Each "error:" line has its prefix removed and is trimmed, then
						// tab-indented on a line of its own. For example, "error: no such file"
						// becomes "\tno such file\n". The whole output is read before throwing, so
						// the message holds every error.
						errorOutput.append('\t' + line.substring(ERROR_PREFIX.length()).trim());
						errorOutput.append('\n');
					}
				}
				if (errorOutput.length() > 0) {
					throw new SCMPluginException("Perforce P4 plugin command has reported an error in its output stream:\n" + errorOutput.toString());
				}
			} catch (IOException ioe) {
				throw new SCMPluginException("I/O exception occurred while checking Perforce command output for errors.", ioe);
			}

		} catch (IOException ioe) {
			throw new SCMPluginException("I/O exception occurred while reading Perforce command output buffer.", ioe);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ioe) {
				throw new SCMPluginException("I/O exception occurred while attempting to close output buffer reader.", ioe);
			}
		}
	}

	/**
	 * <P>Returns a suggested location for the Perforce 'p4' tool.
	 * 
	 * @return
	 * the path to the tool or a empty string (""), which indicates a default
	 * can't be returned
	 */
	public String getExecutableLocationSuggestion()
	{
		// Results other than the two handled cases, and the second case when ProgramFiles is
		// unset, fall through to the empty string.
		switch (SCMPluginUtilities.determineOS()) {
			case 0:
				return "/usr/local/bin/p4";
			case 1:
				String sProgramFilesDir = System.getenv("ProgramFiles");
				if (sProgramFilesDir != null) {
					return sProgramFilesDir + "\\Perforce\\P4.exe";
				}
				/* Fall through to the empty string return value.
				 */
		}
		
		/* Can't determine a default for this platform so return the empty
		 * string. Use an empty string so that the caller doesn't have to
		 * check for null.
		 */
		return "";
	}

	public String getNameSuggestion(Locale locale)
	{
		return L10n.getResourceString(locale, "1607");
	}  

	/* Create the default Perforce server location as "<hostname>:1666". */
	public String getServerAddressSuggestion()
	{
		try {
			// 1666 is the well-known default Perforce port. The host part comes from the local
			// machine, and "localhost" is used when it can't be determined.
			return InetAddrInfo.getNameOrIPAddressOfLocalHost() + ":1666";
		} catch (ApplicationException ae) 	{
			// Fall back to the local host name.
			return "localhost:1666";
		}
	}

	/* Return a short localised name for this SCM type. */
	public String getTypeName(Locale locale)
	{
		return L10n.getResourceString(locale, "1600");
    }

	/* Format the changeset id label using a localised resource string. */
	public String getSCMChangeSetIdLabel(Locale locale, String sSCMChangeSetId)
	{
		return I18nUtils.replace(L10n.getResourceString(locale, "1605"), sSCMChangeSetId);
	}

	/**
	 * <P>This method is called to split a change's scmPath string into its
	 * component parts and return an array of those parts as strings. The
	 * format for perforce is, for example, "/path/filename#54 actionName".
	 * 
	 * @param sChangeScmPath
	 * The change to split.
	 * 
	 * @return
	 * The component parts of the path as an array of the following three
	 * elements (all null if the string doesn't match):<UL>
	 * <LI>the revision path
	 * <LI>the revision number
	 * <LI>the action e.g. "edit"
	 * </UL>
	 */
	public String[] splitChangeScmPathString(String sChangeScmPath)
	{
		// A null argument throws NullPointerException from matcher(). Because the first group is
		// greedy, the last "#" before "<digits> <word>" is the one that splits the path, so "a#b#3
		// edit" gives path "a#b".
		Matcher matcher = PATTERN_SCM_PATH.matcher(sChangeScmPath);
		if (matcher.matches()) {
			return new String [] { matcher.group(1), matcher.group(2), matcher.group(3) };
		}
		return new String [] { null, null, null };
	}

	/**
	 * <P>This method is called to provide the web interface options which
	 * the plugin can use to provide links from Ketura. See
	 * getWebInterfaceFields() for the fields of each option.
	 * 
	 * @return
	 * The options as an array of entries, each holding the option
	 * identifier followed by two localised strings describing it.
	 */
	public String[][] getWebInterfaceOptions(Locale locale)
	{
		// Each entry is the identifier followed by two localised strings. The identifier is what
		// getChangeSetURL() and getChangeURL() compare against.
		return new String [][] {
				{ WEB_INTERFACE_ID_P4WEB, L10n.getResourceString(locale, "1609"), L10n.getResourceString(locale, "1610") },
				{ WEB_INTERFACE_ID_GENERIC, L10n.getResourceString(locale, "1611"), L10n.getResourceString(locale, "1612") }
		};
	}

	/**
	 * <P>This method is called to provide the fields that need to be
	 * populated for an SCM to use a particular web interface. See
	 * getWebInterfaceOptions() for the available interfaces.
	 */
	public String[][] getWebInterfaceFields(String sWebInterfaceId, Locale locale)
	{
		String sBaseURL;
		
		try {
			sBaseURL = InetAddrInfo.getURIForUsersToAccessKetura("8080");
		} catch (ApplicationException ae) {
			sBaseURL = "http://localhost:8080/";	// Fallback default.
		}		
		// Each row has five entries, with the second as the default value. The generic rows are in
		// field order: the first row fills sWebInterfaceField1 with the changelist template, and
		// the second fills sWebInterfaceField2 with the change template.
		if (WEB_INTERFACE_ID_P4WEB.equals(sWebInterfaceId)) {
			return new String [][] {
					{ L10n.getResourceString(locale, "1613"), sBaseURL, L10n.getResourceString(locale, "1615"), L10n.getResourceString(locale, "1614"), "fldMediumLong" }
				};
		} else if (WEB_INTERFACE_ID_GENERIC.equals(sWebInterfaceId)) {
			return new String [][] {
					{ L10n.getResourceString(locale, "1616"), sBaseURL + "{CHANGELIST_ID}?ac=10", L10n.getResourceString(locale, "1618"), L10n.getResourceString(locale, "1617"), "fldLong" },
					{ L10n.getResourceString(locale, "1619"), sBaseURL + "{REVISION_PATH}?ac=19&rev1={BEFORE}&rev2={AFTER}", L10n.getResourceString(locale, "1620"), L10n.getResourceString(locale, "1621"), "fldLong" },
				};
		} else {
			// An unrecognised identifier gives an empty array rather than an exception.
			return new String[0][0];
		}
	}
	
}
