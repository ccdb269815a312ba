/*
 * Sends a GET and returns the response body stream, which the caller must close.
 */
package com.dd725.comic.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetHtml {

	/**
	 * 以 GET 方式请求 url，返回应答内容的输入流；请求失败时抛出异常。
	 */
	public static InputStream GetInputStream(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Without these limits, a server that never answers would block the calling thread without
		// end.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + ": " + url);
		}
		return conn.getInputStream();
	}
}
