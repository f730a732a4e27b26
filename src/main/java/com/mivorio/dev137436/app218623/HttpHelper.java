/*
 * Builds GET connections for downloads, checks the response content type against a set of accepted
 * types, and streams the body into a file while a ProgressListener watches and may stop it. A
 * caller opens a connection with openConnection, may test it with hasContentTypeIn, and then calls
 * saveToFile. Once the body stream is open, saveToFile closes it and disconnects, so the
 * connection cannot be used afterwards.
 */
package com.mivorio.dev137436.app218623;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP requests for FileDownloader.
 */
public final class HttpHelper {

	public interface ProgressListener {
		void addBytes(long contentLength);

		// Returns true to stop the transfer
		boolean onProgress(long bytes);
	}

	private HttpHelper() {
	}

	// A GET request with the Accept header (and User-Agent, if given) and the time-outs in ms
	public static HttpURLConnection openConnection(String uri, String accept, String userAgent, int connectMs, int readMs) throws IOException {
		// This only configures the request; the network connection is made when the response is
		// first read, for example by getContentType or getInputStream.
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		connection.setConnectTimeout(connectMs);
		connection.setReadTimeout(readMs);
		return connection;
	}

	// Whether the response's content type, without parameters, is one of types
	public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> types) {
		final String type = connection.getContentType();
		// Parameters are cut off and case is folded, so "Audio/MPEG; charset=x" is looked up as
		// "audio/mpeg"; types must therefore hold lowercase entries.
		return type != null && types.contains(type.split(";")[0].trim().toLowerCase());
	}

	// Copies the response body to file; a transfer the listener stops or an exception ends leaves no file
	public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		final InputStream in = connection.getInputStream();
		boolean stopped = false;
		try {
			// getContentLength gives -1 when the server sends no length, so the listener must
			// accept that value.
			listener.addBytes(connection.getContentLength());
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				long bytes = 0;
				// stopped is tested before each read, so once onProgress returns true no further
				// bytes are fetched or written.
				for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					bytes += n;
					stopped = listener.onProgress(bytes);
				}
			} finally {
				// The output is closed here, before the catch below deletes the file, so the file
				// is no longer open when it is removed.
				out.close();
			}
		} catch (IOException e) {
			// A failure while writing or closing leaves no partial file, and the original
			// exception still reaches the caller.
			file.delete();
			throw e;
		} finally {
			in.close();
			connection.disconnect();
		}
		// A stopped transfer ends without an exception, but its partial file is removed here,
		// after both streams are closed.
		if (stopped)
			file.delete();
	}
}
