/*
 * Fetches a live stream's now-playing data from the status page of the stream's server, off the
 * main thread. The page URL keeps the stream's protocol, host and port and replaces only the path.
 * The body is parsed into six numbers and a title.
 */
package com.dralerio.marshmellosong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page /7.html of a live stream's server. Its body is
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title" (the title may
 * hold commas). Any failure reports TrackMetadata.empty().
 */
public class MetadataFetchTask extends MetadataLoader<String> {

	private static final int TIMEOUT_MILLIS = 5000;

	public MetadataFetchTask(ItemLoadDelegate delegate) {
		super(delegate);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			// Both timeouts limit a dead server to about five seconds for connecting and for each
			// read.
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast serves this page only to browser-like agents.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return TrackMetadata.empty();
			}

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) > 0) {
					body.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}

			// Tags are stripped first, since the values come wrapped in HTML.
			String text = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
			// The limit of 7 leaves commas inside the title: "3,1,10,100,5,128,A, B" splits into
			// six numbers and "A, B".
			String[] values = text.split(",", 7);
			if (values.length < 7) {
				return TrackMetadata.empty();
			}
			return new TrackMetadata(number(values[0]), number(values[1]), number(values[2]),
					number(values[3]), number(values[4]), number(values[5]), values[6].trim());
		} catch (IOException | RuntimeException e) {
			return TrackMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static int number(String value) {
		return Integer.parseInt(value.trim());
	}
}
