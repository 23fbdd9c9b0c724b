package com.philips.android.icon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.philips.android.log.Alog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class IconDownloader {
	// Class name for debug logging
	private static final String CLASSNAME = IconDownloader.class.toString();

	/**
	 * Downloads a picture from an URL. Can contain an connection timeout. Can contain a read timeout.
	 * 
	 * @param URL
	 *            the URL where the icon is available.
	 * @param connectTimeout
	 *            the connection TIMEOUT in milliseconds.
	 * @param readTimeOut
	 *            the read TIMEOUT in milliseconds.
	 * @return The Bitmap image. Might be null when not successful.
	 */
	public static Bitmap download(String URL, int connectTimeout, int readTimeOut, BitmapFactory.Options options) {
		// Every failure, including a non-OK response, ends with null returned rather than an
		// exception.
		Bitmap bitmap = null;

		Alog.d(Alog.APP_TAG, CLASSNAME, "Starting picture download from Url " + URL);
		try {
			InputStream in = OpenHttpConnection(URL, connectTimeout, readTimeOut);
			// Null options decode with default settings.
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();

			if (bitmap != null)
				Alog.d(Alog.APP_TAG, CLASSNAME, "Successfully download picture from Url " + URL);
			else
				Alog.d(Alog.APP_TAG, CLASSNAME, "Picture download from Url " + URL + " failed");
		} catch (Exception e) {
			Alog.d(Alog.APP_TAG, CLASSNAME, "Picture download from Url " + URL + " failed : " + e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Creates a HTTP connection to a certain remote resource.
	 * 
	 * @param connectTimeout
	 *            the connection TIMEOUT in milliseconds.
	 * @param readTimeOut
	 *            the read TIMEOUT in milliseconds. When one of the timeout is reached, there will be an IOException thrown.
	 * @return the response stream, or null when the server did not answer with HTTP OK
	 * @throws IOException
	 */
	static InputStream OpenHttpConnection(String strURL, int connectTimeout, int readTimeOut) throws IOException {
		InputStream inputStream = null;
		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();

		// A URL that is not HTTP or HTTPS fails this cast with ClassCastException.
		HttpURLConnection httpConn = (HttpURLConnection) conn;
		httpConn.setRequestMethod("GET");
		// Set timeout settings
		httpConn.setConnectTimeout(connectTimeout);
		httpConn.setReadTimeout(readTimeOut);
		httpConn.connect();
		// getResponseCode() sends the request and waits for the status line; only 200 yields a
		// stream, any other code returns null.
		if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
			inputStream = httpConn.getInputStream();
		else
			httpConn.disconnect();
		return inputStream;
	}
}
