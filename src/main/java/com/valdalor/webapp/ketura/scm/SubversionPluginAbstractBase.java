package com.valdalor.webapp.ketura.scm;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.licence.runtime.InetAddrInfo;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang.StringUtils;

abstract class SubversionPluginAbstractBase implements ISCMPlugin {

	private static final Pattern PATTERN_SCM_PATH = Pattern.compile("^(A|C|D|M)\\s+(.+)@(\\d+)$");
	private static final String SUBVERSION_REVISION_RANGE_TEMPLATE = "{0}:HEAD";

	/**
	 * Must stay parseable by PATTERN_SCM_PATH, because getChangeURL splits these strings back into
	 * operation, path and revision. The single space satisfies the pattern's \s+.
	 */
	private static final String SUBVERION_DISPLAY_PATH_TEMPLATE = "{0} {1}@{2}";

	static final Charset SUBVERSION_XML_OUTPUT_CHARSET = Charset.forName("UTF-8");
	
	/**
	 * The ids embed this class's canonical name, so renaming or moving the class changes them. An
	 * id obtained earlier would then be rejected by getChangeSetURL and getChangeURL.
	 */
	private static final String WEB_INTERFACE_ID_VIEWVC = SubversionPluginAbstractBase.class.getCanonicalName() + "_ViewVC";
	private static final String WEB_INTERFACE_ID_GENERIC = SubversionPluginAbstractBase.class.getCanonicalName() + "_Generic";
	
	/**
	 * Placeholders are numbered by argument position in getValdalorMergeURL: {5} is the protocol,
	 * then {1}:{2} are the from and to revisions, {0} the path, {3} the suffix path and {4} the
	 * suffix revision. For example, path "/trunk/a.txt", revisions 41 and 42, suffix "/x" and
	 * suffix revision 42 give the protocol followed by "41:42@/trunk/a.txt/x@42".
	 */
	private static final String SUBVERSION_MERGE_URL_TEMPLATE = "{5}{1}:{2}@{0}{3}@{4}";
	
	/*
	 * BEGIN ISCMPlugin METHODS
	 */
	
	/**
	 * Gets the SCM system instance that implements this SCM plugin.
	 * 
	 * @param sExecutableLocation the location of the executable by which the plugin
	 *                            implementation should execute SCM client commands.
	 * @param sServerAddress the address of the server to be used by the implementation
	 *                       when sending commands and receiving replies from
	 *                       the SCM server.
	 * @param sUsername the name of the user under which the SCM commands should be
	 *                  executed.
	 * @param sPassword the password of the user under which the SCM commands should be
	 *                  executed.
	 * @return the instance of the SCM implementation specific to the SCM client
	 *         executable given.
	 */
	public ISCMPlugin.ISCMSystem getInstanceOfSCMSystem(
			final String sExecutableLocation,
			final String sServerAddress,
			final String sUsername,
			final String sPassword) {
		return new SubversionSCMSystem(sExecutableLocation, sServerAddress, sUsername, sPassword);
	}
	
	/**
	 * Determines whether or not a change with the given state in this SCM could
	 * possibly have "predecessor revision" — that is, some previous version of
	 * the same object. This method is typically used to determine under what
	 * conditions a diff between the previous logical revision and the current
	 * revision should be available.
	 * 
	 * Subversion client does not support the logical/physical revision concept.
	 * 
	 * @param sOperation The operation which triggered the change to the file.
	 *                   Any of "A", "C", "D" and "M" corresponding to the
	 *                   official Subversion symbols for "added", "conflict",
	 *                   "deleted" and "modified".
	 * @return true if, and only if, there exists some previous 'logical' revision
	 *         of the object this change applies to.
	 */
	public boolean doesPreviousRevisionLogicallyExist(final String sOperation) {
		if(sOperation == null) {
			throw new NullPointerException("sOperation must not be null");
		}
		
		// Only an exact, case-sensitive "A" means no predecessor. Any other string, even an
		// unrecognised one, gives true.
		return (!sOperation.equals("A"));
	}
	
	/**
	 * Determines whether or not a change with the given state in this SCM version
	 * control system could possibly have "successor revision" — that is, some
	 * version of the same object.
	 * 
	 * For Subversion we do not support logical/physical revision concept.
	 * 
	 * @param sOperation The operation which triggered the change to the file.
	 *                   Any of "A", "C", "D" and "M" corresponding to the
	 *                   official Subversion symbols for "added", "conflict",
	 *                   "deleted" and "modified".
	 * @return true unless the operation is a deletion.
	 */
	public boolean doesRevisionLogicallyExist(final String sOperation) {
		if(sOperation == null) {
			throw new NullPointerException("sOperation must not be null");
		}
		
		// Only an exact "D" gives false.
		return !(sOperation.equals("D"));
	}
	
	/**
	 * Gets the value to be used for the 'Last Checked' column in the 'Touched
	 * Paths' table corresponding to the scs_path being created based on the
	 * information passed.
	 * 
	 * For Subversion the 'Last Checked' column value for a change is the
	 * Subversion revision ID.
	 * 
	 * @param lRevisionId A string containing the numeric ID of the revision
	 *                    during which the SCS path was modified.
	 * @param dtRevisionSubmissionTimestamp The timestamp at which this revision
	 *                                      was submitted to the SCS server.
	 * @return the value to be stored in the database as the 'Last Checked' value
	 *         for this SCM path.
	 */
	public long getValueForLastCheckedColumn(
			final String lRevisionId,
			final Date dtRevisionSubmissionTimestamp) {
		if(lRevisionId == null) {
			throw new NullPointerException("lRevisionId must not be null");
		}
		if(dtRevisionSubmissionTimestamp == null) {
			throw new NullPointerException("dtRevisionSubmissionTimestamp must not be null");
		}
		
		// The revision id must be a decimal number, or NumberFormatException is thrown. The
		// timestamp is required but does not affect the result.
		return Long.parseLong(lRevisionId);
	}
	
	/**
	 * Gets a label for the SCM change set ID to be shown to end-users.
	 * @param locale The locale in which the string should be returned.
	 * @return locale-specific label for SCS change ID to display to end-users.  
	 */
	public final String getSCMChangeSetIdLabel(Locale locale, String changeSetId) {
		return I18nUtils.replace(
				L10n.getResourceString(locale, "1606"),
				changeSetId);
	}

	public final String getNameSuggestion(Locale locale) {
		return L10n.getResourceString(locale, "1608");
	}

	public final String getExecutableLocationSuggestion() {
		switch(SCMPluginUtilities.determineOS()) {
		case 0:
			return "/usr/local/bin/svn";
		case 1:
			String programFiles = System.getenv("ProgramFiles");
			// Without the ProgramFiles variable this falls through to the empty suggestion, as
			// does any other value from determineOS.
			if(programFiles != null) {
				return programFiles + "\\Subversion\\bin\\svn.exe";
			}
			/* FALLTHROUGH */
		default:
			return "";
		}
	}
	
	public final String[][] getWebInterfaceOptions(Locale locale) {
		return new String[][] {
				{WEB_INTERFACE_ID_VIEWVC, L10n.getResourceString(locale, "1634"), L10n.getResourceString(locale, "1635")},
				{WEB_INTERFACE_ID_GENERIC, L10n.getResourceString(locale, "1622"), L10n.getResourceString(locale, "1623")}
		};
	}
	
	public final String[][] getWebInterfaceFields(String webInterfaceId, Locale locale) {		
		String sBaseURL = null;
		
		try {
			// If the lookup fails, a localhost default is used instead, so the suggested fields
			// are always filled.
			sBaseURL = InetAddrInfo.getURIForUsersToAccessKetura("8080");
		}
		catch(ApplicationException e) {
			sBaseURL = "http://localhost:8080/";
		}
		
		if(WEB_INTERFACE_ID_VIEWVC.equals(webInterfaceId)) {
			return new String[][] {
					{L10n.getResourceString(locale, "1636"), sBaseURL, L10n.getResourceString(locale, "1638"), L10n.getResourceString(locale, "1637"), "fldMediumLong"}
			};
		}
		else if(WEB_INTERFACE_ID_GENERIC.equals(webInterfaceId)) {
			return new String[][] {
					{L10n.getResourceString(locale, "1624"), sBaseURL + "{REVISION_ID}", L10n.getResourceString(locale, "1626"), L10n.getResourceString(locale, "1625"), "fldLong"},
					{L10n.getResourceString(locale, "1627"), sBaseURL + "{FILE_PATH}", L10n.getResourceString(locale, "1628"), L10n.getResourceString(locale, "1629"), "fldLong"}
			};
		}
		// An unknown id gives an empty array, not null.
		return new String[][] {};
	}
	
	/*
	 * END ISCMPlugin METHODS
	 */
	
	protected abstract String getProtocol();
	
	protected abstract String getValdalorMergeProtocol();
	
	public String[] splitChangeScmPathString(String changeScmPath) {
		Matcher m = PATTERN_SCM_PATH.matcher(changeScmPath);
		if(m.matches()) {
			// The order differs from the regex groups: path, revision, then operation.
			return new String[] {
					/* 0: */ m.group(2),
					/* 1: */ m.group(3),
					/* 2: */ m.group(1)
			};
		}
		else {
			// a bad sChangeScmPath will result in null values being returned
			// so we don't return an array of size zero to avoid having to check
			// the length of the array later.
			return new String[] {null, null, null};
		}
	}
	
	public String getValdalorMergeURL(String sPath, String sFromRevision, String sToRevision, String sSuffixPath, String sSuffixRevision) {
		return I18nUtils.replace(SUBVERSION_MERGE_URL_TEMPLATE, sPath, sFromRevision, sToRevision, sSuffixPath, sSuffixRevision, getValdalorMergeProtocol()); 
	}
	
	public String getChangeSetURL(final String webInterfaceId, final String webInterfaceField1,
			final String webInterfaceField2, final String webInterfaceField3, final String webInterfaceField4,
			final String changeSetId) throws SCMPluginException {
		// Every field must be non-null, even the ones this plugin does not read.
		if(webInterfaceId == null) throw new NullPointerException("webInterfaceId must not be null");
		if(webInterfaceField1 == null) throw new NullPointerException("webInterfaceField1 must not be null");
		if(webInterfaceField2 == null) throw new NullPointerException("webInterfaceField2 must not be null");
		if(webInterfaceField3 == null) throw new NullPointerException("webInterfaceField3 must not be null");
		if(webInterfaceField4 == null) throw new NullPointerException("webInterfaceField4 must not be null");
		if(changeSetId == null) throw new NullPointerException("changeSetId must not be null");
		
		if(WEB_INTERFACE_ID_VIEWVC.equals(webInterfaceId)) {
			return webInterfaceField1 + "?view=rev&revision=" + changeSetId;
		}
		else if(WEB_INTERFACE_ID_GENERIC.equals(webInterfaceId)) {
			return StringUtils.replace(webInterfaceField1, "{REVISION_ID}", changeSetId);
		}
		else {
			throw new SCMPluginException("WebInterfaceId \"" + webInterfaceId + "\" not recognized by this plugin.");
		}
	}
	
	public String getChangeURL(final String webInterfaceId, final String webInterfaceField1,
			final String webInterfaceField2, final String webInterfaceField3, final String webInterfaceField4,
			final String changeScmPath) throws SCMPluginException {

		if(webInterfaceId == null) throw new NullPointerException("sWebInterfaceId must not be null");
		if(webInterfaceField1 == null) throw new NullPointerException("sWebInterfaceField1 must not be null");
		if(webInterfaceField2 == null) throw new NullPointerException("sWebInterfaceField2 must not be null");
		if(webInterfaceField3 == null) throw new NullPointerException("sWebInterfaceField3 must not be null");
		if(webInterfaceField4 == null) throw new NullPointerException("sWebInterfaceField4 must not be null");
		if(changeScmPath == null) throw new NullPointerException("sChangeScmPath must not be null");
		
		final String scmPathParts[] = splitChangeScmPathString(changeScmPath);
		
		// A path that does not match PATTERN_SCM_PATH yields null parts, so parsing fails here
		// with NumberFormatException.
		final int iRevisionNumber = Integer.parseInt(scmPathParts[1]);
		final String sOperation = scmPathParts[2]; // NB: this is one of "A", "C", "D" or "M"
		final String sRevisionPath = SCMPluginUtilities.encodeRevisionPath(scmPathParts[0]);
		final int iPreviousRevisionNumber = iRevisionNumber - 1;
		
		if(WEB_INTERFACE_ID_VIEWVC.equals(webInterfaceId)) {
			// added files are shown at their revision; other changes as a diff
			// between the previous revision and this one.

			if(sOperation.equals("A")) {
				return webInterfaceField1 + sRevisionPath + "?pathrev=" + iRevisionNumber;
			}
			else if(sOperation.equals("D")) {
				// a deleted file has no version to view, so no URL is returned.
				return null;
			}
			else {
				// Example: "M /trunk/a.txt@42" gives field1 + encoded path +
				// "?r1=41&r2=42&pathrev=42".
				return webInterfaceField1 + sRevisionPath + "?r1=" + iPreviousRevisionNumber + "&r2=" + iRevisionNumber + "&pathrev=" + iRevisionNumber;
			}
		}
		else if(WEB_INTERFACE_ID_GENERIC.equals(webInterfaceId)) {
			// Only webInterfaceField2 is used. {FILE_PATH} gets the encoded path, {BEFORE} the
			// revision minus one and {AFTER} the revision.
			return StringUtils.replace(
					StringUtils.replace(
							StringUtils.replace(webInterfaceField2,
									"{FILE_PATH}", sRevisionPath),
									"{BEFORE}", Integer.toString(iPreviousRevisionNumber)),
									"{AFTER}", Integer.toString(iRevisionNumber));
		}
		else {
			throw new SCMPluginException("WebInterfaceId \"" + webInterfaceId + "\" not recognized by this plugin.");
		}
	}

	/**
	 * Determines if the SvnError raised was the error that svn throws if there
	 * is no revision in the range specified. 
	 */
	static final boolean isExpectedNoSuchRevisionSvnError(final SCMPluginUtilities.PluginCommandBufferedResults results, final long firstRevNotReq) throws IOException {
		/*
		 * Check stderr to ensure it was because the start revision did not exist.
		 */
		return results.getErrorBufferAsString().contains("svn: No such revision " + firstRevNotReq);
	}
	
	private static class EmptyCloseableEnumeration implements ICloseableEnumeration{
		EmptyCloseableEnumeration() {
		}
		
		public void close() throws IOException {
		}

		public boolean hasMoreElements() {
			return false;
		}

		public Object nextElement() {
			throw new NoSuchElementException();
		}
	}
	
	private static class SubversionChangeCloseableEnumeration extends AbstractSubversionCloseableEnumeration {	

		private String m_sRevisionId = null;
		private String m_sNextDisplayPath = null;
		
		private static final QName QNAME_ACTION = new QName("action");
		
		SubversionChangeCloseableEnumeration(
				final String sRevisionId,
				final SCMPluginUtilities.PluginCommandBufferedResults results)
		throws XMLStreamException, FactoryConfigurationError, IOException {
			super(results);
			
			m_sRevisionId = sRevisionId;
			
			// Pre-fetching the first change lets hasMoreElements be a plain null check.
			findNextChange();
		}

		public boolean hasMoreElements() {
			return m_sNextDisplayPath != null;
		}

		public Object nextElement() {
			if(m_sNextDisplayPath == null) {
				throw new NoSuchElementException();
			}
			else {
				// The current change is built before findNextChange overwrites the look-ahead
				// field.
				final Change change = new Change(m_sRevisionId, m_sNextDisplayPath);
				
				findNextChange();
				
				return change;
			}
		}

		/**
		 * Look-ahead: prepares the display path of the next <path> element, or null when none
		 * remains; a parse failure throws IllegalStateException. Each <path> must carry an action
		 * attribute.
		 */
		private void findNextChange() {
			m_sNextDisplayPath = null;
			Exception failure = null;
				
			try {
				final StartElement element = findNextStartElementWithGivenName("path");
				
				if(element == null) {
					return;
				}
				else {
					final String sActionCode = element.getAttributeByName(QNAME_ACTION).getValue();
					assert(sActionCode != null);
					//file path
					m_sNextDisplayPath = I18nUtils.replace(
							SUBVERION_DISPLAY_PATH_TEMPLATE,
							sActionCode,
							getAllCharacterEventsAsStringUntilNamedEndElementIsFound("path"),
							m_sRevisionId);
					return;
				}
			}
			catch (final XMLStreamException e) {
				//TODO Handle me better
				e.printStackTrace();
				failure = e;
				assert(false);
			}
			catch (final SCMPluginException e) {
				//TODO Handle me better
				e.printStackTrace();
				failure = e;
				assert(false);
			}
			m_sNextDisplayPath = null;
			throw new IllegalStateException("Failed to read changed paths from Subversion XML output.", failure);

		}
		
	} 
	
	private static class SubversionRevisionsCloseableEnumeration extends AbstractSubversionCloseableEnumeration {
		
		private static final QName QNAME_REVISION = new QName("revision");
		
		private String m_sNextRevisionId = null;
		private Date   m_dtNextSubmissionDate = null;
		private String m_sNextSubmitter = null;
		private String m_sNextComment = null;
		private SimpleDateFormat m_sdf = null;
		
		SubversionRevisionsCloseableEnumeration(
				final SCMPluginUtilities.PluginCommandBufferedResults results)
		throws XMLStreamException, FactoryConfigurationError, IOException {
			super(results);

			// Each enumeration gets its own instance, because SimpleDateFormat keeps mutable state
			// while parsing.
			m_sdf = DateUtils.getUTCSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			
			findNextRevision();
		}

		public boolean hasMoreElements() {
			return m_sNextRevisionId != null;
		}

		public Object nextElement() {
			if(!hasMoreElements()) {
				throw new NoSuchElementException();
			}
			else {
				final ChangeSet returnChangeSet  = new ChangeSet(
						m_sNextRevisionId,
						m_sNextComment,
						m_sNextSubmitter == null ? "" : m_sNextSubmitter,
						m_dtNextSubmissionDate);
				
				findNextRevision();
				
				return returnChangeSet;
			}
		}
		
		/**
		 * Fills the look-ahead fields from the next <logentry>. All fields are cleared first, so
		 * end of stream or any parse error leaves m_sNextRevisionId null and ends the enumeration.
		 */
		private void findNextRevision() {
			m_sNextRevisionId = null;
			m_sNextSubmitter = null;
			m_dtNextSubmissionDate = null;
			m_sNextComment = null;
			
			boolean fSpotted = false;
			
			try {
				final StartElement element = findNextStartElementWithGivenName("logentry");
				if(element == null) {
					return; // revision cannot be found.
				}
				
				
				m_sNextRevisionId = element.getAttributeByName(QNAME_REVISION).getValue();

				//iterate till corresponding </logentry>
				while (m_reader.hasNext()) {
					final XMLEvent xmlEvent = m_reader.nextEvent();
					if (xmlEvent instanceof EndElement) {
						final EndElement endElement = (EndElement) xmlEvent;
						if (endElement.asEndElement().getName().getLocalPart().equals("logentry")) {
							fSpotted = true;
							break;
						}
					}

					if (xmlEvent instanceof StartElement) {
						final StartElement startElement = (StartElement) xmlEvent; 
						final String sStartElem = startElement.getName().getLocalPart(); 
						if ("author".equals(sStartElem)) {
							m_sNextSubmitter = getAllCharacterEventsAsStringUntilNamedEndElementIsFound("author");
						}
						else if ("date".equals(sStartElem)) {
							// DateFormat.parse(String) stops once the pattern is satisfied, so any
							// fractional seconds or zone suffix after the seconds are ignored. The
							// zone comes from the format DateUtils returns.
							m_dtNextSubmissionDate = m_sdf.parse(getAllCharacterEventsAsStringUntilNamedEndElementIsFound("date"));
						}
						else if ("msg".equals(sStartElem)) {
							m_sNextComment = getAllCharacterEventsAsStringUntilNamedEndElementIsFound("msg");
						}
					}
				} //while
				
				// The stream ended inside the entry, so the partial data is discarded by the
				// clearing below.
				if(fSpotted == false) {
					throw new SCMPluginException("Failed to find end of log entry for revision.");
				}

				return;
			}
			catch (final XMLStreamException e) {
				//TODO Handle me better
				e.printStackTrace();
			}
			catch (final SCMPluginException e) {
				//TODO Handle me better
				e.printStackTrace();
			}
			catch (final ParseException e) {
				//TODO Handle me better
				e.printStackTrace();
			}
			
			// clear all information collected as it should not be used
			m_sNextRevisionId = null;
			m_sNextSubmitter = null;
			m_dtNextSubmissionDate = null;
			m_sNextComment = null;
		}
		
	} 
	private static abstract class AbstractSubversionCloseableEnumeration implements ICloseableEnumeration  {

		private SCMPluginUtilities.PluginCommandBufferedResults m_pcbr = null;
		
		protected Reader m_readerSource = null;
		
		protected XMLEventReader m_reader = null;
		
		AbstractSubversionCloseableEnumeration(
				final SCMPluginUtilities.PluginCommandBufferedResults results)
			throws XMLStreamException, FactoryConfigurationError, IOException {
			
			m_pcbr = results;
			m_readerSource = new BufferedReader(m_pcbr.getOutputBufferReader());
			final XMLInputFactory factory = XMLInputFactory.newInstance();
			// no DTDs or external entities in the parsed svn output
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			m_reader = factory.createXMLEventReader(m_readerSource);
		}

		public void close() throws IOException {
			try {
				if(m_reader != null) m_reader.close();
			}
			catch (final XMLStreamException e) {
				// close() may only throw IOException, so the parser's XMLStreamException is
				// wrapped, keeping it as the cause.
				IOException e2 = new IOException("Failed to close XMLEventReader.");
				e2.initCause(e);
				throw e2;
			}
			finally {
				try {
					if(m_readerSource != null) m_readerSource.close();
				}
				finally {
					// Nested finally blocks make dispose() run even when closing either reader
					// throws. The event reader is closed before the Reader it wraps.
					m_pcbr.dispose();
				}
			}
		}

		/**
		 * Finds an XMLElement with specified names
		 * as it is required for Subversion Plug-in to process XML document exported by Subversion API
		 * 
		 * @param sLocalName Specified name to look for
		 */
		protected StartElement findNextStartElementWithGivenName(final String sLocalName) throws XMLStreamException {
			// Consumes every event up to and including the matching start element, at any depth.
			// It returns null once the stream is exhausted.
			while(m_reader.hasNext()) {
				final XMLEvent xmlEvent = m_reader.nextEvent();

				if(xmlEvent instanceof StartElement) {
					if(xmlEvent.asStartElement().getName().getLocalPart().equals(sLocalName)) {
						return xmlEvent.asStartElement();
					}
				}
			}
			return null;
		}
		
		/**
		 * Finds Characters event between StartElement and EndElement
		 * as it is required for Subversion Plug-in to process XML document exported by Subversion API
		 */
		protected String getAllCharacterEventsAsStringUntilNamedEndElementIsFound(
				final String sEndElementLocalName)
		throws XMLStreamException, SCMPluginException {
			// Text can arrive as several Characters events, so all of them are joined, including
			// text of nested elements. An element with no text yields "". If the stream ends
			// before the named end element, an exception is thrown instead.
			final StringBuffer sb = new StringBuffer();
			while(m_reader.hasNext()) {
				final XMLEvent xmlEvent = m_reader.nextEvent();

				if(xmlEvent instanceof EndElement) {
					if(xmlEvent.asEndElement().getName().getLocalPart().equals(sEndElementLocalName)) {
						return sb.toString();
					}
				}
				if(xmlEvent instanceof Characters) {
					sb.append(xmlEvent.asCharacters().getData());
				}
			}
			
			throw new SCMPluginException("Did not find EndElement in revision log entry.");
		}
		
	}
	
	/**
	 * An inner class, so each system belongs to the plugin instance that created it, which is what
	 * getPlugin returns.
	 */
	public class SubversionSCMSystem implements ISCMPlugin.ISCMSystem {

		private String m_sExecutableLocation = null;
		private String m_sServerAddress = null;
		private String m_sUsername = null;
		private String m_sPassword = null;

		SubversionSCMSystem(
				final String sExecutableLocation,
				final String sServerAddress,
				final String sUsername,
				final String sPassword) {
			m_sExecutableLocation = sExecutableLocation;
			m_sServerAddress = sServerAddress;
			m_sUsername = sUsername;
			m_sPassword = sPassword;
		}

		public ISCMPlugin getPlugin() {
			return SubversionPluginAbstractBase.this;
		}

		public String testSettings(final Locale locale) {
			SCMPluginUtilities.PluginCommandBufferedResults results = null;
			try {
				/*
				 * Request information about the master repository.
				 */
				results =
					SCMPluginUtilities.executePluginCommandBufferingResultsBeforeReturning(
							new String[] {
									m_sExecutableLocation,
									"info",
									"--xml",
									"--username", m_sUsername,
									"--password", m_sPassword,
									"--no-auth-cache",
									"--non-interactive",
									getProtocol() + m_sServerAddress } ,
									SCMPluginUtilities.DEFAULT_ENVIRONMENT,
									SUBVERSION_XML_OUTPUT_CHARSET);
			}
			catch(IOException e) {
				// Failures are returned as stack-trace text rather than thrown, so callers get a
				// message in every case.
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				return sw.toString();
			}
			catch(InterruptedException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				return sw.toString();
			}
			try {
				try {
					// Success needs both a zero exit code and empty stderr. Null means the
					// settings work, and any other return value is text to show.
					if(results.getExitValue() == 0
							&& results.getErrorBufferAsString().length() > 0 == false) {
						/*
						 * Request was successful.
						 */
						return null;
					}
					String sErrorDetails = results.getErrorBufferAsString();
					return "exit code: " + results.getExitValue() + (sErrorDetails.length() > 0 ? "\n" + sErrorDetails: "");
				}
				catch(IOException e) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					return sw.toString();
				}
			}
			finally {
				// The results are disposed on every path once the command has run.
				if(results != null) results.dispose();
			}
			
		}

		public int getPercentSynchronized(Locale locale, Long localRevisionId) throws SCMPluginException {
			final SCMPluginUtilities.PluginCommandBufferedResults results;

			try {
				/*
				 * To get latest revision number, invoke info for master repository.
				 */
				results =
					SCMPluginUtilities.executePluginCommandBufferingResultsBeforeReturning(
							new String[] {
									m_sExecutableLocation,
									"info",
									"--xml",
									"--username", m_sUsername,
									"--password", m_sPassword,
									"--no-auth-cache",
									"--non-interactive",
									getProtocol() + m_sServerAddress } ,
									SCMPluginUtilities.DEFAULT_ENVIRONMENT,
									SUBVERSION_XML_OUTPUT_CHARSET);
			}
			catch(final IOException e) {
				throw new SCMPluginException("I/O exception occurred while executing Subverion command.", e);
			}
			catch(final InterruptedException e) {
				throw new SCMPluginException("Current thread has been interuppted by another thread while waiting.", e);
			}

			String sLatestRevision = null;

			try {
				try {
					/*
					 * We want to know the last revision of the requested repository.
					 */
					if(results.getExitValue() != 0
							|| results.getErrorBufferAsString().length() > 0) {
						/*
						 * Build an error message containing the exit code and the error output.
						 */
						final StringBuilder message = 
							new StringBuilder(
							"Error occured when requesting latest revision id from Subversion server.");
						if(results.getExitValue() != 0) {
							message.append(" (exit code: " + results.getExitValue() + ").");
						}
						if(results.getErrorBufferAsString().length() > 0 ) {
							message.append(" The following error occurred:\n");
							message.append(results.getErrorBufferAsString());
						}
						throw new SCMPluginException(message.toString());
					}
				}
				catch(final IOException e) {
					throw new SCMPluginException("I/O exception occurred while reading Subversion command error buffer.", e);
				}

				Reader reader = null;
				XMLEventReader xmlEventReader = null;
				
				try {
					/*
					 * Take the revision attribute of the first <entry> element.
					 */
					reader = new BufferedReader(results.getOutputBufferReader());
					final XMLInputFactory factory = XMLInputFactory.newInstance();
					// no DTDs or external entities in the parsed svn output
					factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
					factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
					xmlEventReader = factory.createXMLEventReader(reader);
					while(xmlEventReader.hasNext()) {
						XMLEvent xmlEvent = xmlEventReader.nextEvent();
						if(xmlEvent instanceof StartElement) {
							if(xmlEvent.asStartElement().getName().getLocalPart().equals("entry")) {
								// Only the first <entry> is read; its revision attribute is the
								// repository's latest revision.
								sLatestRevision = xmlEvent.asStartElement().getAttributeByName(new QName("revision")).getValue();
								break;
							}
						}
					}
				}
				catch (final XMLStreamException e) {
					throw new SCMPluginException("Exception occurred reading XML returned by Subversion command.", e);
				}
				catch (FactoryConfigurationError e) {
					throw new SCMPluginException("Exception occurred when attempting to configure StAX parser. No parser implementation available!", e);
				}
				catch (final IOException e) {
					throw new SCMPluginException("I/O exception occurred while reading Subversion command output buffer.", e);
				}
				finally {
					if(xmlEventReader != null) try { xmlEventReader.close(); } catch (XMLStreamException e) { throw new SCMPluginException("Failed to close XMLEventReader", e); }
					if(reader != null) try { reader.close(); } catch (IOException e) { throw new SCMPluginException("Failed to close reader", e); }
				}
			}
			finally {
				if(results != null) results.dispose();
			}
			
			// Output without an <entry> element is reported as fully synchronized.
			if(sLatestRevision == null) {
				return 100;
			}
			
			if(Long.parseLong(sLatestRevision) == 0) {
				/*
				 * If no changes have been made, the SCM plugin should return 100%
				 * synchronized rather than something like "%0 of 0 revisions synchronized"
				 * to avoid confusing users. 
				 */
				return 100;
			}

			try {
				return XMLGeneratorUtils.roundedPercentage(localRevisionId, Long.parseLong(sLatestRevision));
			}
			catch (final ApplicationException e) {
				assert(false); // should never get here because we've just checked for equality to zero.
				throw new SCMPluginException("Unexpected ApplicationException has been caught while get percent synchronized in Subversion plugin.", e);
			}
		}

		public ICloseableEnumeration getEnumeratorForChangeSetChanges(final String sChangeSetId) throws SCMPluginException {
			final SCMPluginUtilities.PluginCommandBufferedResults results;

			try {
				results =
					SCMPluginUtilities.executePluginCommandBufferingResultsBeforeReturning(
							new String[] {
									m_sExecutableLocation,
									"log",
									"--xml",
									"--username", m_sUsername,
									"--password", m_sPassword,
									"--no-auth-cache",
									"--non-interactive",
									"-r", sChangeSetId,
									"-v",
									getProtocol() + m_sServerAddress } ,
									SCMPluginUtilities.DEFAULT_ENVIRONMENT,
									SUBVERSION_XML_OUTPUT_CHARSET);
			}
			catch(IOException e) {
				throw new SCMPluginException("I/O exception occurred while executing Subversion command.", e);
			}
			catch(InterruptedException e) {
				throw new SCMPluginException("Current thread has been interuppted by another thread while waiting.", e);
			}

			try {
				// A nonzero exit is only reported on stderr, and the output is still parsed.
				if(results.getExitValue() != 0) {
					System.err.println("exit code: " + results.getExitValue());
					System.err.append(results.getErrorBufferAsString());
				}
			}
			catch(final IOException e) {
				results.dispose();
				throw new SCMPluginException("I/O exception occurred while reading Subversion command error buffer.", e);
			}

			try {
				// The enumeration takes ownership of the results, so the caller must close it to
				// dispose them.
				return new SubversionChangeCloseableEnumeration(sChangeSetId, results);
			}
			catch (final XMLStreamException e) {
				results.dispose();
				throw new SCMPluginException("Exception occurred reading XML returned by Subversion command.", e);
			}
			catch (FactoryConfigurationError e) {
				results.dispose();
				throw new SCMPluginException("Exception occurred when attempting to configure StAX parser. No parser implementation available!", e);
			}
			catch (final IOException e) {
				results.dispose();
				throw new SCMPluginException("I/O exception occurred while reading Subversion command output buffer.", e);
			}
			catch (final RuntimeException e) {
				results.dispose();
				throw e;
			}

		}

		public ICloseableEnumeration getEnumeratorForChangeSets(final Long lLastCheckedChangeSetIdObject) throws SCMPluginException {

			// Null means nothing has been checked yet, so the log starts at revision 1. Otherwise
			// it starts one past the last checked revision, e.g. 100 gives the range "101:HEAD".
			final long lRevisionIdToLoadFrom =
				(lLastCheckedChangeSetIdObject == null) ? 1 : lLastCheckedChangeSetIdObject + 1; // increment so we load from the revision after the last one that was checked.
			final SCMPluginUtilities.PluginCommandBufferedResults results;

			try {
				/*
				 * Request all revisions from the one after the last checked up to HEAD.
				 */
				results =
					SCMPluginUtilities.executePluginCommandBufferingResultsBeforeReturning(
							new String[] {
									m_sExecutableLocation,
									"log",
									"--xml",
									"--username", m_sUsername,
									"--password", m_sPassword,
									"--no-auth-cache",
									"--non-interactive",
									"-r", I18nUtils.replace(SUBVERSION_REVISION_RANGE_TEMPLATE, Long.toString(lRevisionIdToLoadFrom)),
									getProtocol() + m_sServerAddress } ,
									SCMPluginUtilities.DEFAULT_ENVIRONMENT,
									SUBVERSION_XML_OUTPUT_CHARSET);
			}
			catch(IOException e) {
				throw new SCMPluginException("I/O exception occurred while executing Subversion command.", e);
			}
			catch(InterruptedException e) {
				throw new SCMPluginException("Current thread has been interuppted by another thread while waiting.", e);
			}

			try {
				// A nonzero exit is only reported on stderr, and the output is still parsed. The
				// expected "no such revision" error, which svn gives once the start revision is
				// beyond HEAD, is not reported.
				if(results.getExitValue() != 0 && isExpectedNoSuchRevisionSvnError(results, lRevisionIdToLoadFrom) == false) {
					System.err.println("error code: " + results.getExitValue());
					System.err.append(results.getErrorBufferAsString());
				}
			}
			catch(final IOException e) {
				results.dispose();
				throw new SCMPluginException("I/O exception occurred while reading Subversion command error buffer.", e);
			}

			try {
				// This is checked whatever the exit code. In the empty case the results are
				// disposed here, because no enumeration takes ownership of them. Otherwise the
				// enumeration's close() disposes them.
				if(isExpectedNoSuchRevisionSvnError(results, lRevisionIdToLoadFrom)) {
					if(results != null) results.dispose();
					return new EmptyCloseableEnumeration();
				}
				else {
					return new SubversionRevisionsCloseableEnumeration(results);
				}
			}
			catch (final XMLStreamException e) {
				results.dispose();
				throw new SCMPluginException("Exception occurred reading XML returned by Subversion command.", e);
			}
			catch (FactoryConfigurationError e) {
				results.dispose();
				throw new SCMPluginException("Exception occurred when attempting to configure StAX parser. No parser implementation available!", e);
			}
			catch (final IOException e) {
				results.dispose();
				throw new SCMPluginException("I/O exception occurred while reading Subversion command output buffer.", e);
			}
		}

	}
}
