/*
 * openConnection returns the connection that hasUnacceptableContentType inspects and
 * downloadToFile reads, and downloadToFile disconnects it when done. The listener sets the buffer
 * size and can stop a download between buffers.
 */
package com.draberen.Pecellele;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads for FileDownloader.
 */
public class HttpDownloader {

	/**
	 * Told the total size first and then asked for its buffer size. onProgress gets the bytes
	 * read so far each time the buffer is full and at the end; answering true stops the download.
	 */
	interface Listener {
		int getBufferSize();

		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * Opens a connection to the uri with the given accept header and user agent, either of which
	 * may be null. Returns null for a uri that is not http or https.
	 */
	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(uri).openConnection();
		// HttpsURLConnection extends HttpURLConnection, so https passes, while file and other
		// schemes return null.
		if (!(connection instanceof HttpURLConnection))
			return null;
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		return (HttpURLConnection) connection;
	}

	/**
	 * Compares the response's mime type, without its parameters, with the given types. A response
	 * without a content type is accepted.
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		int end = contentType.indexOf(';');
		// Example: "audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so the
		// collection must hold lower-case types. A match returns true.
		return types.contains((end < 0 ? contentType : contentType.substring(0, end)).trim().toLowerCase(Locale.US));
	}

	/**
	 * The bytes go to the file's path plus ".tmp", renamed to the file once complete, so a stopped
	 * or failed download leaves nothing under the file's name.
	 */
	static void downloadToFile(HttpURLConnection connection, File file, Listener listener) throws IOException {
		File temp = new File(file.getPath() + ".tmp");
		try {
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				// An unknown length, reported as -1, is passed on as 0.
				listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
				byte[] buffer = new byte[listener.getBufferSize()];
				long progress = 0;
				int count = 0;
				int read = 0;
				// Reads fill the buffer before it is written. With a 4096-byte buffer, reads of
				// 1000 and 3096 bytes write once and report 4096. At end of stream the remainder,
				// possibly zero bytes, is written and the final total reported.
				while (read >= 0 && !stopped) {
					read = in.read(buffer, count, buffer.length - count);
					if (read > 0)
						count += read;
					if (count == buffer.length || read < 0) {
						out.write(buffer, 0, count);
						progress += count;
						count = 0;
						stopped = listener.onProgress(progress);
					}
				}
			}
			// The streams are closed by now, so every byte is on disk before the rename. A stopped
			// download skips the rename and returns normally.
			if (!stopped && !temp.renameTo(file))
				throw new IOException("Unable to rename " + temp);
		} finally {
			// This always runs. After a successful rename the temp file no longer exists, and this
			// delete does nothing.
			temp.delete();
			connection.disconnect();
		}
	}
}
