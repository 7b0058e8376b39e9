/*
 * Each test runs against a fresh local HttpServer with four contexts: /echo, /slow, /error and
 * /text. It sends requests through the RequestManager singleton with send, then uses await to idle
 * the main looper until every RecordingCallback has ended. Each test then asserts on the recorded
 * call lines or on the JSON that /echo returned. The hits counter lets a test show that a request
 * never reached the server. The last test calls RequestTask.onPostExecute directly instead of
 * sending anything.
 */
package com.lansano.library.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lansano.library.http.callback.AbstractCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job of the library, through RequestManager as an app calls it, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	private HttpServer server;
	private String base;
	/**
	 * Counts only /echo exchanges; the upload test compares it before and after requests that must
	 * fail before sending.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	/**
	 * Records each call as a line, such as "retry:1" or "failure:TimeoutException".
	 */
	static class RecordingCallback extends AbstractCallback<JSONObject> {
		/**
		 * Keeps callbacks in the order they arrive, so toString gives lines such as "[retry:1,
		 * retry:2, failure:TimeoutException]".
		 */
		final List<String> calls = new ArrayList<>();
		JSONObject result;
		AppException exception;
		/**
		 * Set only by success, failure or cancel; this is the flag await polls.
		 */
		boolean ended;

		@Override
		public void onSuccess(JSONObject result) {
			this.result = result;
			calls.add("success");
			ended = true;
		}

		@Override
		public void onFailure(AppException appException) {
			exception = appException;
			calls.add("failure:" + appException.getStatus());
			ended = true;
		}

		@Override
		public void onCancel() {
			calls.add("cancel");
			ended = true;
		}

		@Override
		public void onRetry(int count) {
			calls.add("retry:" + count);
		}

		@Override
		public void onProgressUpdate(int currentLength, int totleLength) {
			calls.add("progress:" + currentLength + "/" + totleLength);
		}
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread when needed, so a sleeping /slow
		// handler does not hold up other requests in the same test.
		server.setExecutor(Executors.newCachedThreadPool());
		// Answers with the method, the query, the X-A and X-B headers and the body it received.
		server.createContext("/echo", exchange -> {
			hits.incrementAndGet();
			JSONObject echo = new JSONObject();
			try {
				echo.put("method", exchange.getRequestMethod());
				echo.put("query", exchange.getRequestURI().getRawQuery());
				// A header that was never sent yields null, and JSONObject.put with null stores no
				// key, which is why the GET test can check has("b").
				echo.put("a", exchange.getRequestHeaders().getFirst("X-A"));
				echo.put("b", exchange.getRequestHeaders().getFirst("X-B"));
				// ISO-8859-1 maps every byte to one char, so any multipart body, binary included,
				// survives into the JSON string.
				echo.put("body", new String(readAll(exchange.getRequestBody()), "ISO-8859-1"));
			} catch (Exception e) {
				// JSONObject.put throws a checked JSONException, which the handler lambda cannot
				// throw.
				throw new RuntimeException(e);
			}
			respond(exchange, 200, echo.toString());
		});
		server.createContext("/slow", exchange -> {
			try {
				// 700 ms outlasts the 200 ms timeout in the retry test and keeps requests in
				// flight long enough for the cancel tests.
				Thread.sleep(700);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			respond(exchange, 200, "{\"ok\":true}");
		});
		// A 500 status is expected to surface as ServerException, and "not json" as
		// ParseJsonException.
		server.createContext("/error", exchange -> respond(exchange, 500, "{}"));
		server.createContext("/text", exchange -> respond(exchange, 200, "not json"));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void respond(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		// The exact byte length is sent up front, so the response has a fixed length rather than
		// being chunked.
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static RecordingCallback send(Request request) {
		RecordingCallback callback = new RecordingCallback();
		// The callback is attached before addRequest, so it is already in place when the request
		// starts.
		request.setCallback(callback);
		RequestManager.getInstance().addRequest(request);
		return callback;
	}

	/**
	 * Idles the main looper, where the callbacks run, until each callback has ended.
	 */
	private static void await(RecordingCallback... callbacks) throws InterruptedException {
		// One 10-second deadline is shared by all the callbacks, not given to each in turn.
		long end = System.currentTimeMillis() + 10000;
		for (RecordingCallback callback : callbacks) {
			while (!callback.ended && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("request did not end: " + callback.calls, callback.ended);
		}
	}

	private static File tempFile(byte[] content) throws Exception {
		File file = File.createTempFile("upload", ".txt");
		// deleteOnExit removes the temporary file when the JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), content);
		return file;
	}

	@Test
	public void getSendsHeadersAndParsesJson() throws Exception {
		// X-A is added twice and the test expects the later value "one"; X-B is removed, so the
		// echo must have no "b".
		Request get = new Request(base + "/echo").addHeaders("X-A", "old").addHeaders("X-A", "one")
				.addHeaders("X-B", "two").removeHeader("X-B");
		RecordingCallback callback = send(get);
		// The test expects the echo to report GET for this PUT request.
		RecordingCallback put = send(new Request(base + "/echo", null, Request.Method.PUT));
		Map<String, String> params = new HashMap<>();
		params.put("q", "a b");
		// The test expects params to follow the existing query with spaces form-encoded: "x=1"
		// plus q="a b" gives "x=1&q=a+b".
		RecordingCallback query = send(new Request(base + "/echo?x=1", params, Request.Method.GET));
		await(callback, put, query);

		assertEquals("GET", callback.result.getString("method"));
		assertEquals("one", callback.result.getString("a"));
		assertFalse(callback.result.has("b"));
		assertEquals("GET", put.result.getString("method"));
		assertEquals("x=1&q=a+b", query.result.getString("query"));
	}

	@Test
	public void postSendsFormFieldsAsMultipart() throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("user", "alice");
		// A null value is still expected to appear in the body as a field with its name.
		params.put("empty", null);
		RecordingCallback callback = send(new Request(base + "/echo", params));
		await(callback);

		assertEquals("POST", callback.result.getString("method"));
		String body = callback.result.getString("body");
		assertTrue(body, body.contains("name=\"user\"") && body.contains("alice"));
		assertTrue(body, body.contains("name=\"empty\""));
	}

	@Test
	public void uploadSendsFilesAndMissingFileFailsBeforeSending() throws Exception {
		File file = tempFile("file-content".getBytes("UTF-8"));
		Map<String, String> files = new HashMap<>();
		files.put("photo", file.getPath());
		// An empty params map together with a files map selects the upload path.
		RecordingCallback callback = send(new Request(base + "/echo", new HashMap<String, String>(), files));
		await(callback);
		String body = callback.result.getString("body");
		assertTrue(body, body.contains("name=\"photo\"") && body.contains("file-content"));

		// Taken before the missing-file and null-path requests; the equality check below shows
		// neither of them reached the server.
		int sent = hits.get();
		files.put("photo", file.getPath() + ".missing");
		RecordingCallback missing = send(new Request(base + "/echo", null, files));
		Map<String, String> nullPath = new HashMap<>();
		nullPath.put("photo", null);
		await(missing, send(new Request(base + "/echo", null, nullPath)));
		assertTrue(missing.exception.getMessage(), missing.exception.getMessage().contains(file.getPath() + ".missing"));
		assertEquals(sent, hits.get());
	}

	@Test
	public void uploadReportsProgressInKiB() throws Exception {
		Map<String, String> files = new HashMap<>();
		// 5 × 1024 bytes is 5 KiB, so the last progress line should read "progress:5/5".
		files.put("data", tempFile(new byte[5 * 1024]).getPath());
		RecordingCallback callback = send(new Request(base + "/echo", null, files).setNeedProgressUpdate(true));
		await(callback);

		// size() - 2 skips the final "success" line and picks the progress line just before it.
		String last = callback.calls.get(callback.calls.size() - 2);
		assertEquals(callback.calls.toString(), "progress:5/5", last);
	}

	@Test
	public void timeoutIsRetriedThenFails() throws Exception {
		// Each 200 ms attempt times out against the 700 ms sleep; with 2 retries the expected
		// lines are two retries followed by one TimeoutException.
		RecordingCallback callback = send(new Request(base + "/slow").setTimeout(200).setRetryTimes(2));
		await(callback);

		assertEquals("[retry:1, retry:2, failure:TimeoutException]", callback.calls.toString());
	}

	@Test
	public void cancelByTagAndAllAndTagIsFreedWhenFinished() throws Exception {
		RequestManager manager = RequestManager.getInstance();
		RecordingCallback one = send(new Request(base + "/slow").setTag("one"));
		// Cancelled right after it is queued, while /slow is still sleeping.
		manager.cancel("one");
		RecordingCallback two = send(new Request(base + "/slow").setTag("two"));
		RecordingCallback three = send(new Request(base + "/slow").setTag("three"));
		manager.cancelAll();
		await(one, two, three);
		assertEquals("[cancel]", one.calls.toString());
		assertEquals("[cancel]", two.calls.toString());
		assertEquals("[cancel]", three.calls.toString());

		// The first "reused" request finishes before a second one takes the same tag, so
		// cancelling "reused" must still reach the second.
		await(send(new Request(base + "/echo").setTag("reused")));
		RecordingCallback reused = send(new Request(base + "/slow").setTag("reused"));
		manager.cancel("reused");
		await(reused);
		assertEquals("[cancel]", reused.calls.toString());

		// An untracked request with the same tag that ends first leaves the tracked one reachable.
		RecordingCallback tracked = send(new Request(base + "/slow").setTag("shared"));
		await(send(new Request(base + "/echo").setTag("shared")));
		manager.cancel("shared");
		await(tracked);
		assertEquals("[cancel]", tracked.calls.toString());
	}

	@Test
	public void failuresCarryTheirStatus() throws Exception {
		// Binding and then closing a socket yields a port with nothing listening, so connecting to
		// it should fail with an IOException.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		// Without a scheme, "localhost/x" is expected to fail as IllegalStateException.
		RecordingCallback invalid = send(new Request("localhost/x"));
		RecordingCallback error = send(new Request(base + "/error"));
		RecordingCallback text = send(new Request(base + "/text"));
		RecordingCallback unreachable = send(new Request("http://127.0.0.1:" + closedPort + "/x"));
		await(invalid, error, text, unreachable);

		assertEquals("[failure:IllegalStateException]", invalid.calls.toString());
		assertEquals("[failure:ServerException]", error.calls.toString());
		assertEquals("[failure:ParseJsonException]", text.calls.toString());
		assertEquals("[failure:IOException]", unreachable.calls.toString());
	}

	@Test
	public void tokenInvalidGoesToTheListenerAloneWhenSet() {
		// Built by hand, since none of the server contexts yields a TokenInvalid status.
		AppException tokenInvalid = new AppException(AppException.ExceptionStatus.TokenInvalid, "token");
		final List<String> heard = new ArrayList<>();
		RecordingCallback withListener = new RecordingCallback();
		Request request = new Request(base + "/echo").setCallback(withListener)
				.setOnTakenInvalidListener(() -> heard.add("token invalid"));
		// onPostExecute runs right away on the test thread, so no looper idling is needed; the
		// listener should hear it and the callback should hear nothing.
		new RequestTask(request).onPostExecute(tokenInvalid);
		assertEquals("[token invalid]", heard.toString());
		assertTrue(withListener.calls.isEmpty());

		RecordingCallback without = new RecordingCallback();
		// Without a listener, the same exception is expected to reach onFailure.
		new RequestTask(new Request(base + "/echo").setCallback(without)).onPostExecute(tokenInvalid);
		assertEquals("[failure:TokenInvalid]", without.calls.toString());
	}
}
