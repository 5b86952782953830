package com.talrero.btsofflinemusic2020;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HttpURLConnection.
 */
public final class HttpDownloader {

	public interface ProgressCallback {
		/**
		 * Called with the response's content length (-1 when unknown) before any data is read.
		 */
		void setTotalBytes(long totalBytes);

		/**
		 * Progress is published each time this many more bytes were read, and once at the end.
		 */
		int getBufferSize();

		/**
		 * Returning true stops the download.
		 */
		boolean publishProgress(long transferredBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Writes the body of uri to file. An HTTP error status or a content type listed in
	 * unacceptableMimeTypes throws IOException before the file is touched. When the download
	 * fails or the callback stops it, the partial file is deleted.
	 */
	public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String mimeType = connection.getContentType();
			if (mimeType != null && unacceptableMimeTypes != null) {
				final int semicolon = mimeType.indexOf(';');
				mimeType = (semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType).trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
				}
			}
			callback.setTotalBytes(connection.getContentLengthLong());
			final long step = callback.getBufferSize();

			boolean finished = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[64 * 1024];
				long transferred = 0;
				long nextProgress = step;
				boolean stopped = false;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					transferred += count;
					if (transferred >= nextProgress) {
						nextProgress = transferred + step;
						stopped = callback.publishProgress(transferred);
					}
				}
				if (!stopped && nextProgress != transferred + step) {
					stopped = callback.publishProgress(transferred);
				}
				finished = !stopped;
			} finally {
				if (!finished) {
					file.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
