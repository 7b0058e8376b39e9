/*
 * Builds one Request from the url, params and files system properties and prints each callback it
 * fires. When neither params nor files is given it uses the one-argument constructor; otherwise it
 * uses the three-argument one, passing null for whichever is absent. Progress updates are asked
 * for only when files are given. After handing the request to the RequestManager singleton, the
 * test keeps idling the main looper until a success, failure or cancel sets ended, or 60 seconds
 * pass.
 */
package com.lansano.library.http;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lansano.library.http.callback.AbstractCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: sends one request to -Durl and prints each callback. Robolectric stands in
 * for the Android host. Run it as: mvn -q test -Dtest=Example -Durl=URL [-Dparams=k1=v1,k2=v2]
 * [-Dfiles=field=path,...]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Set by the three ending callbacks and polled by the loop in run; onRetry and
	 * onProgressUpdate leave it false.
	 */
	private boolean ended = false;

	@Test
	public void run() throws InterruptedException {
		String url = System.getProperty("url");
		// With no url the test prints usage and returns, so it passes without sending anything.
		if (url == null) {
			System.out.println("usage: mvn -q test -Dtest=Example -Durl=URL [-Dparams=k1=v1,k2=v2] [-Dfiles=field=path,...]");
			return;
		}
		Map<String, String> params = toMap(System.getProperty("params"));
		Map<String, String> files = toMap(System.getProperty("files"));
		Request request = (params == null && files == null) ? new Request(url) : new Request(url, params, files);
		request.setNeedProgressUpdate(files != null).setCallback(new AbstractCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
				System.out.println("onSuccess: " + result);
				ended = true;
			}

			@Override
			public void onFailure(AppException appException) {
				System.out.println("onFailure: " + appException.getStatus() + ": " + appException.getMessage());
				ended = true;
			}

			@Override
			public void onCancel() {
				System.out.println("onCancel");
				ended = true;
			}

			// A retry is not an end, so ended stays false and the loop keeps idling.
			@Override
			public void onRetry(int count) {
				System.out.println("onRetry: " + count);
			}

			@Override
			public void onProgressUpdate(int currentLength, int totleLength) {
				System.out.println("onProgressUpdate: " + currentLength + "/" + totleLength + " KiB");
			}
		});
		RequestManager.getInstance().addRequest(request);
		// The callbacks run on the main looper, which Robolectric runs only while it is idled.
		long end = System.currentTimeMillis() + 60000;
		// When the 60 seconds run out, run simply returns, so a request that never ends does not
		// fail the test.
		while (!ended && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Turns "k1=v1,k2" into {k1=v1, k2=""}; the split limit of 2 keeps "k=x=y" as {k="x=y"}. A
	 * missing property gives null, which run uses to choose the constructor.
	 */
	private static Map<String, String> toMap(String pairs) {
		if (pairs == null) {
			return null;
		}
		Map<String, String> map = new HashMap<>();
		for (String pair : pairs.split(",")) {
			String[] keyValue = pair.split("=", 2);
			map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		return map;
	}
}
