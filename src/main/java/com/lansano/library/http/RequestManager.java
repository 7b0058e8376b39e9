/*
 * Tracks running requests by tag and runs each one as a RequestTask on a shared pool. addRequest
 * records the request only if its tag is free, links the request back here, and starts the task.
 * When the task completes it calls removeRequestFromMap. cancel and cancelAll set the cancel flag
 * and drop entries from the map. All state lives in the one instance returned by getInstance.
 */
package com.lansano.library.http;

import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestManager {
	private static RequestManager instance = null;
	private final Map<String, Request> requestMap;

	public static RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	private ExecutorService executorService = null;

	private RequestManager() {
		requestMap = new HashMap<>();
		// At most five tasks run at once, and further ones wait in the pool's queue.
		executorService = Executors.newFixedThreadPool(5);// Execute 5 requests
															// in the same time
	}

	/**
	 * Add a task requset
	 */
	public void addRequest(Request request) {
		// A request whose tag is already tracked still runs but is not recorded, so cancel(tag)
		// reaches only the first one.
		if (!requestMap.containsKey(request.getTag())) {
			this.requestMap.put(request.getTag(), request);
		}
		RequestTask requestTask = new RequestTask(request);
		request.setRequestManager(this);
		// Above Honeycomb the task runs on the five-thread pool, and otherwise AsyncTask's plain
		// execute() is used.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			requestTask.executeOnExecutor(executorService);
		} else {
			requestTask.execute();
		}

	}

	/**
	 * Cancel a task requset Can only cancel a task requset
	 */
	public void cancel(String tag) {
		if (tag != null && !tag.trim().equals("")) {
			Iterator<Map.Entry<String, Request>> iterator = requestMap
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Request> entry = iterator.next();
				if (entry.getKey().equals(tag)) {
					entry.getValue().cancel();
					// Tags are map keys, so at most one entry matches, and the loop stops right
					// after removing it.
					requestMap.remove(tag);
					break;
				}
			}
		}
	}

	/**
	 * Cancel all the task request
	 */
	public void cancelAll() {
		Iterator<Map.Entry<String, Request>> iterator = requestMap.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Request> entry = iterator.next();
			entry.getValue().cancel();
			// Removing through the iterator keeps the iteration valid while the map empties.
			iterator.remove();
		}
	}

	/**
	 * Untracks the tag only while it is tracking this request.
	 */
	public void removeRequestFromMap(String tag, Request request) {
		if (tag != null && !tag.trim().equals("")) {
			// This is an identity check, so an untracked request that shares the tag cannot evict
			// the tracked one when it finishes.
			if (requestMap.get(tag) == request) {
				requestMap.remove(tag);
			}
		}
	}

	/**
	 * This only sets flags, so a task already running stops at its next chunk check or reports
	 * onCancel when it finishes.
	 */
	public void onDestroy() {
		cancelAll();
	}

}
