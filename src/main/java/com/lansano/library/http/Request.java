/*
 * Holds everything one HTTP call needs (URL, method, parameters, headers, upload paths, timeout,
 * retry count, callbacks) plus a cancel flag that the running task polls. Setters return this, so
 * calls can be chained before the request is passed to RequestManager.addRequest. That method
 * stores the manager here, so the finished task can untrack the request. The tag is the key under
 * which RequestManager tracks and cancels the request.
 */
package com.lansano.library.http;

import com.lansano.library.http.callback.Callback;
import com.lansano.library.http.callback.TokenInvalidListener;

import java.util.HashMap;
import java.util.Map;

public class Request {
	public static enum Method {
		GET, POST, PUT, DELETE
	};

	public String url = null;
	public Map<String, String> param = null;
	public Map<String, String> headers;
	public Map<String, String> uploadFilePaths = null;
	public Method method;
	/**
	 * In milliseconds and used for both the connect and the read timeout, so the default allows up
	 * to 5 seconds for each.
	 */
	private int timeout = 5000;// Timeout

	/**
	 * Counts extra attempts after a timeout only; with 0, a timed-out request fails at once.
	 */
	private int retryTimes = 0;// Retry number

	public String charset = DEFAULT_CHARSET;// default UTF-8

	public Callback callback;

	public TokenInvalidListener tokenInvalidListener = null;

	/**
	 * Polled by RequestTask once per chunk while it reads the response body, and checked again
	 * when the task finishes.
	 */
	private boolean isCancel = false;// Cancel

	private String tag = "TAG";// request Tag

	private RequestManager requestManager = null;

	private boolean isNeedProgressUpdate = false;

	private static final String DEFAULT_CHARSET = "UTF-8";

	public Request(String url) {
		this.url = url;
		this.method = Method.GET;
	}

	/**
	 * Passing parameters without a method makes the request a POST, while the one-argument form is
	 * a GET.
	 */
	public Request(String url, Map<String, String> param) {
		this.url = url;
		this.method = Method.POST;
		this.param = param;
	}

	public Request(String url, Map<String, String> param, Method method) {
		this.url = url;
		this.method = method;
		this.param = param;
	}

	/**
	 * Values are local file paths keyed by form field name and are sent as multipart file parts,
	 * which is why this form is always POST.
	 */
	public Request(String url, Map<String, String> param,
			Map<String, String> filePathMap) {
		this.url = url;
		this.method = Method.POST;
		this.param = param;
		this.uploadFilePaths = filePathMap;
	}

	/**
	 * Creates the map on first use and replaces any earlier value for the same key.
	 */
	public Request addHeaders(String key, String value) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		removeHeader(key);
		headers.put(key, value);
		return this;
	}

	public Request removeHeader(String key) {
		if (headers != null) {
			headers.remove(key);
		}
		return this;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Set request timeout TimeOut
	 */
	public Request setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public int getRetryTimes() {
		return retryTimes;
	}

	/**
	 * Set retry count
	 * 
	 * @param retryTimes
	 *            retry count
	 */
	public Request setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
		return this;
	}

	/**
	 * Set callback function
	 */
	public Request setCallback(Callback callback) {
		this.callback = callback;
		return this;
	}

	public boolean isCancel() {
		return isCancel;
	}

	/**
	 * Cancel the request
	 */
	public void cancel() {
		isCancel = true;
	}

	/**
	 * RequestTask clears the flag when it stops reading because of a cancel, so the outcome then
	 * arrives as a CancelException rather than through this flag.
	 */
	public void resetCancel() {
		isCancel = false;
	}

	/**
	 * Set listening Token invalid
	 */
	public Request setOnTakenInvalidListener(TokenInvalidListener listener) {
		this.tokenInvalidListener = listener;
		return this;
	}

	/**
	 * Set coding, default is UTF-8
	 */
	public Request setCharset(String charset) {
		this.charset = charset;
		return this;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Set the request identification
	 */
	public Request setTag(String tag) {
		// Null or blank tags fall back to "TAG", so all such requests compete for one slot in
		// RequestManager's map.
		if (tag == null || tag.trim().equals("")) {
			this.tag = "TAG";
		} else {
			this.tag = tag;
		}
		return this;
	}

	/**
	 * Set ResquestManager
	 */
	public Request setRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
		return this;
	}

	/**
	 * Remove current task request
	 */
	public void removeTaskRequest() {
		// Does nothing until RequestManager.addRequest has attached a manager, and the manager
		// only untracks the tag while it still maps to this exact request.
		if (this.requestManager != null) {
			this.requestManager.removeRequestFromMap(tag, this);
		}
	}

	public boolean isNeedProgressUpdate() {
		return isNeedProgressUpdate;
	}

	/**
	 * Whether need to update progress. Default false.
	 */
	public Request setNeedProgressUpdate(boolean isNeedProgressUpdate) {
		// When true, RequestTask hands an upload listener to HttpMineUtil and forwards sizes to
		// the callback in kilobytes.
		this.isNeedProgressUpdate = isNeedProgressUpdate;
		return this;
	}

}
