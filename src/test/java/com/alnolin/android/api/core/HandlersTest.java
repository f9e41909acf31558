/*
 * Drives each of the four handler types against a local echo server and checks both what reaches
 * the wire and what reaches the caller. Each test builds a handler with the recording Caller, runs
 * it to completion and drains the main looper so the callbacks land. It then asserts on the
 * recorded fields, the saved cookie preference or the request the server captured. Some tests
 * start their own MockWebServer with queued 404s, delays or large bodies.
 */
package com.alnolin.android.api.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each handler as the game does: built with a caller, executed, its callbacks delivered on the
 * main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

	private Context ctx;
	private MockWebServer server;
	private Caller caller = new Caller();

	/** Records what a handler hands to its caller. */
	static class Caller implements IAsyncCallerWithProgressUpdate {
		byte[] result;
		ConnectionErrors error;
		String errorMessage;
		boolean cancelled;
		/**
		 * Starts at -1 so a test can tell a handler that sent no progress update from one that
		 * reported 0.
		 */
		int progress = -1;

		public void executeRequest() {}
		public void cancelRequest() {}
		public void notifyCallerOnPostExecute(byte[] result) { this.result = result; }
		public void notifyCallerOnConnectionFailure(ConnectionErrors error, String errorMessage) {
			this.error = error;
			this.errorMessage = errorMessage;
		}
		public void notifyCallerOnRequestCancelled() { cancelled = true; }
		public void notifyCallerOnProgressUpdate(Boolean isAbleToShowProgress, int totalProgressPercent) {
			// Fails the test from inside the callback if a handler ever reports that it cannot
			// show progress.
			assertTrue(isAbleToShowProgress);
			progress = totalProgressPercent;
		}
	}

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Each test gets a new echo server, which answers every request with 200 and Set-Cookie
		// LEGOID=request plus its sequence number, so a test's first request gets request0.
		CookieSyncManager.createInstance(ctx);
		server = EchoBackend.start();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private String url(String path) {
		return server.url(path).toString();
	}

	/**
	 * Reads arguments in name, value order: pairs("a", "b", "c", "d") gives a=b and c=d, no
	 * arguments give an empty list, and an odd count throws on the missing value.
	 */
	private static List<NameValuePair> pairs(String... namesAndValues) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return list;
	}

	private <P> void run(AsyncTask<P, ?, ?> handler, P... params) throws Exception {
		// get() blocks until the background work finishes, but the AsyncTask delivers its result
		// callbacks through the main looper, so the idle call is what runs them before any
		// assertion.
		handler.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String echo() {
		return new String(caller.result);
	}

	private String savedCookie() {
		return ctx.getSharedPreferences("COOKIES", Context.MODE_PRIVATE).getString("LEGOIDCookies", "none");
	}

	@Test
	public void getAppendsPairsSendsJsonAndCarriesCookies() throws Exception {
		LegoHTTPGetHandler get = new LegoHTTPGetHandler(caller, ctx, url("/players?page=1"), pairs("name", "a b", "level", "3"));
		get.SetContentType("json");
		run(get);

		// The pairs are appended to the existing query with &, and the space in "a b" becomes +;
		// no cookie exists yet, and "json" is sent as application/json.
		assertTrue(echo(), echo().startsWith("GET /players?page=1&name=a+b&level=3\nCookie: null\nContent-Type: application/json\n"));

		run(new LegoHTTPGetHandler(caller, ctx, url("/players"), pairs()));
		// The second request sends the cookie the first response set, and without a SetContentType
		// call no Content-Type header goes out.
		assertTrue(echo(), echo().startsWith("GET /players\nCookie: LEGOID=request0\nContent-Type: null\n"));
	}

	@Test
	public void formPostSendsEncodedBodyAndSavesCookie() throws Exception {
		run(new LegoHTTPPostHandler(caller, ctx, url("/login"), pairs("a b", "c&d", "e", "f")));

		// Names and values are both form-encoded: the space becomes + and & becomes %26, so it
		// cannot be read as a pair separator.
		assertEquals("POST /login\nCookie: null\nContent-Type: application/x-www-form-urlencoded\n\na+b=c%26d&e=f", echo());
		assertEquals("LEGOID=request0", savedCookie());
	}

	@Test
	public void bytePostSendsBytesWithContentType() throws Exception {
		byte[] data = {0, 1, (byte) 0xff, '\r', '\n'};
		LegoHTTPPostByteDataHandler post = new LegoHTTPPostByteDataHandler(caller, ctx, url("/upload"), data);
		post.SetContentType("application/octet-stream");
		run(post);

		RecordedRequest request = server.takeRequest();
		assertEquals("application/octet-stream", request.getHeader("Content-Type"));
		assertArrayEquals(data, request.getBody().readByteArray());
		assertTrue(echo().startsWith("POST /upload\n"));
		assertEquals("LEGOID=request0", savedCookie());
	}

	@Test
	public void multipartPostSendsEveryPartByteForByte() throws Exception {
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, '\r', '\n'};
		List<ProjectFile> files = Arrays.asList(new ProjectFile("a.txt", "text/plain", "hello".getBytes()), new ProjectFile("b.png", "image/png", png));
		run(new LegoHTTPPostMultipartHandler(caller, ctx, url("/report"), pairs("title", "Crash", "city", "Köln"), files));

		RecordedRequest request = server.takeRequest();
		String contentType = request.getHeader("Content-Type");
		// The boundary is everything after "boundary=", which is nine characters long.
		MultipartReader reader = new MultipartReader(request.getBody(), contentType.substring(contentType.indexOf("boundary=") + 9));
		// Pairs come first in list order, then the files, named images followed by their index in
		// the file list, each with its own filename.
		String[] dispositions = {"form-data; name=\"title\"", "form-data; name=\"city\"",
				"form-data; name=\"images0\"; filename=\"a.txt\"", "form-data; name=\"images1\"; filename=\"b.png\""};
		byte[][] bodies = {"Crash".getBytes(), "Köln".getBytes(), "hello".getBytes(), png};
		for (int i = 0; i < 4; i++) {
			MultipartReader.Part part = reader.nextPart();
			assertEquals(dispositions[i], part.headers().get("Content-Disposition"));
			assertArrayEquals(bodies[i], part.body().readByteArray());
		}
		assertNull(reader.nextPart());
		assertTrue(echo().startsWith("POST /report\n"));
		assertEquals("LEGOID=request0", savedCookie());
	}

	@Test
	public void everyHandlerEndsProgressAtHundred() throws Exception {
		MockWebServer sized = new MockWebServer();
		// One 100000-byte response for each of the four handlers run below.
		for (int i = 0; i < 4; i++) {
			sized.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100000])));
		}
		String url = sized.url("/big").toString();
		List<AsyncTask<String, ?, ?>> stringHandlers = Arrays.<AsyncTask<String, ?, ?>>asList(
				new LegoHTTPGetHandler(caller, ctx, url, pairs()),
				new LegoHTTPPostHandler(caller, ctx, url, pairs()),
				new LegoHTTPPostMultipartHandler(caller, ctx, url, pairs(), Collections.<ProjectFile>emptyList()));
		for (AsyncTask<String, ?, ?> handler : stringHandlers) {
			// Reset before each handler so a 100 left by the previous one cannot pass the check.
			caller.progress = -1;
			run(handler);
			assertEquals(handler.getClass().getSimpleName(), 100, caller.progress);
		}
		caller.progress = -1;
		// Kept out of the list above, which only holds handlers whose parameter type is String.
		run(new LegoHTTPPostByteDataHandler(caller, ctx, url, new byte[0]));
		assertEquals(100, caller.progress);
		sized.shutdown();
	}

	@Test
	public void cancelWhileServerHoldsAnswerEndsInCancelled() throws Exception {
		MockWebServer slow = new MockWebServer();
		slow.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS));
		LegoHTTPGetHandler get = new LegoHTTPGetHandler(caller, ctx, slow.url("/slow").toString(), pairs());
		get.execute();
		// Blocks until the request reaches the server, so the cancel below lands while the handler
		// is waiting for the delayed headers.
		slow.takeRequest();
		get.cancel(true);
		// Polls for up to 200 × 25 ms, about five seconds, draining the main looper each time
		// because the cancel callback is delivered there.
		for (int i = 0; i < 200 && !caller.cancelled; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(caller.cancelled);
		assertNull(caller.result);
		assertNull(caller.error);
		slow.shutdown();
	}

	@Test
	public void errorStatusGivesResponseErrorAndKeepsSavedCookie() throws Exception {
		MockWebServer missing = new MockWebServer();
		for (int i = 0; i < 4; i++) {
			missing.enqueue(new MockResponse().setStatus("HTTP/1.1 404 Not Found"));
		}
		String url = missing.url("/missing").toString();
		// Saves LEGOID=request0 from the echo server first, so the final check shows that the 404
		// answers, which carry no Set-Cookie, leave it in place.
		run(new LegoHTTPPostByteDataHandler(caller, ctx, url("/login"), new byte[0]));

		run(new LegoHTTPGetHandler(caller, ctx, url, pairs()));
		assertEquals(ConnectionErrors.ResponseError, caller.error);
		assertEquals("ResponseCode: 404 - Response Message: Not Found", caller.errorMessage);

		// A fresh Caller, since the first run left a result behind and the null check below would
		// fail.
		caller = new Caller();
		run(new LegoHTTPPostHandler(caller, ctx, url, pairs("a", "b")));
		assertEquals(ConnectionErrors.ResponseError, caller.error);
		assertEquals("ResponseCode: 404 - Response Message: Not Found", caller.errorMessage);
		assertNull(caller.result);

		run(new LegoHTTPPostByteDataHandler(caller, ctx, url, new byte[0]));
		run(new LegoHTTPPostMultipartHandler(caller, ctx, url, pairs(), Collections.<ProjectFile>emptyList()));
		assertEquals("LEGOID=request0", savedCookie());
		missing.shutdown();
	}

	@Test
	public void malformedUrlGivesHttpConnectionTimeout() throws Exception {
		run(new LegoHTTPGetHandler(caller, ctx, "not a url", pairs()));
		assertEquals(ConnectionErrors.HttpConnectionTimeout, caller.error);

		caller = new Caller();
		run(new LegoHTTPPostMultipartHandler(caller, ctx, "not a url", pairs(), Collections.<ProjectFile>emptyList()));
		assertEquals(ConnectionErrors.HttpConnectionTimeout, caller.error);
	}

	@Test
	public void answerSlowerThanSocketTimeoutGivesSocketTimeout() throws Exception {
		MockWebServer slow = new MockWebServer();
		slow.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
		int timeOut = CoreSettings.TIME_OUT_SOCKET;
		// 200 is well below the two-second header delay, so the read times out; the static is
		// restored in finally so other tests keep the normal value even if this one fails.
		CoreSettings.TIME_OUT_SOCKET = 200;
		try {
			run(new LegoHTTPGetHandler(caller, ctx, slow.url("/slow").toString(), pairs()));
		} finally {
			CoreSettings.TIME_OUT_SOCKET = timeOut;
			slow.shutdown();
		}
		assertEquals(ConnectionErrors.SocketTimeout, caller.error);
	}

	@Test
	public void cacheIsInstalledWithTenMegabytesFree() {
		// With Robolectric's 4096-byte blocks, 2560 available blocks are exactly 10485760 bytes,
		// the size asserted below; building the handler alone, without executing it, installs the
		// cache.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 2560, 2560);
		new LegoHTTPGetHandler(caller, ctx, url("/"), pairs());

		HttpResponseCache cache = HttpResponseCache.getInstalled();
		assertEquals(10485760L, cache.maxSize());
		assertEquals(new File(ctx.getCacheDir(), "http"), ReflectionHelpers.getField(Shadow.extract(cache), "directory"));
	}

	@Test
	public void cacheIsNotInstalledWithLessThanTenMegabytesFree() {
		// 2559 blocks fall 4096 bytes short of that limit, and neither the GET nor the multipart
		// handler installs a cache.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 2559, 2559);
		new LegoHTTPGetHandler(caller, ctx, url("/"), pairs());
		new LegoHTTPPostMultipartHandler(caller, ctx, url("/"), pairs(), Collections.<ProjectFile>emptyList());

		assertNull(HttpResponseCache.getInstalled());
	}
}
