/*
 * Turns a Request into an executed Apache HttpClient call. createHttpClient checks the URL and
 * creates a new client that uses the request's timeout for both connecting and reading. It then
 * builds either a multipart POST or a GET with the parameters in its query string, and runs it.
 * Timeouts, I/O errors and missing upload files all leave as AppException. Timeouts get their own
 * status so that RequestTask can retry them.
 */
package com.lansano.library.http.util;

import com.lansano.library.http.AppException;
import com.lansano.library.http.Request;
import com.lansano.library.http.callback.UploadProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpMineUtil {

	/**
	 * create Http Client
	 */
	public static HttpResponse createHttpClient(Request request,
			UploadProgressListener listener) throws AppException {
		// An invalid URL fails before any client exists, with IllegalStateException status, which
		// RequestTask does not retry.
		if (!ValidateUtil.isUrlValidate(request.url)) {
			throw new AppException(AppException.ExceptionStatus.IllegalStateException, "the URL:"+request.url+" is not available. ");
		}

		// A new client is made per call, so no connections or cookies carry over between requests.
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		// Both parameters take milliseconds.
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, request.getTimeout());
		httpClient.getParams().setParameter(
				CoreConnectionPNames.SO_TIMEOUT, request.getTimeout());

		try {
			// Only POST builds a body, and every other method, PUT and DELETE included, goes
			// through createHttpGet.
			if (request.method == Request.Method.POST) {
				HttpPost httpPost = createHttpPost(request, listener);
				return httpClient.execute(httpPost, localContext);
			} else {
				HttpGet httpGet = createHttpGet(request);
				return httpClient.execute(httpGet);
			}
		} catch (ConnectTimeoutException ex) {
			throw new AppException(
					AppException.ExceptionStatus.TimeoutException,
					ex.getMessage());
		} catch (SocketTimeoutException ex) {
			throw new AppException(
					AppException.ExceptionStatus.TimeoutException,
					ex.getMessage());
		} catch (IOException ex) {
			throw new AppException(
					AppException.ExceptionStatus.IOException,
					ex.getMessage());
		} catch (AppException ex) {
			throw new AppException(
					ex.getStatus(),
					ex.getMessage());
		}
	}

	/**
	 * create HttpPost
	 */
	private static HttpPost createHttpPost(Request request,
			UploadProgressListener listener) throws UnsupportedEncodingException, AppException {
		HttpPost post = new HttpPost(request.url);
		Map<String, String> mHeaders = request.headers;
		if (mHeaders != null && mHeaders.size() > 0) {
			for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
				post.addHeader(entry.getKey(), entry.getValue());
			}
		}

		// The body is always multipart, even with no files, and the listener goes to the entity
		// even when it is null.
		CustomMultiPartEntity multipart = new CustomMultiPartEntity(listener);
		Map<String, String> params = request.param;
		if (params != null) {
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String value = entry.getValue();
				// Null values are sent as empty text parts, and text parts are always encoded as
				// UTF-8.
				if (value == null) {
					value = "";
				}
				multipart.addPart(
						entry.getKey(),
						new StringBody(value, Charset.forName("UTF-8")));
			}
		}

		Map<String, String> uploadFileParam = request.uploadFilePaths;
		if (uploadFileParam != null) {
			File file = null;
			Iterator<Map.Entry<String, String>> iter = uploadFileParam.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String value = entry.getValue();
				if (value == null) {
					value = "";
				}
				// A null path becomes an empty path, which fails the existence check, and the
				// error message shows the original value.
				file = new File(value);
				if (file == null || !file.exists()) {
					throw new AppException(AppException.ExceptionStatus.FileNotFoundException, "File Not Found:"+entry.getValue());
				}
				multipart.addPart(entry.getKey(), new FileBody(file));
			}
		}

		post.setEntity(multipart);
		return post;
	}

	/**
	 * create HttpGet, with the params in its query string
	 */
	private static HttpGet createHttpGet(Request request) {
		String url = request.url;
		if (request.param != null && request.param.size() > 0) {
			List<NameValuePair> pairs = new ArrayList<>();
			for (Map.Entry<String, String> entry : request.param.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs, "UTF-8");
		}
		HttpGet httpGet = new HttpGet(url);
		Map<String, String> mHeaders = request.headers;
		if (mHeaders != null && mHeaders.size() > 0) {
			for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
				httpGet.addHeader(entry.getKey(), entry.getValue());
			}
		}
		return httpGet;
	}

}
