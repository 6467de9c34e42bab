/*
 * Posts name/value pairs as a UTF-8 form body and returns the response body as text. post prefixes
 * the configured server.url, and postParticular does the work for any full address.
 */
package com.bribetor.http;

import com.bribetor.util.ConfigurationHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 办公服务器的 HTTP 客户端: 以表单方式提交参数, 返回应答文本。
 */
public class HttpClient {

	private static final String CHARSET = "UTF-8";

	/**
	 * 提交到服务器地址 (server.url) 下的路径
	 */
	public static String post(String path, List<BasicNameValuePair> pairs) throws Exception {
		// The base and the path are joined by plain concatenation, with no separator added.
		return postParticular(ConfigurationHelper.getPropertyByStr("server.url") + path, pairs);
	}

	/**
	 * 提交到完整地址
	 */
	public static String postParticular(String url, List<BasicNameValuePair> pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		for (BasicNameValuePair pair : pairs) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), CHARSET));
		}
		// The same value, in milliseconds, limits both connecting and each read.
		int timeout = ConfigurationHelper.getPropertyByInt("client.socketout");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes(CHARSET));
			out.close();
			// Any status other than 200 throws, so the caller never sees the body of an error
			// response.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("服务器应答错误:" + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString(CHARSET);
		} finally {
			// Runs on success and on every throw, releasing the connection.
			conn.disconnect();
		}
	}
}
