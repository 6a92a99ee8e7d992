package com.valdalor.webapp.ketura.scm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p>This class allows Java to read a file in reverse line
 * order, in one pass. Internals are <code>RandomAccessFile</code>,
 * which returns bytes that it pushes onto a byte[]; leaving the encoding to the
 * method that converts that byte[] into a String.</p>
 * 
 * <p>For more information about the general role and usage of this class in the
 * SCM system, see the <a href="package-summary.html#package_description">scm
 * package description</a>.</p>
 * 
 * <p>This code is not thread safe. Please call <code>readLine()</code> until
 * it returns <code>null</code>.</p>
 */
public class ReverseReader {

	/**
	 * Do not grow any larger than this
	 * 
	 * 2^30 (note that there is a fixed 2^31 limit)
	 */
	private static final int MAX_STACK_SIZE = 1024*1024*1024;

	
	/**
	 * Contains the packed bytes for a single line, stored from the end of
	 * the array backwards.
	 */
	private byte[] m_abStack = new byte[4096];

	
	/**
	 * Contains the index (counted from the end of the array) of the most
	 * recently pushed byte; -1 when the stack is empty.
	 */
	private int m_iTop = -1;
	
	/**
	 * The file from which we're reading.
	 */
	private final RandomAccessFile m_file;
	
	/**
	 * The file pointer position; the number of bytes from the beginning of the file to 
	 * reach the next bit of data
	 */
	private long m_lFilePointerPosition;

	/**
	 * Constructs a ReverseReader ready to start reading <code>file</code>
	 * @param file The file to open in reverse
	 * @throws IOException if the open attempt fails
	 */
	public ReverseReader(File file) throws IOException {
		
		if (null == file) {
			throw new NullPointerException("file must not be null");
		}

		m_file = new RandomAccessFile(file, "r");
		// Reading starts at end of file and walks back one byte at a time. A position of 0 means
		// every byte has been consumed.
		m_lFilePointerPosition = m_file.length();
	}

	/**
	 * Closes the file being read. Future calls to readLine() may alos generate an IOException
	 * @throws IOException An error occurs trying to close the file
	 */
	public void close() throws IOException {
		if (null != m_file) {
			m_file.close();
		}
	}

	/**
	 * Thrown when a byte is requested but the beginning of the file has been reached.
	 */
	private static class SOFException extends IOException {}
	/**
	 * Reads the byte preceding the current file pointer position and moves the
	 * pointer back by one.
	 * @return The byte read
	 * @throws IOException if the file cannot be read from the position indicated by the file pointer
	 * @throws SOFException if we have reached the start of the file
	 */
	private byte readByteFromFile() throws IOException {
		// Callers loop only while the position is above 0, so this guard is a backstop rather than
		// the normal end condition.
		if (0 == m_lFilePointerPosition)
			throw new SOFException();
		// The position is tracked here, not taken from the file, because readByte() moves the file
		// pointer forward again.
		m_file.seek(--m_lFilePointerPosition);
		return m_file.readByte();
	}
	
	/**
	 * This will read a line from the file into the stack
	 * @throws IOException if the file cannot be read
	 */
	private void readBytesIntoBufferUntilLineEnding() throws IOException {
		
		while (m_lFilePointerPosition>0) {
			byte b = readByteFromFile();
			if ('\n' == b || '\r' == b) {
				//FIXME: Does it matter if readBytesUntilLineEnding stops at '\n' OR '\r'
				if ('\n' == b && m_lFilePointerPosition > 0 && '\r' != readByteFromFile()) {
					m_lFilePointerPosition++;
				}
				return;
			}
			try {
				push(b);
			} catch (BufferResizeException e) {
				//failed to resize; reached maximum limit on stack size
				//so remove stack & discard to get us back into a position
				//where we can return data to Ketura
				clear();
				skipBytesUntilLineEnding();
			}
		}

	}
	
	/**
	 * This method should be called after readBytesIntoBufferUntilLineEnding() has failed to resize
	 * the stack; it discards the rest of the current line.
	 * @throws IOException 
	 */
	private void skipBytesUntilLineEnding() throws IOException {
		while (m_lFilePointerPosition>0) {
			byte b = readByteFromFile();
			if ('\n' == b || '\r' == b) {
				return;
			}
		}
	}
	
	/**
	 * This method will read a line from the ReverseFile
	 * @return A line from the file or null if the beginning of the file has been reached.
	 * @throws IOException Can be triggered if the file changes or access rights change during the read
	 */
	public String readLine() throws IOException {
		// Once all bytes are consumed, every further call returns null. A file ending in a line
		// break yields an empty string as its first line.
		if (0 == m_lFilePointerPosition) {
			return null;
		}
		// Each line starts on an empty stack; the clear() below keeps that true.
		assert(isEmpty());
		
		//Step 1, read from the file pointer until we have a line terminator character 
		//OR have reached the start of the file (equivalent to a BOF)
		readBytesIntoBufferUntilLineEnding();
		
		
		//Step #. Return a string representation of the line
		String s = new String(m_abStack, m_abStack.length-1-m_iTop, m_iTop+1, "UTF-8");
		// The reset must come after the String is built, because the String copies out of the
		// stack first.
		clear();
		return s;
	}
	
	private static class BufferResizeException extends Exception {}
	
	/**
	 * Push a single byte onto the stack, growing it if required
	 *  
	 * @param b the byte to push
	 * @throws BufferResizeException if we have tried to exceed our maximum Buffer size
	 */
	private void push(byte b) throws BufferResizeException {
		m_iTop++;
		if (m_iTop >= m_abStack.length) {
			
			//Have to resize!
			if (m_iTop*2 > MAX_STACK_SIZE) {
				throw new BufferResizeException(); 
			}
			System.out.println("Resized byte stack at size "+m_iTop);
			byte[] abNewStack = new byte[m_iTop*2];
			// Example: a full 4096-byte stack gives m_iTop 4096 and a new 8192-byte array. The old
			// bytes move to 4096..8191, keeping the same distance from the end.
			System.arraycopy(m_abStack, 0, abNewStack, m_iTop, m_iTop);
			m_abStack = abNewStack; //Preload with exiting values
		}
		// Bytes fill from the end of the array backwards. The line's first byte is read last, so
		// it lands lowest and the bytes come out in file order.
		m_abStack[m_abStack.length-1-(m_iTop)] = b;
	}
	
	/**
	 * Clears the stack of Bytes which have been read from the file
	 */
	public final void clear() {
		m_iTop = -1;
	}
	
	/**
	 * @return If the stack is empty ready for further bytes
	 */
	public final boolean isEmpty() {
		return -1==m_iTop;
	}
}
