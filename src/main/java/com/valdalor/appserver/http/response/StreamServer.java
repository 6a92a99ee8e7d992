package com.valdalor.appserver.http.response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Provides the ability to serve a stream to the client.
 * 
 */
public class StreamServer
{
	/**
	 * Serves the specified stream to the client. The client may may save the
	 * stream as a file or view it in some other fashion depending on the
	 * content type and the response object's headers.
	 * 
	 * @param response
	 *            The current HTTPServletResponse object for this request.
	 * @param is
	 *            Binary input stream to serve to the client.
	 * @param nSize
	 *            Size of the binary stream in bytes.
	 */
	public static void serveStream(HttpServletResponse response, InputStream is,
			int nSize)
	{
		OutputStream os = null;

		try
		{
			os = response.getOutputStream();

			response.setContentLength(nSize);
			int result;
			// copy the stream in 64k chunks
			byte[] chunk = new byte[65536];
			int totalBytes = 0;

			while ((result = is.read(chunk, 0, 65536)) != -1)
			{
				os.write(chunk, 0, result);
				totalBytes += result;
			}
		} catch (IOException ioException)
		{
			// I/O errors while streaming are ignored
		} finally
		{
			// close both streams when done
			if (null != os)
			{
				try
				{
					os.close();
				} catch (IOException ioException)
				{
					// we can safely ignore this error
				}
			}
			try
			{
				is.close();
			} catch (IOException ioException)
			{
			}

		}
	}
}
