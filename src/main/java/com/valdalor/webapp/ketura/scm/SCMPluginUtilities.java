package com.valdalor.webapp.ketura.scm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * <p><strong>PLUGIN DEVELOERS </strong>DO NOT USE THIS CLASS, use SCMUtilities
 * only.</p>
 * 
 * <p>This utility class hold common methods and variables and cold not be cut &
 *    pasted between the interfaces and so stands apart as a helper. This should
 *    be internal to the Ketura code base.</p>
 *    
 *    
 * <p>For more information about the general role and usage of this class in
 * the SCM system, see the <a href="package-summary.html#package_description">scm
 *    package description</a>.</p>
 */
public class SCMPluginUtilities {

  /**
   * Using <code>System.getProperty ("os.name")</code> and a comparison with
   * this field determines that the operating system was not recognized
   */
  public static final int OS_NOT_RECOGNIZED = -1;
  /**
   * Using <code>System.getProperty ("os.name")</code> and a comparison with
   * this field determines that we're running on Mac OS
   */
  public static final int OS_MAC_OS_X = 0;
  /**
   * Using <code>System.getProperty ("os.name")</code> and a comparison with
   * this field determines that we're running on Windows,
   * <strong>IRRESPECTIVE</strong> of the version.
   */
  public static final int OS_WINDOWS = 1;

  /** Determines the running operating system from the "os.name" property */
  public static final int determineOS() {
		// This is a case-sensitive prefix match. Any other system, such as Linux, gives
		// OS_NOT_RECOGNIZED.
		final String os_name = System.getProperty("os.name");
		if (os_name.startsWith("Mac OS X")) {
			return OS_MAC_OS_X;
		} else if (os_name.startsWith("Windows")) {
			return OS_WINDOWS;
		} else {
			return OS_NOT_RECOGNIZED;
		}
	}
	
  /**
   * We cannot remove all the environment variables from the command, and without specifying any,
   * System.getEnv("XXX") is empty we need to supply some environment variables if they were loaded in the parent process.
   * At very least, we must supply SystemRoot otherwise reports may fail to function OK
   */
  public static final String[] DEFAULT_ENVIRONMENT = (OS_WINDOWS==determineOS() ? new String[]{
    "SystemRoot="+System.getenv("SystemRoot"),
    "SystemDrive="+System.getenv("SystemDrive")
  } : new String[0]);

  /**
   * This helper class takes a command & EnvironmentVariables startup instructions &
   * runs the command sending the output to 2 temporary files, 1 with
   * the output and 1 with the error (for display).
   * 
   * WARNING: The onus is on the caller to ensure that all readers & writters are closed &
   * cleanup takes place (these files don't magically destroy themselves). This can be done by
   * calling PluginCommandBufferedResults.dispose() & ensuring all cleanup code exists within
   * finally blocks.
   * 
   * @param asCommand The command and its arguments
   * @param asEnvironment The environment variables for the command
   * @param csCommandOutput The character set of the command's output
   * @return PluginCommandBufferedResults object which should be used to retrieve the results and MUST
   *         BE DISPOSED!
   * @throws IOException if anything goes wrong (such as creating the inputstreams)
   */
  public static PluginCommandBufferedResults executePluginCommandBufferingResultsBeforeReturning(final String[] asCommand, final String[] asEnvironment, final Charset csCommandOutput) throws IOException, InterruptedException {
    // asEnvironment may be null. Runtime.exec then gives the child the parent's environment.
    if (null == asCommand) {
      throw new NullPointerException("sCommand must be a String");
    } else if (null == csCommandOutput) {
      throw new NullPointerException("csCommandOutput must be a Charset");
    }
    
    //Create temp files for storing the output into (without all the distraction of a onslaught calls to the read method!)
    //TODO: Figure out how to get tomcat to handle the delete of these objects
    File fileErrorBuffer = File.createTempFile("SCMCmdErrStrOutput", ".xml");
    // Both files go in the default temp directory and stay there until dispose() is called.
    File fileOutputBuffer = File.createTempFile("SCMCmdOutStrOutput", ".xml");

    // Whatever charset the command uses, its text is re-encoded as UTF-8 here.
    // PluginCommandBufferedResults reads these files back with that same encoding.
    Writer writerError = new OutputStreamWriter(new FileOutputStream(fileErrorBuffer), PluginCommandBufferedResults.TEMPORARY_FILE_CHARACTER_ENCODING);
    Writer writerOutput = new OutputStreamWriter(new FileOutputStream(fileOutputBuffer), PluginCommandBufferedResults.TEMPORARY_FILE_CHARACTER_ENCODING);

    // This blocks until the process has exited and both stream threads have finished writing.
    boolean bExecuted = false;
    final int iExitValue;
    try {
      iExitValue = SCMPluginUtilities.executePluginCommandSendingResultsToGivenWriters(asCommand, asEnvironment, csCommandOutput, writerOutput, writerError);
      bExecuted = true;
    } finally {
      if (!bExecuted) {
        IOUtils.closeQuietly(writerError);
        IOUtils.closeQuietly(writerOutput);
        fileErrorBuffer.delete();
        fileOutputBuffer.delete();
      }
    }
    
    writerError.flush();
    writerOutput.flush();
    // The writers are closed before the files are handed on, so readers of the results see all of
    // the output.
    writerError.close();
    writerOutput.close();

    //Create a new plugin command object from which we can get the results into readers and dispose of the buffers etc
    return new PluginCommandBufferedResults(
        iExitValue, 
        fileOutputBuffer,
        fileErrorBuffer
       );
    
  }
  
  
  /**
   * This helper class takes a command & EnvironmentVariables startup instructions &
   * runs the command sending the output to 2 writers, 1 (output) with the result of
   * running the command and 1 (error) with the result of any errors which occured
   * during the execution of the command.
   * 
   * WARNING: The onus is on the caller to ensure that the writers are closed.
   * 
   * @param asCommand The command and its arguments
   * @param asEnvironment The environment variables for the command
   * @param csCommandOutput The character set of the command's output
   * @param writerOutput
   * @param writerError
   * @return The exit value of the command after it has ceased running
   * @throws IOException if anything goes wrong (such as creating the inputstreams)
   * @throws InterruptedException If processBuilderOutput.waitFor() fails
   */
  
  public static int executePluginCommandSendingResultsToGivenWriters(final String[] asCommand, final String[] asEnvironment, final Charset csCommandOutput, Writer writerOutput, Writer writerError) throws IOException, InterruptedException {
   
    // Unlike the other arguments, asEnvironment may be null.
    if (null == asCommand) {
      throw new NullPointerException("sCommand must be a String");
    } else if (null == csCommandOutput) {
      throw new NullPointerException("csCommandOutput must be a Charset");
    } else if (null == writerOutput) {
      throw new NullPointerException("writerOutput must be a Writer");
    } else if (null == writerError) {
      throw new NullPointerException("writerError must be a Writer");
    }
    
    
    //TODO: This should be done asynchronously
    //TODO: Alternatively, this work should watch the length of the files while we delay
    Process processBuilderOutput = Runtime.getRuntime().exec(asCommand, asEnvironment);
    //FIXME: Possibly close input stream here? Do we ever need to feed it data?
     
    //Start a thread to stream the contents of stderr (whatever is running the
    //command might be expecting it to be read or else may block - this gives it
    //somewhere to write to)
    StreamReaderThread errorStreamReaderThread = new StreamReaderThread(processBuilderOutput.getErrorStream(), csCommandOutput, writerError, "SCMPluginCommandErrorStreamReaderThread");

    //Start another thread to stream the contents of the STDOUT stream into
    StreamReaderThread outputstreamReaderThread = new StreamReaderThread(processBuilderOutput.getInputStream(), csCommandOutput, writerOutput, "SCMPluginCommandOutputStreamReaderThread");
                                    
    // Both readers must be running before waitFor(). A child that fills an unread pipe blocks, and
    // then waitFor() never returns.
    errorStreamReaderThread.start();
    outputstreamReaderThread.start();

    //Wait for it to finish, we will then have an exit value and be able to tell whether the command succeeded or failed!
    final int iExitValue = processBuilderOutput.waitFor();
    
    //Rejoin the errorStreamReaderThread
    errorStreamReaderThread.join();

    //Rejoin the outputStreamReaderThread
    outputstreamReaderThread.join();

    //Finally, return the exit value
    return iExitValue;
  }
  
  /**
   * The Subversion URL parser requires certain characters to be encoded.
   * On the other hand, many of the other plugins don't
   */
  public static String encodeRevisionPath (String sRevisionPath) throws SCMPluginException {
    // Each part of the path between the '/' separators is URL-encoded separately,
    // with spaces encoded as %20 rather than '+'.
    final String[] as = sRevisionPath.split("/");
    // Each segment between '/' is encoded on its own. Example: "my dir/a+b" gives
    // "my%20dir/a%2Bb". split() drops trailing empty strings, so "dir/" gives "dir".
    StringBuffer sb = new StringBuffer(sRevisionPath.length());
    for (int i = 0; i < as.length; i++) {
      if (i > 0) {
        sb.append('/');
      }
      try {
        // URLEncoder writes a space as '+'. A literal '+' is already "%2B" by this point, so only
        // spaces become "%20".
        sb.append(URLEncoder.encode(as[i], "UTF-8").replace("+", "%20"));
      } catch (UnsupportedEncodingException ue) {
        // Every Java platform must support UTF-8.
        throw new SCMPluginException("Unexpected UnsupportedEncodingException for UTF-8 encoding.");
      }
    }
    return sb.toString();
  }
  
  /**
   * Copies one process stream, line by line, into a writer until the process closes that stream.
   */
  private static class StreamReaderThread extends Thread {
    
    
    private InputStream m_is;
    private Charset m_csis;
    private Writer m_writer;
    
    public StreamReaderThread(InputStream is, Charset csis, Writer writer, String sThreadName) {
      if (null == is) {
        throw new NullPointerException("is must not be null.");
      } else if (null == csis) {
        throw new NullPointerException("csis must not be null.");
      } else if (null == writer) {
        throw new NullPointerException("writer must not be null.");
      } else if (null == sThreadName) {
        throw new NullPointerException("sThreadName must not be null.");
      } 
      this.m_is = is;
      this.m_csis = csis;
      this.m_writer = writer;
      this.setName(sThreadName);
    }
    
    @Override
    public void run() {
      final BufferedReader br;
      // The bytes are decoded with the command's own charset. Decoding them with the wrong one
      // would corrupt the text before it is re-encoded.
      br = new BufferedReader (new InputStreamReader(m_is, m_csis));
      // println writes the platform line separator, so original line endings are not kept and the
      // last line always gets a terminator. The caller closes the underlying writer after join().
      final PrintWriter pw = new PrintWriter(new BufferedWriter(m_writer));
      String sLine = null;
      try {
        // This ends only at end of stream, which comes when the process closes stdout or stderr.
        while (null != (sLine = br.readLine())) {
          
          //Write to writer
          pw.println(sLine);
        }
      } catch (IOException ioe) {
        //Still try to write this to the stderr stream as it's our last vestiges of hope
        ioe.printStackTrace(pw);
      }
      
      // checkError() also flushes the writer
      if(pw.checkError()) {
        // PrintWriter swallows IOExceptions, so checkError() is the only sign of a failed write.
        // It also flushes the buffered output into the writer.
        System.out.println("StreamReaderThread "+this.getId()+" experienced error(s) while writing to output stream.");
      }
    }
  }
  
  /**
   * This class allows the results of a subsequent executePluginCommand()
   * to be retrieved. We are responsible for any prior connection & closure
   * of the inputstreams & threads used to generate the results
   */
  //TODO: Should I really assume it's UTF-8?
  public static class PluginCommandBufferedResults {
    
    private int m_iExitValue;
    private File m_fileOutputBuffer;
    private File m_fileErrorBuffer;
    
    /**
     * The same encoding must be used for writing the temp files and for reading them back.
     */
    static final Charset TEMPORARY_FILE_CHARACTER_ENCODING = Charset.forName("UTF-8");

    /**
     * This constructor is package-private, so instances come from within this package, such as
     * from executePluginCommandBufferingResultsBeforeReturning.
     */
    PluginCommandBufferedResults(int iExitValue, File fileOutputBuffer, File fileErrorBuffer) {
      this.m_iExitValue = iExitValue;
      this.m_fileOutputBuffer = fileOutputBuffer;
      this.m_fileErrorBuffer = fileErrorBuffer;
    }
    
    public int getExitValue() {
      return this.m_iExitValue;
    }

    public String getErrorBufferAsString() throws IOException {
      // The whole error file is read into memory at once.
      return FileUtils.readFileToString(this.m_fileErrorBuffer, TEMPORARY_FILE_CHARACTER_ENCODING.toString());
    }
    
    public File getOutputBufferFile() {
      return this.m_fileOutputBuffer;
    }

    public Charset getOutputBufferCharacterEncoding() {
      return PluginCommandBufferedResults.TEMPORARY_FILE_CHARACTER_ENCODING;
    }
    
    //TODO: Documentation
    public Reader getOutputBufferReader() throws IOException {
      // Each call opens a new stream on the file, and the caller must close it.
      return new InputStreamReader(new FileInputStream(this.m_fileOutputBuffer), PluginCommandBufferedResults.TEMPORARY_FILE_CHARACTER_ENCODING);
    }
    
    //TODO: Documentation
    public void dispose() {
      // Call this only after every reader from getOutputBufferReader() is closed. Neither file can
      // be read afterwards.
      m_fileErrorBuffer.delete();
      m_fileOutputBuffer.delete();
    }

  }
}
